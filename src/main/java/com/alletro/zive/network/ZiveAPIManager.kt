/*
 * Wraps the app's server access: GraphQL queries and mutations go through an Apollo client, and
 * ECG recording files go up as hand-built multipart POSTs. One AuthorizationInterceptor holds the
 * access token for both paths. setAccessToken and logout change that token and fire the onLoggedIn
 * and onLoggedOut hooks. Each request method starts a coroutine, waits for the server and hands
 * the callback either an error string or the result. createRecording yields a recording id and an
 * upload URL, and uploadRecording takes such a URL and a file path.
 */
package com.alletro.zive.network

import android.util.Log
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.coroutines.await
import com.alletro.zive.BuildConfig
import com.alletro.ziveserver.CreateMyRecordingMutation
import com.alletro.ziveserver.GenerateRecordingSequencePdfMutation
import com.alletro.ziveserver.GetAnalysisStatisticsByIntervalQuery
import com.alletro.ziveserver.GetSequentialUserRecordingsQuery
import com.alletro.ziveserver.UpdateUserMutation
import com.alletro.ziveserver.type.Sex
import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class ZiveAPIManager {
    companion object {
        /**
         * Created eagerly when the class loads, and getInstance hands Java callers this same
         * object. The constructor stays public, so a separately built instance would carry its own
         * interceptor and token.
         */
        @JvmField val instance = ZiveAPIManager()
        fun getInstance() = instance
    }

    /**
     * onLoggedIn is invoked only by setAccessToken with a non-empty token, and onLoggedOut only by
     * logout. A null hook is skipped.
     */
    public var onLoggedOut: (() -> Unit)? = null
    public var onLoggedIn: (() -> Unit)? = null

    /**
     * Dispatchers.Main makes the GraphQL methods' coroutines, and so their callbacks, run on the
     * main thread, while await suspends rather than blocking it.
     */
    val scope = CoroutineScope(Job() + Dispatchers.Main)

    /**
     * The same interceptor is attached to apolloClient and read directly by uploadRecording, so
     * both paths send the same token.
     */
    private val _authorizationInterceptor = AuthorizationInterceptor()
    /**
     * If this is set to null, the ?. chains in every GraphQL method leave the response null, and
     * the callback gets "Unknown error.".
     */
    var apolloClient: ApolloClient? = ApolloClient.builder()
        .serverUrl(BuildConfig.API_SERVER_URL)
        .okHttpClient(
            OkHttpClient.Builder()
                .addInterceptor(_authorizationInterceptor)
                .build()
        )
        .build()

    /**
     * An empty token clears the interceptor's token but fires no hook; only logout fires
     * onLoggedOut. Calling this twice with a non-empty token fires onLoggedIn twice.
     */
    fun setAccessToken(token : String) {
        _authorizationInterceptor.setAuthorizationToken(token)
        if (token.length > 0) {
            onLoggedIn?.let { it() }
        }
    }

    /**
     * Reads the interceptor's flag only, with no call to the server.
     */
    fun isSignedIn() : Boolean {
        return _authorizationInterceptor.isAuthorizationTokenSet
    }

    /**
     * Clears the token the same way setAccessToken("") would, then fires onLoggedOut.
     */
    fun logout() {
        _authorizationInterceptor.setAuthorizationToken("")
        onLoggedOut?.let { it() }
    }

    /**
     * recordingAlreadyExists is chosen only when a non-2xx reply body contains "already exists".
     */
    enum class UploadRecordingResult { success, recordingAlreadyExists, unknownError }
    /**
     * getAnalysisStatisticsByInterval fills both Boolean flags with false.
     */
    data class AnalysisStatisticsResult (
        val avgHeartrate: Double?,
        val beatCount: Double?,
        val minHeartrate: Double?,
        val maxHeartrate: Double?,
        val isAtrialFibrilationDetected: Boolean,
        val isAbnormalRhythmDetected: Boolean
    )

    /**
     * The callback gets (error, recordingId, uploadUrl): either an error with two nulls, or null
     * with both values. Checks run in order: no response (an exception or a null client), GraphQL
     * errors, null data, then the error field inside the payload.
     */
    fun createRecording(withChannelCount: Int, callback: (String?, String?, String?) -> Unit) {
        scope.launch {
            var response: Response<CreateMyRecordingMutation.Data>? = null
            try {
                response = apolloClient?.mutate(
                    CreateMyRecordingMutation(
                        Input.fromNullable(withChannelCount)
                    )
                )?.await()
            } catch (e: Exception) {
                // a failed call is reported below as an unknown error
            }
            println("createRecording response $response")
            if (response == null) {
                callback("Unknown error.", null, null)
            } else if (response.hasErrors()) {
                println(response.errors)
                callback("Known error happened.", null, null)
            } else if (response.data == null) {
                callback("Response.data is null!", null, null)
            } else {
                val createMyRecording = response.data!!.createMyRecording
                // An error string in the payload wins, and the recording fields are read only when
                // it is absent.
                if (createMyRecording.error != null) {
                    callback(createMyRecording.error, null, null)
                } else {
                    callback(null, createMyRecording.recording.id.toString(), createMyRecording.recording.ecgRecordingUploadUrl)
                }
            }
        }
    }

    /**
     * Runs on GlobalScope's default dispatcher because HttpURLConnection blocks, so the callback
     * arrives on a background thread, not on Main. The body has two form parts: ECGRecordingFile
     * holds the file bytes and fileName holds the file's name as text.
     */
    fun uploadRecording(toURL: String, fromFileWithPath: String, callback: (uploadRecordingResult : UploadRecordingResult) -> Unit ) {
        GlobalScope.launch {
            val urlConnection: HttpURLConnection
            val startChar = "--"
            // CRLF is the line terminator that multipart bodies use between the delimiter, the
            // headers and the content.
            val boundarySplit = "\r\n"

            val url = URL(toURL)
            urlConnection = url.openConnection() as HttpURLConnection

            urlConnection.useCaches = false;
            urlConnection.doOutput = true;
            urlConnection.doInput = true;

            // The random UUID's text serves as the multipart boundary written into the header and
            // the body.
            val boundary = UUID.randomUUID();


            urlConnection.requestMethod = "POST"
            // Sends the stored token string as is, with no scheme prefix added here.
            urlConnection.setRequestProperty(
                "Authorization",
                _authorizationInterceptor.authorizationToken
            )
            urlConnection.setRequestProperty(
                "Content-Type",
                "multipart/form-data;boundary=$boundary"
            )

            // Getting outputStream opens the connection, so an IOException here means the server
            // could not be reached.
            val bufferedOutputStream: DataOutputStream = try {
                DataOutputStream(urlConnection.outputStream)
            } catch (e: IOException) {
                // the server cannot be reached
                Log.e("Zive", e.toString())
                callback(UploadRecordingResult.unknownError)
                return@launch
            }

            // A leading CRLF, then "--boundary" and CRLF, opens the first part.
            bufferedOutputStream.writeBytes("$boundarySplit$startChar$boundary$boundarySplit")
            val file = File(fromFileWithPath)

            Log.d("Zive", file.name)
            bufferedOutputStream.writeBytes(
                "Content-Disposition: form-data; name=\"ECGRecordingFile\";filename=\"${file.name}\"$boundarySplit"
            )
            // The two CRLFs after the Content-Type line leave an empty line, which ends the part
            // headers before the raw bytes.
            bufferedOutputStream.writeBytes(
                "Content-Type: application/octet-stream" +
                        boundarySplit +
                        boundarySplit
            )
            try {
                // readBytes loads the whole file into memory. A missing file throws
                // FileNotFoundException, an IOException, and is caught here.
                bufferedOutputStream.write(file.readBytes())
            } catch (e: IOException) {
                Log.e("Zive", e.toString())
                urlConnection.disconnect()
                callback(UploadRecordingResult.unknownError)
                return@launch
            }
            // The second part is the form field fileName, with the plain file name as its value.
            bufferedOutputStream.writeBytes("$boundarySplit$startChar$boundary$boundarySplit")
            bufferedOutputStream.writeBytes("Content-Disposition: form-data; name=\"fileName\"" + boundarySplit + boundarySplit)
            bufferedOutputStream.writeBytes(file.name)
            bufferedOutputStream.writeBytes(boundarySplit)
            // "--boundary--" is the closing delimiter that ends the body.
            bufferedOutputStream.writeBytes("$startChar$boundary$startChar$boundarySplit")
            bufferedOutputStream.flush()
            bufferedOutputStream.close()

            // Reading responseCode sends the request and waits for the status line.
            println("Response code ${urlConnection.responseCode}")

            // Integer division keeps the status class: 201/100 = 2 counts as success, while
            // 409/100 = 4 takes the error branch.
            if (urlConnection.responseCode / 100 != 2) {
                val responseStream = BufferedInputStream(urlConnection.errorStream)
                val reader = responseStream.bufferedReader()
                var text = ""
                try {
                    text = reader.use { it.readText() }
                } catch (e: IOException) {
                    Log.e("Zive", e.toString())
                    callback(UploadRecordingResult.unknownError)
                    return@launch
                }
                try {
                    Log.d("Zive", text);
                    responseStream.close()
                    // Any error body without "already exists" falls through to unknownError below.
                    if (text.contains("already exists")) {
                        callback(UploadRecordingResult.recordingAlreadyExists)
                        return@launch
                    }
                } catch (e: IOException) {
                    Log.e("Zive", e.toString())
                    callback(UploadRecordingResult.unknownError)
                    return@launch
                }
                callback(UploadRecordingResult.unknownError)
                return@launch
            }
            else {
                callback(UploadRecordingResult.success)
                return@launch
            }
        }
    }

    /**
     * from and to are sent as epoch milliseconds through Date.time. The callback gets (null, null)
     * when the call succeeds but the server returns no statistics for the interval.
     */
    fun getAnalysisStatisticsByInterval(from: Date, to: Date, callback: (String?, AnalysisStatisticsResult?) -> Unit) {
        scope.launch {
            var response: Response<GetAnalysisStatisticsByIntervalQuery.Data>? = null
            try {
                response = apolloClient?.query(
                    GetAnalysisStatisticsByIntervalQuery(
                        from.time,
                        to.time
                    )
                )?.await()
            } catch (e: Exception) {
                // a failed call is reported below as an unknown error
            }
            println("getAnalysisStatisticsByInterval response $response")
            if (response == null) {
                callback("Unknown error.", null)
            } else if (response.hasErrors()) {
                println(response.errors)
                // Unlike createRecording, the error string includes the server's error list.
                callback("Known error happened. ${response.errors}", null)
            } else if (response.data == null) {
                callback("Response.data is null!", null)
            } else {
                // data was checked non-null in the branch above.
                val analysisStatistics = response.data!!.getAnalysisStatisticsByInterval;
                if (analysisStatistics != null) {
                    val result = AnalysisStatisticsResult(
                        analysisStatistics.avgHeartrate,
                        analysisStatistics.beatCount,
                        analysisStatistics.minHeartrate,
                        analysisStatistics.maxHeartrate,
                        false,
                        false
                    )
                    callback(null, result)
                }
                else {
                    callback(null, null)
                }
            }
        }
    }

    /**
     * Any exception is reported as its toString and ends the call. GraphQL errors are not
     * inspected, so only a null data field or a missing response turns into an error string.
     */
    fun updateUser(email: String, name: String, surname: String, sex: Sex, dateOfBirth: LocalDate, weight: Int, height: Int, callback: (String?, UpdateUserMutation.UpdateUser?) -> Unit) {
        scope.launch {
            var response: Response<UpdateUserMutation.Data>? = null
            try {
                // In the pattern, uuuu is the proleptic year, e.g. 1985-03-07 formats as
                // "1985-03-07". The ENGLISH locale keeps the output format independent of the
                // device locale.
                var dateFormatterSrc =
                    DateTimeFormatter.ofPattern("uuuu-MM-dd", Locale.ENGLISH);
                println(dateOfBirth.atStartOfDay().atZone(ZoneId.systemDefault()).format(dateFormatterSrc))
                // Passing through atStartOfDay and the system zone keeps the same calendar date,
                // so the string matches the LocalDate's own fields.
                response = apolloClient?.mutate(
                    UpdateUserMutation(
                        Input.fromNullable(email),
                        Input.fromNullable(name),
                        Input.fromNullable(surname),
                        Input.fromNullable(sex),
                        Input.fromNullable(dateOfBirth.atStartOfDay().atZone(ZoneId.systemDefault()).format(dateFormatterSrc)),
                        Input.fromNullable(weight),
                        Input.fromNullable(height)
                    )
                )?.await()
            } catch (e: Exception) {
                println(e)
                callback("$e", null)
                return@launch
            }

            if (response == null) {
                callback("Unknown error.", null)
            } else if (response.data == null) {
                callback("Response.data is null!", null)
            } else {
                callback(null, response.data!!.updateUser)
            }
        }
    }

    /**
     * The default bounds are epoch milliseconds (2001 to 2033), passed unchanged through `Date.time`.
     */
    fun getSequentialRecordings(from: Date = Date(1000000000000L),
                                to: Date = Date(2000000000000L),
                                callback: (String?, GetSequentialUserRecordingsQuery.GetSequentialUserRecordings?) -> Unit) {

        // The checks run in order, so a response with errors but no data reports "Response.data is
        // null!", and errors are reported only when data is present.
        scope.launch {
            var response: Response<GetSequentialUserRecordingsQuery.Data>? = null
            try {
                response = apolloClient?.query(
                    GetSequentialUserRecordingsQuery(
                        from.time,
                        to.time
                    )
                )?.await()
            } catch (e: Exception) {
                // a failed call is reported below as an unknown error
            }

            if (response == null) {
                callback("Unknown error.", null)
            } else if (response.data == null) {
                callback("Response.data is null!", null)
            } else if (response.hasErrors()) {
                callback("Known error happened. ${response.errors}", null)
            } else {
                callback(null, response.data!!.getSequentialUserRecordings)
            }
            return@launch
        }

    }

    /**
     * from and to are Long values passed straight to the mutation, unlike the Date-based methods.
     * hasErrors is not consulted, so only a missing response or null data gives an error string.
     */
    fun generateRecordingSequencePdf(from: Long, to: Long, callback: (String?, GenerateRecordingSequencePdfMutation.GenerateRecordingSequencePdf?) -> Unit) {
        scope.launch {
            var response: Response<GenerateRecordingSequencePdfMutation.Data>? = null
            try {
                response = apolloClient?.mutate(
                    GenerateRecordingSequencePdfMutation(
                        from,
                        to
                    )
                )?.await()
            } catch (e: Exception) {
                // a failed call is reported below as an unknown error
            }

            if (response == null) {
                callback("Unknown error.", null)
            } else if (response.data == null) {
                callback("Response.data is null!", null)
            } else {
                callback(null, response.data!!.generateRecordingSequencePdf)
            }
            return@launch
        }
    }


}
