/*
 * Calls ZiveAPIManager directly against LocalServer. await() turns a callback into a blocking call
 * by running Screen.waitFor until the callback fires. signIn() registers the user, optionally
 * registers the token, and hands the manager a bearer token. The first test shows that uploads to
 * an unknown recording, of a missing file, or to a closed port each end in unknownError. The
 * second shows that refused create and list calls report their error strings.
 */
package com.alletro.zive

import com.alletro.zive.network.ZiveAPIManager
import com.alletro.zive.network.ZiveAPIManager.UploadRecordingResult
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend
import standin.LocalServer
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class ZiveAPIManagerTest {
    private val api = ZiveAPIManager.getInstance()
    /**
     * Never started; it is used only for its waitFor.
     */
    private val screen = Screen()

    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // Wrapped in a Pair so that a null answer, possible when T is String?, still counts as
        // received.
        var result: Pair<T, Unit>? = null
        call { result = it to Unit }
        screen.waitFor("the server's answer") { result != null }
        return result!!.first
    }

    private fun signIn(token: String, known: Boolean = true) {
        Backend.install()
        LocalServer.users.getOrPut("bo@example.com") { LocalServer.User("bo@example.com") }
        // Without the token in accessTokens, LocalServer treats the caller as unknown and refuses
        // the calls.
        if (known) LocalServer.accessTokens[token] = "bo@example.com"
        api.setAccessToken("Bearer $token")
    }

    private fun upload(file: File): UploadRecordingResult {
        // A recording is created first to obtain an upload URL; a create error fails the test
        // before any upload.
        val (error, _, url) = await<Triple<String?, String?, String?>> { done -> api.createRecording(1) { e, id, u -> done(Triple(e, id, u)) } }
        assertEquals(null, error)
        return await { done -> api.uploadRecording(url!!, file.path, done) }
    }

    @Test
    fun uploadsToAnUnknownRecordingOfAMissingFileOrToAServerNotThereFail() {
        signIn("t1")
        val file = File(Files.createTempDirectory("ecg").toFile(), "1700000000").apply { writeBytes(ByteArray(400) { it.toByte() }) }
        assertEquals(UploadRecordingResult.unknownError, await { done -> api.uploadRecording(LocalServer.address + "/recordings/none", file.path, done) })
        // The file named here was never written, so the upload has nothing to read.
        assertEquals(UploadRecordingResult.unknownError, upload(File(file.parent, "1700000600")))
        // Binds a free port and closes it at once, leaving a port with most likely no listener.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(UploadRecordingResult.unknownError, await { done -> api.uploadRecording("http://localhost:$closedPort/recordings/r1", file.path, done) })
    }

    @Test
    fun refusedCallsReportTheirErrors() {
        signIn("t2", known = false)
        val create = await<String?> { done -> api.createRecording(1) { e, _, _ -> done(e) } }
        assertEquals("Known error happened.", create)
        val sequences = await<String?> { done -> api.getSequentialRecordings { e, _ -> done(e) } }
        assertEquals("Response.data is null!", sequences)
    }
}
