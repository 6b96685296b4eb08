/*
 * Defines a GraphQL mutation that creates a user account through Apollo: it holds the input
 * values, turns them into request variables and a request body, and parses the JSON reply into
 * typed objects. On the request side, composeRequestBody feeds the operation id, the query
 * document and the variables marshaller to OperationRequestBodyComposer. On the response side,
 * parse hands the bytes to SimpleOperationResponseParser, which reads them through
 * responseFieldMapper into Data, then CreateUser, then User. Each nested class pairs a
 * RESPONSE_FIELDS array with a reading invoke and a writing marshaller, and both index that array
 * by the same positions.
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

import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * email and password are always sent. firstName and lastName default to Input.absent(), which
 * leaves them out of the variables entirely. Only the constructor values take part in the
 * data-class equality and copy.
 */
data class CreateUserMutation(
	val email: String,
	val password: String,
	val firstName: Input<String> = Input.absent(),
	val lastName: Input<String> = Input.absent()
) : Mutation<CreateUserMutation.Data, CreateUserMutation.Data, Operation.Variables> {
	override fun operationId(): String {
		return OPERATION_ID
	}

	override fun queryDocument(): String {
		return QUERY_DOCUMENT
	}

	/**
	 * The raw data type and the wrapped type are both Data, so the parsed value is passed through
	 * unchanged.
	 */
	override fun wrapData(data: Data?): Data? {
		return data
	}

	override fun variables(): Operation.Variables {
		return variables
	}

	override fun name(): OperationName {
		return OPERATION_NAME
	}

	override fun responseFieldMapper(): ResponseFieldMapper<Data> {
		return object : ResponseFieldMapper<Data> {
			override fun map(responseReader: ResponseReader): Data {
				return Data(responseReader)
			}
		}
	}

	/**
	 * The scalar adapters are needed to convert the MONGOOBJECTID custom scalar in User.id.
	 */
	override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> {
		return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)
	}

	/**
	 * The ByteString is copied into a fresh okio Buffer so the BufferedSource overload can read
	 * it.
	 */
	override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> {
		return parse(Buffer().write(byteString), scalarTypeAdapters)
	}

	override fun parse(source: BufferedSource): Response<Data> {
		return parse(source, ScalarTypeAdapters.DEFAULT)
	}

	override fun parse(byteString: ByteString): Response<Data> {
		return parse(byteString, ScalarTypeAdapters.DEFAULT)
	}

	/**
	 * Passing false then true means no persisted-query flag is set and the full query text goes
	 * into the body.
	 */
	override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString {
		return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters)
	}

	override fun composeRequestBody(): ByteString {
		return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT)
	}

	override fun composeRequestBody(
		autoPersistQueries: Boolean,
		withQueryDocument: Boolean,
		scalarTypeAdapters: ScalarTypeAdapters
	): ByteString {
		return OperationRequestBodyComposer.compose(
            this, autoPersistQueries, withQueryDocument, scalarTypeAdapters
        )
	}

	@Transient
	private val variables: Operation.Variables = object : Operation.Variables() {
		override fun valueMap(): Map<String, Any?> {
			// LinkedHashMap keeps the keys in insertion order: email, password, then any defined
			// optional names.
			val map = LinkedHashMap<String, Any?>()
			map["email"] = email
			map["password"] = password
			// An absent Input leaves the key out. A defined Input adds the key even when its value
			// is null. For example, with firstName defined as "Ann" and lastName absent, the map
			// is {email, password, firstName="Ann"}.
			if (firstName.defined) {
				map["firstName"] = firstName.value
			}
			if (lastName.defined) {
				map["lastName"] = lastName.value
			}
			return map
		}

		// This writes the same fields under the same rules as valueMap, so both views of the
		// variables must be changed together.
		override fun marshaller(): InputFieldMarshaller {
			return InputFieldMarshaller { writer ->
				writer.writeString("email", email)
				writer.writeString("password", password)
				if (firstName.defined) {
					writer.writeString("firstName", firstName.value)
				}
				if (lastName.defined) {
					writer.writeString("lastName", lastName.value)
				}
			}
		}
	}

	data class Data(val createUser: CreateUser) : Operation.Data {
		override fun marshaller(): ResponseFieldMarshaller {
			return object : ResponseFieldMarshaller {
				override fun marshal(writer: ResponseWriter) {
					// Writes the nested createUser object using its own marshaller under the
					// single top-level field.
					writer.writeObject(RESPONSE_FIELDS[0], createUser.marshaller())
				}
			}
		}

		companion object {
			/**
			 * Each argument points at the operation variable of the same name. The false flag
			 * marks createUser as non-nullable.
			 */
			private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(ResponseField.forObject(
                "createUser",
                "createUser",
                mapOf(
                    "email" to mapOf("kind" to "Variable",
                        "variableName" to "email"),
                    "password" to mapOf("kind" to "Variable",
                        "variableName" to "password"),
                    "firstName" to mapOf("kind" to "Variable",
                        "variableName" to "firstName"),
                    "lastName" to mapOf("kind" to "Variable",
                        "variableName" to "lastName")
                ),
                false,
                null
            ))

			/**
			 * The !! throws if the reply has no createUser object.
			 */
			operator fun invoke(reader: ResponseReader): Data {
				return Data(
					reader.readObject(RESPONSE_FIELDS[0]) { reader: ResponseReader ->
						CreateUser(
							reader
						)
					}!!)
			}

			/**
			 * This is a standalone mapper that builds the same Data as responseFieldMapper, for
			 * callers that need a mapper without an operation instance.
			 */
			@Suppress("FunctionName")
			fun Mapper(): ResponseFieldMapper<Data> {
				return object : ResponseFieldMapper<Data> {
					override fun map(responseReader: ResponseReader): Data {
						return invoke(responseReader)
					}
				}
			}
		}
	}

	data class CreateUser(
		val __typename: String = "CreateUserResponse",
		val success: Boolean,
		val error: String?,
		val user: User?
	) {
		fun marshaller(): ResponseFieldMarshaller {
			return object : ResponseFieldMarshaller {
				override fun marshal(writer: ResponseWriter) {
					writer.writeString(RESPONSE_FIELDS[0], __typename)
					writer.writeBoolean(RESPONSE_FIELDS[1], success)
					writer.writeString(RESPONSE_FIELDS[2], error)
					// When user is null, a null marshaller is passed, so the field is written as
					// null.
					writer.writeObject(
                        RESPONSE_FIELDS[3], user?.marshaller()
                    )
				}
			}
		}

		companion object {
			/**
			 * Positions 0 to 3 are shared by invoke and marshaller. Reordering these entries
			 * changes which value goes to which field in both directions.
			 */
			private val RESPONSE_FIELDS = arrayOf(
				ResponseField.forString("__typename", "__typename", null, false, null),
				ResponseField.forBoolean("success", "success", null, false, null),
				ResponseField.forString("error", "error", null, true, null),
				ResponseField.forObject("user", "user", null, true, null)
			)

			/**
			 * __typename and success must be present or !! throws. error and user may be null.
			 */
			operator fun invoke(reader: ResponseReader): CreateUser {
				return CreateUser(
					__typename = reader.readString(RESPONSE_FIELDS[0])!!,
					success = reader.readBoolean(RESPONSE_FIELDS[1])!!,
					error = reader.readString(RESPONSE_FIELDS[2]),
					user = reader.readObject(RESPONSE_FIELDS[3]) { reader: ResponseReader ->
						User(
							reader
						)
					}
				)
			}

			@Suppress("FunctionName")
			fun Mapper(): ResponseFieldMapper<CreateUser> {
				return object : ResponseFieldMapper<CreateUser> {
					override fun map(responseReader: ResponseReader): CreateUser {
						return invoke(responseReader)
					}
				}
			}
		}
	}

	/**
	 * id is typed Any because its value comes from the MONGOOBJECTID custom scalar through the
	 * scalar adapters.
	 */
	data class User(
		val __typename: String = "User",
		val id: Any
	) {

		fun marshaller(): ResponseFieldMarshaller {
			return object : ResponseFieldMarshaller {
				override fun marshal(writer: ResponseWriter) {
					writer.writeString(RESPONSE_FIELDS[0], __typename)
					// The cast is needed because the array is typed as plain ResponseField, while
					// writeCustom needs the custom-type field.
					writer.writeCustom(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField, id)
				}
			}
		}

		companion object {
			private val RESPONSE_FIELDS = arrayOf(
				ResponseField.forString("__typename", "__typename", null, false, null),
				ResponseField.forCustomType(
                    "id",
                    "id",
                    null,
                    false,
                    CustomType.MONGOOBJECTID,
                    null
                )
			)

			operator fun invoke(reader: ResponseReader): User {
				return User(
					__typename = reader.readString(RESPONSE_FIELDS[0])!!,
					id = reader.readCustomType<Any>(RESPONSE_FIELDS[1] as ResponseField.CustomTypeField)!!
				)
			}

			@Suppress("FunctionName")
			fun Mapper(): ResponseFieldMapper<User> {
				return object : ResponseFieldMapper<User> {
					override fun map(responseReader: ResponseReader): User {
						return invoke(responseReader)
					}
				}
			}
		}
	}

	companion object {
		/**
		 * operationId() returns this value to identify the document when requests use persisted
		 * queries instead of the full text.
		 */
		const val OPERATION_ID = "0546a628c4b7c2eb2efc3d5428ed9caf89b3422f1f423f09a6cfbc6172d073db"

		/**
		 * ${'$'} emits a literal dollar sign so Kotlin does not treat $email as a template.
		 * trimMargin strips the | prefixes, and minify then compacts the whitespace before the
		 * document is sent.
		 */
		val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
			"""
                |mutation CreateUser(${'$'}email: String!, ${'$'}password: String!, ${'$'}firstName: String, ${'$'}lastName: String) {
                |  createUser(email: ${'$'}email, password: ${'$'}password, firstName: ${'$'}firstName, lastName: ${'$'}lastName) {
                |    __typename
                |    success
                |    error
                |    user {
                |      __typename
                |      id
                |    }
                |  }
                |}
                """.trimMargin()
		)

		/**
		 * This name matches the mutation name CreateUser declared in QUERY_DOCUMENT.
		 */
		val OPERATION_NAME: OperationName = object : OperationName {
			override fun name(): String {
				return "CreateUser"
			}
		}
	}
}
