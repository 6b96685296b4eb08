/*
 * Checks the upload of ECG readings. A connected session started with upload required sends the
 * monitor's values to the server under the monitor's address. ServerStorageManager sends the
 * values left at a session's close without mixing them into the next session. The last step checks
 * that a post to an empty URL reports false.
 */
package com.alletro.zive

import android.content.Intent
import com.alletro.zive.bluetooth.ZiveBluetoothManager
import com.alletro.zive.datastorage.serverstorage.ServerECGValueEntry
import com.alletro.zive.datastorage.serverstorage.ServerStorageManager
import com.example.zive.network.HttpHelper
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend
import standin.EcgMonitor

@RunWith(RobolectricTestRunner::class)
class ReadingsUploadTest {
    @Test
    fun aSessionWithUploadSendsTheDevicesReadingsToTheServer() {
        val monitor = EcgMonitor().inRange()
        val screen = signedIn("jo@example.com")
        var connected: ZiveBluetoothManager.ConnectionResult? = null
        ZiveBluetoothManager.getInstance().connect(monitor.address, screen.top) { connected = it }
        screen.waitFor("the connection") { connected == ZiveBluetoothManager.ConnectionResult.successful }
        screen.top.startActivity(Intent(screen.top, ConnectedDeviceActivity::class.java).putExtra("isDataUploadRequired", true))
        // Waits for at least 256 readings, which are stored under the monitor's address.
        screen.waitFor("readings on the server", 20000) { (Backend.readings[monitor.address]?.size ?: 0) >= 256 }
        val readings = Backend.readings[monitor.address]!!
        assertEquals(1, Backend.readingChannels[monitor.address])
        // Every reading must be on channel 0, within -0.1 to 1.1, with a positive time, and at
        // least one above 0.5 rules out a flat signal.
        assertTrue(readings.all { it.getInt("s") == 0 && it.getDouble("v") in -0.1..1.1 && it.getLong("t") > 0 })
        assertTrue(readings.any { it.getDouble("v") > 0.5 })
    }

    @Test
    fun readingsLeftAtTheCloseOfASessionAreSentAndAnEarlierAnswerLeavesTheNextSessionsAlone() {
        val screen = signedIn("jo@example.com")
        val storage = ServerStorageManager.getInstance()
        // Session A gets 256 values and is closed while they are still being sent; session B gets
        // 10. The test waits for A's 256 and then 500 ms more, so A's answer arrives while B is
        // open. Closing B must then send exactly its 10 values.
        storage.startSession("A", 1u)
        repeat(256) { storage.appendValueToCurrentSession(ServerECGValueEntry(0.5, it.toLong(), 0)) }
        storage.closeSession() // while the 256 are on their way
        storage.startSession("B", 1u)
        repeat(10) { storage.appendValueToCurrentSession(ServerECGValueEntry(0.25, it.toLong(), 0)) }
        screen.waitFor("the first upload") { Backend.readings["A"]?.size == 256 }.settle(500)
        storage.closeSession()
        screen.waitFor("the rest of the second session") { Backend.readings["B"]?.size == 10 }

        val posted = ArrayBlockingQueue<Boolean>(1)
        // A post to an empty URL must call back with false within 10 seconds.
        HttpHelper.sendPostRequest("", "{}") { posted.put(it) }
        assertEquals(false, posted.poll(10, TimeUnit.SECONDS))
    }
}
