package com.example.zive.network

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Class will handle Http Requests
class HttpHelper {

    companion object {
        /**
         * Runs the request in GlobalScope, so this returns at once and callback is invoked on a
         * background worker thread, not the main thread. It gets the response body, or null on any
         * exception before that; an exception thrown by callback itself does not call it again.
         */
        fun sendGetRequest(url: String, callback: (String?) -> Unit) {
            GlobalScope.launch {
                lateinit var mURL: URL
                var answered = false

                try {
                    mURL = URL(url)
                    with(mURL.openConnection() as HttpURLConnection) {
                        requestMethod = "GET"

                        println("URL : $url")
                        // Reading responseCode sends the request and waits for the status line.
                        println("Response Code : $responseCode")

                        // For a status of 400 or higher, inputStream throws, so error responses
                        // end in the catch below and yield null.
                        BufferedReader(InputStreamReader(inputStream)).use {
                            val response = StringBuffer()
                            // readLine drops line terminators, so a body of "a\nb" reaches
                            // callback as "ab".
                            var inputLine = it.readLine()
                            while (inputLine != null) {
                                response.append(inputLine)
                                inputLine = it.readLine()
                            }
                            it.close()
                            var result = response.toString()
                            answered = true
                            callback(result)
                        }
                    }
                } catch (e: ConnectException) {
                    Log.e("Zive", "CONNECT EXCEPTION")
                    if (!answered) callback(null)
                } catch (e: Exception) {
                    Log.e("Zive", "EXCEPTION")
                    if (!answered) callback(null)
                }
            }
        }

        /**
         * Like sendGetRequest, but callback reports only success: true after the whole response
         * body is read, false on any exception before that.
         */
        fun sendPostRequest(url: String, param: String, callback: (Boolean) -> Unit) {
            GlobalScope.launch {
                lateinit var mURL: URL
                var answered = false
                try {
                    mURL = URL(url)
                    with(mURL.openConnection() as HttpURLConnection) {
                        requestMethod = "POST"
                        doOutput = true

                        // We are setting the expected type to json
                        setRequestProperty("Content-Type", "application/json")
                        // We are writing our json data to the connection
                        val wr = OutputStreamWriter(getOutputStream())
                        // The body must be written and flushed before responseCode is read below,
                        // because reading it sends the request.
                        wr.write(param);
                        wr.flush();

                        println("URL : $url")
                        println("Response Code : $responseCode")

                        BufferedReader(InputStreamReader(inputStream)).use {
                            val response = StringBuffer()

                            var inputLine = it.readLine()
                            while (inputLine != null) {
                                response.append(inputLine)
                                inputLine = it.readLine()
                            }
                            it.close()
                            System.out.println("Response : $response");
                            answered = true
                            callback(true)
                        }

                    }
                } catch (e: ConnectException) {
                    Log.e("Zive", "CONNECT EXCEPTION")
                    if (!answered) callback(false)
                } catch (e: Exception) {
                    Log.e("Zive", "EXCEPTION")
                    if (!answered) callback(false)
                }
            }
        }
    }
}
