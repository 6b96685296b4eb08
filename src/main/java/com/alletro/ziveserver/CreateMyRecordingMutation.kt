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
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.alletro.ziveserver.type.CustomType
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Request object for one GraphQL mutation: channelCount defaults to Input.absent(), which leaves
 * the variable out of the request entirely rather than sending it as null.
 */
data class CreateMyRecordingMutation(
    val channelCount: Input<Int> = Input.absent()
) : Mutation<CreateMyRecordingMutation.Data, CreateMyRecordingMutation.Data, Operation.Variables> {
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    override fun valueMap(): Map<String, Any?> {
      val result = mutableMapOf<String, Any?>()
      // Only a defined Input is sent: Input.absent() yields an empty map, while
      // Input.fromNullable(null) is defined and yields channelCount mapped to null.
      if (channelCount.defined) {
        result["channelCount"] = channelCount.value
      }
      return result
    }

    // Writes the same entries as valueMap(), so both must be changed together when variables are
    // added.
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller {
      if (channelCount.defined) {
        it.writeInt("channelCount", channelCount.value)
      }
    }
  }

  /**
   * The top-level mapper starts from Data.invoke, which in turn reads the nested CreateMyRecording
   * and Recording objects through their own invoke functions.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> =
      ResponseFieldMapper { Data.invoke(it) }

  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Copies the bytes into an okio Buffer so that parsing goes through the BufferedSource overload.
   */
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> {
    val buffer = Buffer().write(byteString)
    return parse(buffer, scalarTypeAdapters)
  }

  /**
   * Uses ScalarTypeAdapters.DEFAULT, which is enough only if an adapter for the custom id scalar
   * is registered there.
   */
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * Always embeds the full query text and never uses automatic persisted queries; the overload
   * with explicit flags lets callers change both.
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

  data class Data(
    val createMyRecording: CreateMyRecording
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
      // Writes under the same response field that invoke reads, so a marshalled Data can be read
      // back with Mapper().
      it.writeObject(RESPONSE_FIELDS[0], createMyRecording.marshaller())
    }

    companion object {
      /**
       * The argument map points at the variable named channelCount, so its value is resolved from
       * variables() at request time and not stored here.
       */
      private val RESPONSE_FIELDS = arrayOf(
        ResponseField.forObject(
              "createMyRecording",
              "createMyRecording",
              mapOf(
                "channelCount" to mapOf(
                    "kind" to "Variable",
                    "variableName" to "channelCount"
                )
              ),
              false,
              null
        )
      )

      operator fun invoke(reader: ResponseReader): Data {
        // The field is declared non-null, so a null createMyRecording in the response fails here
        // with a NullPointerException.
        val createMyRecording = reader.readObject<CreateMyRecording>(RESPONSE_FIELDS[0]) { reader ->
              CreateMyRecording(reader)
            }!!
        return Data(
          createMyRecording = createMyRecording
        )
      }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { Data(it) }
    }
  }

  /**
   * The __typename default only applies when building the object by hand; invoke always passes the
   * value read from the response.
   */
  data class CreateMyRecording(
    val __typename: String = "CreateRecordingResponse",
    val success: Boolean,
    val error: String?,
    val recording: Recording
  ) {
    /**
     * Each index must point at the ResponseField for the property written with it, because the
     * array order is the only link between them.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
          it.writeString(RESPONSE_FIELDS[0], __typename)
          it.writeBoolean(RESPONSE_FIELDS[1], success)
          it.writeString(RESPONSE_FIELDS[2], error)
          it.writeObject(RESPONSE_FIELDS[3], recording.marshaller())
        }

    companion object {
      private val RESPONSE_FIELDS = arrayOf(
            ResponseField.forString("__typename", "__typename", null, false, null),
            ResponseField.forBoolean("success", "success", null, false, null),
            ResponseField.forString("error", "error", null, true, null),
            ResponseField.forObject("recording", "recording", null, false, null)
          )

      operator fun invoke(reader: ResponseReader): CreateMyRecording {
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        val success = reader.readBoolean(RESPONSE_FIELDS[1])!!
        val error = reader.readString(RESPONSE_FIELDS[2])
        val recording = reader.readObject<Recording>(RESPONSE_FIELDS[3]) { reader ->
              Recording(reader)
            }!!
        return CreateMyRecording(
          __typename = __typename,
          success = success,
          error = error,
          recording = recording
        )
      }

      fun Mapper(): ResponseFieldMapper<CreateMyRecording> = ResponseFieldMapper { CreateMyRecording(it) }
    }
  }

  data class Recording(
    val __typename: String = "Recording",
    val id: Any,
    val ecgRecordingUploadUrl: String?
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller {
      it.writeString(RESPONSE_FIELDS[0], __typename)
      // The cast is needed because RESPONSE_FIELDS is typed as the base ResponseField while
      // forCustomType builds a CustomTypeField.
      it.writeCustom(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField, id)
      it.writeString(RESPONSE_FIELDS[2], ecgRecordingUploadUrl)
    }

    companion object {
      private val RESPONSE_FIELDS = arrayOf(
            ResponseField.forString("__typename", "__typename", null, false, null),
            ResponseField.forCustomType("id", "id", null, false, CustomType.MONGOOBJECTID, null),
            ResponseField.forString("ecgRecordingUploadUrl", "ecgRecordingUploadUrl", null, true, null)
          )

      operator fun invoke(reader: ResponseReader): Recording {
        val __typename = reader.readString(RESPONSE_FIELDS[0])!!
        // The id value is produced by whatever adapter the ScalarTypeAdapters passed to parse
        // holds for CustomType.MONGOOBJECTID, so its runtime type depends on that adapter.
        val id = reader.readCustomType<Any>(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField)!!
        // ecgRecordingUploadUrl may be null, so it is read without !!.
        val ecgRecordingUploadUrl = reader.readString(RESPONSE_FIELDS[2])
        return Recording(
          __typename = __typename,
          id = id,
          ecgRecordingUploadUrl = ecgRecordingUploadUrl
        )
      }

      fun Mapper(): ResponseFieldMapper<Recording> = ResponseFieldMapper { Recording(it) }
    }
  }

  companion object {
    /**
     * Returned unchanged by operationId().
     */
    const val OPERATION_ID: String =
        "55725282376d2dd84fefc989b56d11a5221f66434bbf25368e98ce4cd253d8e6"

    /**
     * ${'$'} emits a literal dollar sign inside the Kotlin raw string, trimMargin removes the
     * leading bars, and the minifier then collapses whitespace before the text is sent; the
     * selected fields must stay in step with the RESPONSE_FIELDS arrays above.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
          """
          |mutation CreateMyRecording(${'$'}channelCount: Int) {
          |  createMyRecording(channelCount: ${'$'}channelCount) {
          |    __typename
          |    success
          |    error
          |    recording {
          |      __typename
          |      id
          |      ecgRecordingUploadUrl
          |    }
          |  }
          |}
          """.trimMargin()
        )

    /**
     * Returned by name(); the string matches the operation name declared in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
        override fun name(): String = "CreateMyRecording"
    }
  }
}
