/*
 * Describes a GraphQL sign-in mutation through the Apollo runtime: it carries an email and an
 * optional password as operation variables, serves a minified query document and a fixed operation
 * id, and builds the request body from them. Responses are parsed by passing a reader to Data,
 * which reads SignIn, which in turn reads User. Each of these nested classes has its own ordered
 * field descriptor array. Reading and marshalling both rely on that order, so the descriptors, the
 * companion invoke functions and the marshaller lambdas must change together.
 */
package com.alletro.ziveserver

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Mutation
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.ResponseWriter
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.alletro.ziveserver.type.CustomType
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

@Suppress("NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER")
data class SignInMutation(val email: String, val password: Input<String> = Input.absent()) : Mutation<SignInMutation.Data, SignInMutation.Data, Operation.Variables> {
  /**
   * Marked transient and declared outside the constructor, so it takes no part in the data class's
   * equals, hashCode or toString. It reads email and password from the enclosing instance each
   * time it is called.
   */
  @Transient
  private val variables = object : Operation.Variables() {
    override fun valueMap(): Map<String, Any?> {
      val result = mutableMapOf<String, Any?>()
      result["email"] = email
      // An absent password leaves the key out entirely. A defined password is always written, even
      // when its value is null.
      if (password.defined) {
        result["password"] = password.value
      }
      return result
    }

    // Writes the same keys under the same conditions as valueMap, and the two must stay in step.
    // Only the email is written unconditionally.
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
      writer.writeString("email", this@SignInMutation.email)
      if (this@SignInMutation.password.defined) {
        writer.writeString("password", this@SignInMutation.password.value)
      }
    }
  }

  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * Data serves as both the parsed type and the wrapped type, so no conversion is needed.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  /**
   * This is the root of parsing: the parser hands the top-level reader to Data.invoke, which
   * descends into signIn and then user.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper.invoke { Data(it) }

  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data>
      = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Copies the bytes into a fresh Buffer so that this overload and both default-adapter overloads
   * end up in the same BufferedSource parser.
   */
  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * Sends the full query document without persisted-query handling, and uses whichever scalar
   * adapters the caller supplies.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
          operation = this,
          autoPersistQueries = false,
          withQueryDocument = true,
          scalarTypeAdapters = scalarTypeAdapters
      )

  override fun composeRequestBody(): ByteString =
      OperationRequestBodyComposer.compose(
          operation = this,
          autoPersistQueries = false,
          withQueryDocument = true,
          scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
      )

  /**
   * The only overload that lets the caller decide whether the query text is included and whether
   * persisted queries are used.
   */
  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString =
      OperationRequestBodyComposer.compose(
          operation = this,
          autoPersistQueries = autoPersistQueries,
          withQueryDocument = withQueryDocument,
          scalarTypeAdapters = scalarTypeAdapters
      )

  data class User(
    val __typename: String = "User",
    val id: Any
  ) {
    // Writes fields in the same order as RESPONSE_FIELDS, reading each descriptor by its index.
    fun marshaller(): ResponseFieldMarshaller {
      return  ResponseFieldMarshaller.invoke { writer ->
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        
        // The descriptor has to be cast because the array is typed as plain ResponseField. The id
        // is written through the MONGOOBJECTID custom scalar adapter.
        writer.writeCustom(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField, id)

      }
    }

    companion object {
      /**
       * Index 0 is the type name and index 1 is the id. Both invoke and marshaller depend on these
       * positions.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        
        ResponseField.forCustomType("id", "id", null, false, CustomType.MONGOOBJECTID, null)
      )

      operator fun invoke(reader: ResponseReader): User {
        // Both fields are non-nullable, so !! throws if the response omits either of them.
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!

        // The value is read as Any, so its runtime type depends on the adapter registered for
        // MONGOOBJECTID.
        val id = reader.readCustomType<Any>(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField)!!

        return User(__typename, id)
      }

      fun Mapper(): ResponseFieldMapper<User> = ResponseFieldMapper.invoke { invoke(it) }
    }
  }

  data class SignIn(
    val __typename: String = "SignInResponse",
    val success: Boolean,
    val error: String?,
    val user: User?,
    val token: String?
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return  ResponseFieldMarshaller.invoke { writer ->
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        
        writer.writeBoolean(RESPONSE_FIELDS[1], success)
        
        // error, user and token are nullable descriptors, so a null value is written as a JSON
        // null rather than being skipped.
        writer.writeString(RESPONSE_FIELDS[2], error)
        
        // A null user writes a null object, and no nested marshaller is created for it.
        writer.writeObject(RESPONSE_FIELDS[3], user?.marshaller())
        
        writer.writeString(RESPONSE_FIELDS[4], token)

      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        
        ResponseField.forBoolean("success", "success", null, false, null),
        
        ResponseField.forString("error", "error", null, true, null),
        
        ResponseField.forObject("user", "user", null, true, null),
        
        ResponseField.forString("token", "token", null, true, null)
      )

      /**
       * Only __typename and success are asserted non-null. error, user and token are passed
       * through as null when the response leaves them out.
       */
      operator fun invoke(reader: ResponseReader): SignIn {
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!

        val success = reader.readBoolean(RESPONSE_FIELDS[1])!!

        val error = reader.readString(RESPONSE_FIELDS[2])

        // User(it) only runs when the user object is present; otherwise the result is null.
        val user = reader.readObject<User>(RESPONSE_FIELDS[3]) {
          User(it)
        }

        val token = reader.readString(RESPONSE_FIELDS[4])

        return SignIn(__typename, success, error, user, token)
      }

      fun Mapper(): ResponseFieldMapper<SignIn> = ResponseFieldMapper.invoke { invoke(it) }
    }
  }

  data class Data(
    val signIn: SignIn
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller {
      return  ResponseFieldMarshaller.invoke { writer ->
        writer.writeObject(RESPONSE_FIELDS[0], signIn.marshaller())
      }
    }

    companion object {
      /**
       * The arguments map tells Apollo that signIn's email and password arguments come from the
       * variables of the same names.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forObject("signIn", "signIn", mapOf<String, Any>(
          "email" to mapOf<String, Any>(
            "kind" to "Variable",
            "variableName" to "email"
                  ),
          "password" to mapOf<String, Any>(
            "kind" to "Variable",
            "variableName" to "password"
                  )
                  ), false, null)
      )

      operator fun invoke(reader: ResponseReader): Data {
        // signIn is declared non-nullable, so a missing or null signIn throws here.
        val signIn = reader.readObject<SignIn>(RESPONSE_FIELDS[0]) {
          SignIn(it)
        }!!

        return Data(signIn)
      }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper.invoke { invoke(it) }
    }
  }

  companion object {
    /**
     * Returned by operationId(). It is only relevant when a request body is composed with
     * persisted queries enabled.
     */
    const val OPERATION_ID: String =
        "daa7c1407f896a9541c11d7b8375e724d5f67f66a318b5142e9110f5e924bf56"

    /**
     * Minified once when the class is loaded. The ${'$'} form produces a literal dollar sign for
     * the GraphQL variable names, so that Kotlin does not treat it as a template.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
        "mutation SignIn(${'$'}email: String!, ${'$'}password: String) {\n"
            + "  signIn(email: ${'$'}email, password: ${'$'}password) {\n"
            + "    __typename\n"
            + "    success\n"
            + "    error\n"
            + "    user {\n"
            + "      __typename\n"
            + "      id\n"
            + "    }\n"
            + "    token\n"
            + "  }\n"
            + "}"
    )

    /**
     * Matches the operation name declared in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "SignIn"
    }
  }
}
