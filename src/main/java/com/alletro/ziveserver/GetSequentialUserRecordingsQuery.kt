/*
 * Builds a GraphQL query that asks for a user's recordings, grouped into sequences, between two
 * Date bounds, and turns the reply into nested Kotlin data classes. The from and to values become
 * the operation variables, which are written through the DATE scalar adapter when a request body
 * is composed with the minified query document. On the way back, parse hands the bytes to
 * SimpleOperationResponseParser, which starts at Data.Mapper and descends through
 * GetSequentialUserRecordings, Sequence and Recording, each reading its own RESPONSE_FIELDS array.
 * Every marshaller writes with the same arrays, so each array's index order must match both its
 * reader and its writer.
 */
package com.alletro.ziveserver

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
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
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Both bounds are stored as Long and are sent as the GraphQL Date scalar; the query object itself
 * is immutable, so the variables below are fixed at construction.
 */
data class GetSequentialUserRecordingsQuery (
  val from: Long,
  val to: Long
) : Query<GetSequentialUserRecordingsQuery.Data, GetSequentialUserRecordingsQuery.Data, Operation.Variables> {
  override fun operationId(): String {
    return OPERATION_ID
  }

  override fun queryDocument(): String {
    return QUERY_DOCUMENT
  }

  /**
   * Data is both the parsed type and the exposed type, so it is returned unchanged.
   */
  override fun wrapData(data: GetSequentialUserRecordingsQuery.Data?): GetSequentialUserRecordingsQuery.Data? {
    return data
  }

  /**
   * Built once per query instance and excluded from Java serialization; it captures from and to
   * from the enclosing object.
   */
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // Gives the raw Long values with no scalar conversion, unlike marshaller, which routes them
    // through the DATE adapter.
    override fun valueMap(): Map<String, Any> {
      val result = mutableMapOf<String, Any>()
      result["from"] = from
      result["to"] = to
      return result
    }

    override fun marshaller(): InputFieldMarshaller {
      return InputFieldMarshaller { writer ->
        writer.writeCustom("from", CustomType.DATE, this@GetSequentialUserRecordingsQuery.from)
        writer.writeCustom("to", CustomType.DATE, this@GetSequentialUserRecordingsQuery.to)
      }
    }
  }

  override fun variables(): Operation.Variables {
    return variables
  }

  override fun name(): OperationName {
    return OPERATION_NAME
  }

  override fun responseFieldMapper():
      ResponseFieldMapper<GetSequentialUserRecordingsQuery.Data> {
    return Data.Mapper()
  }

  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters):
      Response<GetSequentialUserRecordingsQuery.Data> {
    // The parser drives Data.Mapper() through responseFieldMapper and wraps the result, plus any
    // errors, in a Response.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)
  }

  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters):
      Response<GetSequentialUserRecordingsQuery.Data> {
    // The ByteString is copied into an okio Buffer so the BufferedSource overload can do the
    // parsing.
    val buffer = Buffer().write(byteString)
    return parse(buffer, scalarTypeAdapters)
  }

  override fun parse(source: BufferedSource): Response<GetSequentialUserRecordingsQuery.Data> {
    // Uses ScalarTypeAdapters.DEFAULT in place of caller-supplied adapters; the ByteString
    // overload below does the same.
    return parse(source, ScalarTypeAdapters.DEFAULT)
  }

  override fun parse(byteString: ByteString): Response<GetSequentialUserRecordingsQuery.Data> {
    return parse(byteString, ScalarTypeAdapters.DEFAULT)
  }

  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString {
    // With autoPersistQueries false and withQueryDocument true, the body carries the full query
    // text and does not depend on the server knowing OPERATION_ID.
    return OperationRequestBodyComposer.compose(
        operation = this,
        autoPersistQueries = false,
        withQueryDocument = true,
        scalarTypeAdapters = scalarTypeAdapters
    )
  }

  override fun composeRequestBody(): ByteString {
    return OperationRequestBodyComposer.compose(
        operation = this,
        autoPersistQueries = false,
        withQueryDocument = true,
        scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
    )
  }

  /**
   * With autoPersistQueries true and withQueryDocument false, the body leaves out the query text
   * and depends on the server recognising OPERATION_ID.
   */
  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString {
    return OperationRequestBodyComposer.compose(
        operation = this,
        autoPersistQueries = autoPersistQueries,
        withQueryDocument = withQueryDocument,
        scalarTypeAdapters = scalarTypeAdapters
    )
  }

  /**
   * Data from the response after executing this GraphQL operation
   */
  data class Data(
    val getSequentialUserRecordings: GetSequentialUserRecordings
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller {
      return ResponseFieldMarshaller { writer ->
        writer.writeObject(RESPONSE_FIELDS[0], getSequentialUserRecordings.marshaller())
      }
    }

    companion object {
      /**
       * The argument map marks from and to as Variable kinds, so the field's arguments are
       * resolved from the operation variables of the same names.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forObject("getSequentialUserRecordings", "getSequentialUserRecordings", mapOf<String, Any>(
          "from" to mapOf<String, Any>(
            "kind" to "Variable",
            "variableName" to "from"
          ),
          "to" to mapOf<String, Any>(
            "kind" to "Variable",
            "variableName" to "to"
          )
        ), false, null)
      )

      /**
       * The root field is declared non-null (false in forObject), so a null result is turned into
       * a NullPointerException by the !! rather than a Data with a missing child.
       */
      fun invoke(reader: ResponseReader): Data {
        return Data(
          getSequentialUserRecordings = reader.readObject<GetSequentialUserRecordings>(RESPONSE_FIELDS[0])
              { reader ->
            GetSequentialUserRecordings.invoke(reader)
          }!!
        )
      }

      fun Mapper(): ResponseFieldMapper<Data> {
        return ResponseFieldMapper<Data> { reader ->
          Data.invoke(reader)
        }
      }
    }
  }

  /**
   * __typename, success and getSequentialUserRecordings are required; error and sequences may be
   * null, matching the nullable flags at indexes 2 and 3 of RESPONSE_FIELDS.
   */
  data class GetSequentialUserRecordings(
    val __typename: String = "SequentialUserRecordingsResponse",
    val success: Boolean,
    val error: String?,
    val sequences: List<Sequence?>?
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return ResponseFieldMarshaller { writer ->
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        writer.writeBoolean(RESPONSE_FIELDS[1], success)
        writer.writeString(RESPONSE_FIELDS[2], error)
        // A null sequences list skips the loop, and a null element inside the list is written as a
        // null object through item?.marshaller().
        writer.writeList(RESPONSE_FIELDS[3], sequences, { value, listItemWriter ->
          if (value != null) {
            for (item: GetSequentialUserRecordingsQuery.Sequence? in value) {
              listItemWriter.writeObject(item?.marshaller())
            }
          }
        })
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forBoolean("success", "success", null, false, null),
        ResponseField.forString("error", "error", null, true, null),
        ResponseField.forList("sequences", "sequences", null, true, null)
      )

      /**
       * Index 0 and 1 are forced with !!, so a reply missing __typename or success fails here.
       * Null entries in sequences survive as null list items, so [null, {...}] yields a
       * two-element list whose first element is null.
       */
      fun invoke(reader: ResponseReader): GetSequentialUserRecordings {
        return GetSequentialUserRecordings(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          success = reader.readBoolean(RESPONSE_FIELDS[1])!!,
          error = reader.readString(RESPONSE_FIELDS[2]),
          sequences = reader.readList<Sequence>(RESPONSE_FIELDS[3]) { reader ->
              reader.readObject<Sequence> { reader ->
            Sequence.invoke(reader)
          }
            
          }
        )
      }

      fun Mapper(): ResponseFieldMapper<GetSequentialUserRecordings> {
        return ResponseFieldMapper<GetSequentialUserRecordings> { reader ->
          GetSequentialUserRecordings.invoke(reader)
        }
      }
    }
  }

  /**
   * Same shape as its parent: __typename is required, and recordings may be null or contain null
   * items.
   */
  data class Sequence(
    val __typename: String = "RecordingsSequence",
    val recordings: List<Recording?>?
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return ResponseFieldMarshaller { writer ->
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        writer.writeList(RESPONSE_FIELDS[1], recordings, { value, listItemWriter ->
          if (value != null) {
            for (item: GetSequentialUserRecordingsQuery.Recording? in value) {
              listItemWriter.writeObject(item?.marshaller())
            }
          }
        })
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forList("recordings", "recordings", null, true, null)
      )

      /**
       * The nested readObject lambda builds each list item, and each recording is parsed by
       * Recording.invoke.
       */
      fun invoke(reader: ResponseReader): Sequence {
        return Sequence(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          recordings = reader.readList<Recording>(RESPONSE_FIELDS[1]) { reader ->
              reader.readObject<Recording> { reader ->
            Recording.invoke(reader)
          }
            
          }
        )
      }

      fun Mapper(): ResponseFieldMapper<Sequence> {
        return ResponseFieldMapper<Sequence> { reader ->
          Sequence.invoke(reader)
        }
      }
    }
  }

  /**
   * The id is typed Any because it is read through the MONGOOBJECTID custom type with no concrete
   * Kotlin type given.
   */
  data class Recording(
    val __typename: String = "Recording",
    val id: Any,
    val recordingStartedAt: Long?
  ) {
    fun marshaller(): ResponseFieldMarshaller {
      return ResponseFieldMarshaller { writer ->
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        // The casts hold because index 1 and index 2 are both created with forCustomType, which
        // produces CustomTypeField instances.
        writer.writeCustom(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField, id)
        writer.writeCustom(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField, recordingStartedAt)
      }
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forCustomType("id", "id", null, false, CustomType.MONGOOBJECTID, null),
        ResponseField.forCustomType("recordingStartedAt", "recordingStartedAt", null, true,
            CustomType.DATE, null)
      )

      /**
       * The id is required and forced with !!. For recordingStartedAt, the DATE adapter in use
       * must produce a Long, or the generic read fails when its result is assigned.
       */
      fun invoke(reader: ResponseReader): Recording {
        return Recording(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          id = reader.readCustomType<Any>(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField)!!,
          recordingStartedAt =
              reader.readCustomType<Long>(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField)
        )
      }

      fun Mapper(): ResponseFieldMapper<Recording> {
        return ResponseFieldMapper<Recording> { reader ->
          Recording.invoke(reader)
        }
      }
    }
  }

  companion object {
    /**
     * A fixed identifier string for this operation that does not vary with from or to.
     */
    const val OPERATION_ID: String =
        "0f9c17f72939ada6d4efd323fd0a12739c67315fdbbe6f70feda1c1295f10b9c"

    /**
     * trimMargin strips the leading '|' margins, ${'$'} emits a literal dollar sign because a bare
     * $ would start a Kotlin template, and minify removes the layout whitespace.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
      """
        |query GetSequentialUserRecordings(${'$'}from: Date!, ${'$'}to: Date!) {
        |  getSequentialUserRecordings(from: ${'$'}from, to: ${'$'}to) {
        |    __typename
        |    success
        |    error
        |    sequences {
        |      __typename
        |      recordings {
        |        __typename
        |        id
        |        recordingStartedAt
        |      }
        |    }
        |  }
        |}
        """.trimMargin()
    )

    /**
     * The name returned here is the same one declared after the query keyword in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String {
        return "GetSequentialUserRecordings"
      }
    }
  }
}
