/*
 * Describes one GraphQL mutation that updates a user's profile fields and reads back a success
 * flag, an optional error message and the updated user. The constructor's Input values become
 * request variables through valueMap and marshaller, and the request body is built from
 * QUERY_DOCUMENT, OPERATION_NAME and those variables. A reply is parsed by
 * SimpleOperationResponseParser, which gets Data from responseFieldMapper; Data then builds
 * UpdateUser, and UpdateUser builds User, all from the same ResponseReader. Each nested class has
 * a RESPONSE_FIELDS array whose indices its reader and marshaller share, so the array order, the
 * reads and the writes must stay aligned.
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
import com.alletro.ziveserver.type.Sex
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Each parameter defaults to Input.absent(), so a caller names only the fields to change. Absent
 * inputs are left out of the variables entirely, while an Input that is defined but holds null is
 * sent as an explicit null. Example: UpdateUserMutation(weight = Input.fromNullable(70)) yields
 * the variables {"weight": 70} and nothing else.
 */
data class UpdateUserMutation (
    val email: Input<String> = Input.absent(),
    val name: Input<String> = Input.absent(),
    val surname: Input<String> = Input.absent(),
    val sex: Input<Sex> = Input.absent(),
    val dateOfBirth: Input<String> = Input.absent(),
    val weight: Input<Int> = Input.absent(),
    val height: Input<Int> = Input.absent()
) : Mutation<UpdateUserMutation.Data, UpdateUserMutation.Data, Operation.Variables> {
    @Transient
    private val variables: Operation.Variables = object : Operation.Variables() {
        // Checks each defined flag in turn. The keys must match the $-variable names in
        // QUERY_DOCUMENT, or the server will not bind the values.
        override fun valueMap(): Map<String, Any?> {
            val result = mutableMapOf<String, Any?>()
            if (email.defined) {result["email"] = email.value}
            if (name.defined) {result["name"] = name.value}
            if (surname.defined) {result["surname"] = surname.value}
            if (sex.defined) {result["sex"] = sex.value}
            if (dateOfBirth.defined) {result["dateOfBirth"] = dateOfBirth.value}
            if (weight.defined) {result["weight"] = weight.value}
            if (height.defined) {result["height"] = height.value}
            // When every input is absent, the map is empty.
            return result
        }

        override fun marshaller(): InputFieldMarshaller {
            // Writes the same defined inputs as valueMap, in the same order, to the request JSON.
            // Strings and dateOfBirth go out as text, and weight and height go out as integers.
            return InputFieldMarshaller { writer ->
                if (email.defined) {
                    writer.writeString("email", email.value)
                }
                if (name.defined) {
                    writer.writeString("name", name.value)
                }
                if (surname.defined) {
                    writer.writeString("surname", surname.value)
                }
                if (sex.defined) {
                    // The enum is sent as its rawValue text. A sex that is defined but null writes
                    // a null value.
                    writer.writeString("sex", sex.value?.rawValue)
                }
                if (dateOfBirth.defined) {
                    writer.writeString("dateOfBirth", dateOfBirth.value)
                }
                if (weight.defined) {
                    writer.writeInt("weight", weight.value)
                }
                if (height.defined) {
                    writer.writeInt("height", height.value)
                }
            }
        }

    }

    /**
     * Returns the fixed OPERATION_ID constant, which is handed to the request body composer along
     * with the document.
     */
    override fun operationId(): String = OPERATION_ID

    override fun queryDocument(): String = QUERY_DOCUMENT

    /**
     * Data serves as both the raw and the wrapped result type, so wrapping is the identity.
     */
    override fun wrapData(data: Data?): Data? = data

    override fun variables(): Operation.Variables = variables

    override fun name(): OperationName = OPERATION_NAME

    /**
     * parse passes this operation to SimpleOperationResponseParser, which uses this mapper to turn
     * the response's data into Data.
     */
    override fun responseFieldMapper(): ResponseFieldMapper<Data> {
        return ResponseFieldMapper { responseReader -> Data(responseReader) }
    }

    @Throws(IOException::class)
    override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
        SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

    /**
     * Wraps the bytes in an okio Buffer so the ByteString path reuses the BufferedSource overload.
     */
    @Throws(IOException::class)
    override fun parse(
        byteString: ByteString,
        scalarTypeAdapters: ScalarTypeAdapters
    ): Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

    /**
     * The overloads without adapters fall back to ScalarTypeAdapters.DEFAULT for custom scalars
     * such as DATE.
     */
    @Throws(IOException::class)
    override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

    @Throws(IOException::class)
    override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

    /**
     * Both short overloads pass autoPersistQueries = false and withQueryDocument = true, so the
     * minified document text is sent together with the variables.
     */
    override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
        OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters)

    override fun composeRequestBody(): ByteString =
        OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT)

    /**
     * This is the full form, which lets callers set both composer flags themselves.
     */
    override fun composeRequestBody(
        autoPersistQueries: Boolean,
        withQueryDocument: Boolean,
        scalarTypeAdapters: ScalarTypeAdapters
    ): ByteString =
        OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters)

    /**
     * Typed view of the user selection. dateOfBirth is read back as a Long through the DATE custom
     * type, while the mutation takes it as a String variable. email is the only non-null field
     * besides __typename.
     */
    data class User (
        val __typename: String = "User",
        val name: String?,
        val surname: String?,
        val dateOfBirth: Long?,
        val sex: Sex?,
        val email: String,
        val weight: Int?,
        val height: Int?
    ) {
        // Writes the fields back in RESPONSE_FIELDS order. Index 3 must stay a CustomTypeField, or
        // the cast throws ClassCastException.
        fun marshaller(): ResponseFieldMarshaller {
            return ResponseFieldMarshaller { writer ->
                writer.writeString(RESPONSE_FIELDS[0], this@User.__typename)
                writer.writeString(RESPONSE_FIELDS[1], this@User.name)
                writer.writeString(RESPONSE_FIELDS[2], this@User.surname)
                writer.writeCustom(RESPONSE_FIELDS[3] as ResponseField.CustomTypeField, this@User.dateOfBirth)
                writer.writeString(RESPONSE_FIELDS[4], this@User.sex?.rawValue)
                writer.writeString(RESPONSE_FIELDS[5], this@User.email)
                writer.writeInt(RESPONSE_FIELDS[6], this@User.weight)
                writer.writeInt(RESPONSE_FIELDS[7], this@User.height)
            }
        }

        companion object {
            /**
             * The fourth factory argument is the optional flag. __typename and email pass false,
             * which is why invoke forces both with !!. Reordering entries requires the same change
             * in invoke and marshaller.
             */
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forString("__typename", "__typename", null,
                    false, null),
                ResponseField.forString("name", "name", null, true, null),
                ResponseField.forString("surname", "surname", null, true, null),
                ResponseField.forCustomType("dateOfBirth", "dateOfBirth", null,
                    true, CustomType.DATE, null),
                ResponseField.forEnum("sex", "sex", null, true, null),
                ResponseField.forString("email", "email", null, false, null),
                ResponseField.forInt("weight", "weight", null, true, null),
                ResponseField.forInt("height", "height", null, true, null)
            )

            /**
             * Reads each field by index. A null __typename or email throws NullPointerException.
             * The sex text goes through Sex.safeValueOf only when it is present; otherwise sex
             * stays null.
             */
            operator fun invoke(reader: ResponseReader): User {
                return User(
                    reader.readString(RESPONSE_FIELDS[0])!!,
                    reader.readString(RESPONSE_FIELDS[1]),
                    reader.readString(RESPONSE_FIELDS[2]),
                    reader.readCustomType<Long>(RESPONSE_FIELDS[3] as ResponseField.CustomTypeField),
                    reader.readString(RESPONSE_FIELDS[4])?.let { Sex.safeValueOf(it) },
                    reader.readString(RESPONSE_FIELDS[5])!!,
                    reader.readInt(RESPONSE_FIELDS[6]),
                    reader.readInt(RESPONSE_FIELDS[7])
                )
            }

            /**
             * Wraps invoke as a ResponseFieldMapper for callers that expect one.
             */
            fun Mapper(): ResponseFieldMapper<User> {
                return ResponseFieldMapper { reader -> User(reader) }
            }
        }
    }

    /**
     * Result wrapper in which success is required, while error and user may each be null.
     */
    data class UpdateUser (
        val __typename: String = "UpdateUserResponse",
        val success: Boolean,
        val error: String?,
        val user: User?
    ) {
        fun marshaller(): ResponseFieldMarshaller {
            return ResponseFieldMarshaller { writer ->
                writer.writeString(RESPONSE_FIELDS[0], this@UpdateUser.__typename)
                writer.writeBoolean(RESPONSE_FIELDS[1], this@UpdateUser.success)
                writer.writeString(RESPONSE_FIELDS[2], this@UpdateUser.error)
                // A null user is written as a null object, because the safe call skips
                // User.marshaller.
                writer.writeObject(RESPONSE_FIELDS[3], this@UpdateUser.user?.marshaller())
            }
        }

        companion object {
            /**
             * Only user uses forObject here, so its reader passes a nested User reader, while the
             * other three fields are scalars.
             */
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forString("__typename", "__typename", null,
                    false, null),
                ResponseField.forBoolean("success", "success", null, false, null),
                ResponseField.forString("error", "error", null, true, null),
                ResponseField.forObject("user", "user", null, true, null)
            )

            /**
             * A missing success flag throws NullPointerException through !!. The user field is
             * built by User.invoke on the nested reader.
             */
            operator fun invoke(reader: ResponseReader): UpdateUser {
                return UpdateUser(
                    reader.readString(RESPONSE_FIELDS[0])!!,
                    reader.readBoolean(RESPONSE_FIELDS[1])!!,
                    reader.readString(RESPONSE_FIELDS[2]),
                    reader.readObject<User>(RESPONSE_FIELDS[3]) { reader -> User(reader) }
                )
            }

            fun Mapper(): ResponseFieldMapper<UpdateUser> {
                return ResponseFieldMapper { reader -> UpdateUser(reader) }
            }
        }
    }

    /**
     * Root of the response. updateUser is non-null, so a reply without it fails during parsing
     * rather than producing a null field.
     */
    data class Data (
        val updateUser: UpdateUser
    ) : Operation.Data {
        override fun marshaller(): ResponseFieldMarshaller {
            // Delegates to UpdateUser.marshaller, which in turn calls User.marshaller, so the
            // whole tree is written in one pass.
            return ResponseFieldMarshaller { writer -> writer.writeObject(RESPONSE_FIELDS[0],
                this@Data.updateUser.marshaller()) }
        }

        companion object {
            /**
             * The arguments map ties each updateUser argument to the operation variable of the
             * same name. This mirrors the argument list in QUERY_DOCUMENT, and both must change
             * together.
             */
            private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
                ResponseField.forObject("updateUser", "updateUser",
                    mapOf("email" to mapOf(
                        "kind" to "Variable",
                        "variableName" to "email"
                    ), "name" to mapOf(
                        "kind" to "Variable",
                        "variableName" to "name"
                    ), "surname" to mapOf(
                        "kind" to "Variable",
                        "variableName" to "surname"
                    ), "sex" to mapOf(
                        "kind" to "Variable",
                        "variableName" to "sex"
                    ), "dateOfBirth" to mapOf(
                        "kind" to "Variable",
                        "variableName" to "dateOfBirth"
                    ), "weight" to mapOf(
                        "kind" to "Variable",
                        "variableName" to "weight"
                    ), "height" to mapOf(
                        "kind" to "Variable",
                        "variableName" to "height"
                    )), false, null)
            )

            /**
             * The !! turns a null updateUser into a NullPointerException.
             */
            operator fun invoke(reader: ResponseReader): Data {
                return Data(
                    reader.readObject<UpdateUser>(RESPONSE_FIELDS[0]) { reader -> UpdateUser(reader) }!!
                )
            }

            fun Mapper(): ResponseFieldMapper<Data> {
                return ResponseFieldMapper { reader -> Data(reader) }
            }
        }
    }

    companion object {
        /**
         * Opaque identifier returned by operationId(). It is kept alongside QUERY_DOCUMENT as this
         * operation's fixed id.
         */
        const val OPERATION_ID: String = "86d43cef2fd9a21f666738cb3326705b2c7ee9b8d05513f1ae950e8f22108133"

        /**
         * ${'$'} puts a literal dollar sign inside the Kotlin string. minify compacts the
         * whitespace and newlines before the text is sent. The selection set lists the same
         * fields, in the same order, as the RESPONSE_FIELDS arrays, and the variable types
         * declared here are the ones the marshaller writes.
         */
        val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
            "mutation UpdateUser(${'$'}email: String, ${'$'}name: String, ${'$'}surname: String, ${'$'}sex: Sex, ${'$'}dateOfBirth: String, ${'$'}weight: Int, ${'$'}height: Int) {\n" +
                    "  updateUser(email: ${'$'}email, name: ${'$'}name, surname: ${'$'}surname, sex: ${'$'}sex, dateOfBirth: ${'$'}dateOfBirth, weight: ${'$'}weight, height: ${'$'}height) {\n" +
                    "    __typename\n" +
                    "    success\n" +
                    "    error\n" +
                    "    user {\n" +
                    "      __typename\n" +
                    "      name\n" +
                    "      surname\n" +
                    "      dateOfBirth\n" +
                    "      sex\n" +
                    "      email\n" +
                    "      weight\n" +
                    "      height\n" +
                    "    }\n" +
                    "  }\n" +
                    "}")

        /**
         * The returned name must match the operation name declared in QUERY_DOCUMENT.
         */
        val OPERATION_NAME: OperationName = object : OperationName {
            override fun name(): String {
                return "UpdateUser"
            }
        }
    }
}
