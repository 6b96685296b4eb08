/*
 * Wraps the generateRecordingSequencePdf GraphQL mutation for the Apollo client. The two Long
 * bounds become Date variables, and the request body is composed from the operation id and the
 * minified document. The JSON reply is parsed back into Data, which holds a success flag and an
 * optional error string. Parsing runs from SimpleOperationResponseParser through
 * responseFieldMapper to Data.invoke, which reads the nested object with
 * GenerateRecordingSequencePdf.invoke; marshaller goes the other way.
 */
package com.alletro.ziveserver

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

data class GenerateRecordingSequencePdfMutation(
    val from: Long,
    val to: Long
): Mutation<GenerateRecordingSequencePdfMutation.Data, GenerateRecordingSequencePdfMutation.Data, Operation.Variables> {

    /**
     * Built once per instance and left out of Java serialization; it reads from and to through the
     * outer instance, so data class equality still depends only on those two properties.
     */
    @Transient
    private val variables: Operation.Variables = object: Operation.Variables(){
        override fun marshaller(): InputFieldMarshaller {
            return InputFieldMarshaller {
                // The Long goes through the adapter registered for CustomType.DATE in the
                // ScalarTypeAdapters passed to composeRequestBody, so the wire form of the date
                // depends on that adapter, not on this class.
                it.writeCustom("from", CustomType.DATE, this@GenerateRecordingSequencePdfMutation.from)
                it.writeCustom("to", CustomType.DATE, this@GenerateRecordingSequencePdfMutation.to)
            }
        }

        // Unlike the marshaller, this hands back the raw Long values unconverted, in a new map on
        // every call.
        override fun valueMap(): MutableMap<String, Any> {
            val allMap = mutableMapOf<String, Any>()
            allMap["from"] = this@GenerateRecordingSequencePdfMutation.from
            allMap["to"] = this@GenerateRecordingSequencePdfMutation.to
            return allMap
        }
    }

    override fun operationId() = OPERATION_ID
    override fun queryDocument() = QUERY_DOCUMENT
    /**
     * Both result type parameters are Data, so the parsed data is returned unchanged.
     */
    override fun wrapData(data: Data?) = data
    override fun variables() = variables
    override fun name() = OPERATION_NAME
    override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper {Data.invoke(it)}
    override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)
    /**
     * Copies the bytes into a fresh okio Buffer and reuses the BufferedSource path, so all four
     * parse overloads end in the same parser call.
     */
    override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)
    override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)
    override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

    /**
     * Automatic persisted queries are off and the query document is included, so the server
     * receives the full mutation text along with the operation id.
     */
    override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString = OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters)
    override fun composeRequestBody(): ByteString = OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT)
    override fun composeRequestBody(autoPersistQueries: Boolean, withQueryDocument: Boolean, scalarTypeAdapters: ScalarTypeAdapters): ByteString = OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters)


    data class Data(
        val generateRecordingSequencePdf: GenerateRecordingSequencePdf,
    ): Operation.Data {

        override fun marshaller() = ResponseFieldMarshaller {
            // Data has a single field, so index 0 is the only entry; the nested object writes its
            // own fields through its marshaller.
            it.writeObject(RESPONSE_FIELDS[0], generateRecordingSequencePdf.marshaller())
        }

        companion object {
            /**
             * The arguments name the operation variables rather than fixed values, so from and to
             * are resolved from the variables at run time; the field is marked non-optional with
             * no conditions.
             */
            private val RESPONSE_FIELDS = arrayOf(
                ResponseField.forObject(
                    "generateRecordingSequencePdf",
                    "generateRecordingSequencePdf",
                    mapOf(
                        "from" to mapOf(
                            "kind" to "Variable",
                            "variableName" to "from"
                        ),
                        "to" to mapOf(
                            "kind" to "Variable",
                            "variableName" to "to"
                        )
                    ),
                    false,
                    null
                )
            )

            operator fun invoke(reader: ResponseReader): Data {
                return Data(
                    reader.readObject(RESPONSE_FIELDS[0]) {
                        GenerateRecordingSequencePdf.invoke(it)
                    }!!
                )
            }

            fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper {reader -> invoke(reader)}
        }
    }

    data class GenerateRecordingSequencePdf(
        val __typename: String = "GenericResponse",
        val success: Boolean,
        val error: String?,
    ) {
        fun marshaller() = ResponseFieldMarshaller {
            it.writeString(RESPONSE_FIELDS[0], __typename)
            it.writeBoolean(RESPONSE_FIELDS[1], success)
            it.writeString(RESPONSE_FIELDS[2], error)
        }
        companion object {
            /**
             * Only error is marked optional; __typename and success are read with !! in invoke, so
             * a null in either throws.
             */
            private val RESPONSE_FIELDS = arrayOf(
                ResponseField.forString("__typename", "__typename", null, false, null),
                ResponseField.forBoolean("success", "success", null, false, null),
                ResponseField.forString("error", "error", null, true, null)
            )

            operator fun invoke(reader: ResponseReader): GenerateRecordingSequencePdf {
                return GenerateRecordingSequencePdf(
                    reader.readString(RESPONSE_FIELDS[0])!!,
                    reader.readBoolean(RESPONSE_FIELDS[1])!!,
                    reader.readString(RESPONSE_FIELDS[2])
                )
            }

            fun Mapper(): ResponseFieldMapper<GenerateRecordingSequencePdf> = ResponseFieldMapper {reader -> invoke(reader)}
        }
    }

    companion object {
        const val OPERATION_ID = "b4f657b7f8f03492a614c4027cffe692f3ff3e50740b8097439ccdab8eba0e66"
        /**
         * Minified once when the companion loads; the escaped dollar signs keep $from and $to as
         * literal GraphQL variables instead of Kotlin string templates.
         */
        val QUERY_DOCUMENT = QueryDocumentMinifier.minify(
            "mutation GenerateRecordingSequencePdf(\$from: Date!, \$to: Date!) {\n" +
            "  generateRecordingSequencePdf(from: \$from, to: \$to) {\n" +
            "    __typename\n" +
            "    success\n" +
            "    error\n" +
            "  }\n" +
            "}"
        )

        val OPERATION_NAME: OperationName = object : OperationName {
            override fun name() = "GenerateRecordingSequencePdf"
        }
    }
}
