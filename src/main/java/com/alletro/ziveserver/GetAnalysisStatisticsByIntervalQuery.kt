/*
 * Builds and decodes one GraphQL query that asks the server for heart-rate statistics between two
 * instants given as Long values. On the way out, composeRequestBody combines QUERY_DOCUMENT with
 * the variables object, whose marshaller writes both bounds as the Date custom scalar. On the way
 * back, every parse overload ends in SimpleOperationResponseParser. That parser calls
 * responseFieldMapper, which hands off to Data.invoke and then to
 * GetAnalysisStatisticsByInterval.invoke. Each reader and writer picks fields by index in its
 * RESPONSE_FIELDS array, so the arrays, the query text and the constructors must list fields in
 * the same order.
 */
package com.alletro.ziveserver

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.InputFieldWriter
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

/**
 * As a data class, equality and hashing use only fromDate and toDate. Two queries over the same
 * interval are therefore equal, whatever their derived members hold.
 */
data class GetAnalysisStatisticsByIntervalQuery(
  val fromDate: Long,
  val toDate: Long
) : Query<GetAnalysisStatisticsByIntervalQuery.Data, GetAnalysisStatisticsByIntervalQuery.Data,
    Operation.Variables> {
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  /**
   * This is the entry point the response parser uses to turn the top-level reader into Data. It
   * does no work of its own and defers to Data.invoke.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = object : ResponseFieldMapper<Data> {
    override fun map(responseReader: ResponseReader): Data = Data.invoke(responseReader)
  }

  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * The bytes are copied into a fresh okio Buffer, so this overload and the ones below all end up
   * in the BufferedSource version.
   */
  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data>
      = parse(Buffer().write(byteString), scalarTypeAdapters)

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source,
      ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString,
      ScalarTypeAdapters.DEFAULT)

  /**
   * Sends the full query text and does not use automatic persisted queries. The caller chooses
   * only how custom scalars such as Date are encoded.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
    operation = this,
    autoPersistQueries = false,
    withQueryDocument = true,
    scalarTypeAdapters = scalarTypeAdapters
  )

  override fun composeRequestBody(): ByteString = OperationRequestBodyComposer.compose(
    operation = this,
    autoPersistQueries = false,
    withQueryDocument = true,
    scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
  )

  /**
   * Both flags are passed through unchanged. With withQueryDocument set to false, the request body
   * leaves out QUERY_DOCUMENT.
   */
  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString = OperationRequestBodyComposer.compose(
    operation = this,
    autoPersistQueries = autoPersistQueries,
    withQueryDocument = withQueryDocument,
    scalarTypeAdapters = scalarTypeAdapters
  )

  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // These keys must match the $fromDate and $toDate names declared in QUERY_DOCUMENT and
    // referenced in Data's field arguments.
    override fun valueMap(): Map<String, Any?> = mapOf<String, Any?>("fromDate" to fromDate,
        "toDate" to toDate)

    override fun marshaller(): InputFieldMarshaller = object : InputFieldMarshaller {
      @Throws(IOException::class)
      override fun marshal(writer: InputFieldWriter) {
        // The raw Long goes through CustomType.DATE. How it appears in the request therefore
        // depends on the adapter for DATE in the ScalarTypeAdapters passed to composeRequestBody.
        writer.writeCustom("fromDate", CustomType.DATE, this@GetAnalysisStatisticsByIntervalQuery.fromDate)
        writer.writeCustom("toDate", CustomType.DATE, this@GetAnalysisStatisticsByIntervalQuery.toDate)
      }
    }
  }

  /**
   * The single field is null whenever the server returns null for getAnalysisStatisticsByInterval,
   * which the field allows.
   */
  data class Data(
    val getAnalysisStatisticsByInterval: GetAnalysisStatisticsByInterval?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller {
      return ResponseFieldMarshaller { writer ->
        writer.writeObject(RESPONSE_FIELDS[0], getAnalysisStatisticsByInterval?.marshaller())
      }
    }

    companion object {
      /**
       * The arguments refer to the variables by name instead of holding their values. A reader can
       * then resolve them against whichever query instance is in use.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forObject("getAnalysisStatisticsByInterval",
            "getAnalysisStatisticsByInterval", mapOf<String, Any>("from" to mapOf<String, Any?>("kind"
            to "Variable", "variableName" to "fromDate"), "to" to mapOf<String, Any?>("kind" to
            "Variable", "variableName" to "toDate")), true, null)
      )

      /**
       * readObject gives a nested reader positioned on the object to the lambda, which builds the
       * statistics from it.
       */
      operator fun invoke(reader: ResponseReader): Data = reader.run {
        val getAnalysisStatisticsByInterval = readObject<GetAnalysisStatisticsByInterval>(RESPONSE_FIELDS[0])
          { reader ->
            GetAnalysisStatisticsByInterval.invoke(reader)
        }
        Data(getAnalysisStatisticsByInterval = getAnalysisStatisticsByInterval)
      }

      fun Mapper(): ResponseFieldMapper<Data> = object : ResponseFieldMapper<Data> {
        override fun map(responseReader: ResponseReader): Data = Data.invoke(responseReader)
      }
    }
  }

  /**
   * The __typename default applies only when the class is built by hand. Parsing always passes the
   * value the server sent.
   */
  data class GetAnalysisStatisticsByInterval(
    val `__typename`: String = "AnalysisStatistics",
    val minHeartrate: Double?,
    val maxHeartrate: Double?,
    val avgHeartrate: Double?,
    val beatCount: Double?
  ) {
    /**
     * Writes fields in the same index order that invoke reads them, so marshalling and then
     * parsing gives back an equal object.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], this@GetAnalysisStatisticsByInterval.`__typename`)
      writer.writeDouble(RESPONSE_FIELDS[1], this@GetAnalysisStatisticsByInterval.minHeartrate)
      writer.writeDouble(RESPONSE_FIELDS[2], this@GetAnalysisStatisticsByInterval.maxHeartrate)
      writer.writeDouble(RESPONSE_FIELDS[3], this@GetAnalysisStatisticsByInterval.avgHeartrate)
      writer.writeDouble(RESPONSE_FIELDS[4], this@GetAnalysisStatisticsByInterval.beatCount)
    }

    companion object {
      /**
       * Only __typename is declared non-optional (false). Each heart-rate value and beatCount may
       * be absent or null.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forDouble("minHeartrate", "minHeartrate", null, true, null),
        ResponseField.forDouble("maxHeartrate", "maxHeartrate", null, true, null),
        ResponseField.forDouble("avgHeartrate", "avgHeartrate", null, true, null),
        ResponseField.forDouble("beatCount", "beatCount", null, true, null)
      )

      operator fun invoke(reader: ResponseReader): GetAnalysisStatisticsByInterval = reader.run {
        // The !! throws a NullPointerException if the server leaves __typename out or sends null,
        // so parsing fails instead of yielding a partial object.
        val __typename = readString(RESPONSE_FIELDS[0])!!
        // A missing or null number becomes a Kotlin null, which is why all four statistic
        // properties are nullable.
        val minHeartrate = readDouble(RESPONSE_FIELDS[1])
        val maxHeartrate = readDouble(RESPONSE_FIELDS[2])
        val avgHeartrate = readDouble(RESPONSE_FIELDS[3])
        val beatCount = readDouble(RESPONSE_FIELDS[4])
        GetAnalysisStatisticsByInterval(__typename = __typename, minHeartrate = minHeartrate,
            maxHeartrate = maxHeartrate, avgHeartrate = avgHeartrate, beatCount = beatCount)
      }

      fun Mapper(): ResponseFieldMapper<GetAnalysisStatisticsByInterval> =
          object : ResponseFieldMapper<GetAnalysisStatisticsByInterval> {
        override fun map(responseReader: ResponseReader): GetAnalysisStatisticsByInterval =
            GetAnalysisStatisticsByInterval.invoke(responseReader)
      }
    }
  }

  companion object {
    /**
     * Returned by operationId(). It identifies this operation when the query document is not sent.
     */
    const val OPERATION_ID: String =
        "081fb7ac549a37711c6c6f5c4e07cb533dbe7a5d35f9f7f4e06444d12f5f87aa"

    /**
     * The text is minified once, when the companion object is initialised. The selected fields
     * must stay in step with GetAnalysisStatisticsByInterval.RESPONSE_FIELDS.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
      """
      |query GetAnalysisStatisticsByInterval(${'$'}fromDate: Date!, ${'$'}toDate: Date!) {
      |  getAnalysisStatisticsByInterval(from: ${'$'}fromDate, to: ${'$'}toDate) {
      |    __typename
      |    minHeartrate
      |    maxHeartrate
      |    avgHeartrate
      |    beatCount
      |  }
      |}
      """.trimMargin()
    )

    /**
     * Returned by name(). The string matches the operation name written in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "GetAnalysisStatisticsByInterval"
    }
  }
}
