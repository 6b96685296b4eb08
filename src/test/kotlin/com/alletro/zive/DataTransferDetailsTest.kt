/*
 * Drives the data-transfer details screen against an EcgMonitor in range. The first test follows
 * files from download to local storage to upload, then checks the file list and the history log.
 * The second disconnects, toggles the downloader's pause, and checks that the status changes and
 * the stored file stays listed.
 */
package com.alletro.zive

import android.content.Intent
import com.alletro.zive.bluetooth.ZiveBluetoothManager
import com.alletro.zive.datastorage.LocalStorageManager
import com.alletro.zive.services.ECGFileUploadService
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EcgMonitor
import standin.LocalServer

@RunWith(RobolectricTestRunner::class)
class DataTransferDetailsTest {
    @Test
    fun detailsShowTheDownloadTheLocalFilesAndTheUploads() {
        // The monitor's first two files are dropped before it comes in range; the next two are the
        // ones expected in the local file list and the history log.
        val monitor = EcgMonitor().apply { files.subList(0, 2).clear() }.inRange()
        val (first, second) = monitor.files.take(2)
        // The user starts unknown to the server, so the uploads can only complete after the access
        // token is registered further down.
        val screen = signedIn("hu@example.com", knownToServer = false)
        LocalStorageManager.getInstance().localUserInfoStorage!!.setPairedDeviceId(monitor.address)
        // The upload service is started by hand here, not through the login path.
        screen.top.startService(Intent(screen.top, ECGFileUploadService::class.java))
        screen.dashboardConnected().tap("Data transfer details")
        screen.waitFor("two downloaded files", 30000) { screen.shows("Files stored locally: 2") && screen.shows("File count on device: 1") }
        assertTrue(screen.shows("Status: resting"))
        screen.tap("View files").waitFor("the file list") { screen.shows(first.first) && screen.shows(second.first) }
        screen.tap("Back")

        // Registering this token with the local server lets the waiting uploads go through. The
        // status then returns to idle, and the history log lists both files.
        LocalServer.accessTokens["token-hu@example.com"] = "hu@example.com"
        screen.waitFor("the uploads", 20000) { screen.shows("Total uploaded file count: 2") && screen.shows("Status: idle") }
        screen.tap("History log").waitFor("the history") { screen.shows(first.first) && screen.shows(second.first) }
    }
}

@RunWith(RobolectricTestRunner::class)
class DataTransferOfflineTest {
    @Test
    fun withTheMonitorLetGoTheDetailsTakeAStatusChangeAndListTheStoredFiles() {
        // Three files are dropped here, and the first remaining one is the file expected to be
        // downloaded and stored.
        val monitor = EcgMonitor().apply { files.subList(0, 3).clear() }.inRange()
        val stored = monitor.files.first().first
        val screen = signedIn("ko@example.com", knownToServer = false)
        LocalStorageManager.getInstance().localUserInfoStorage!!.setPairedDeviceId(monitor.address)
        screen.dashboardConnected().tap("Data transfer details")
        screen.waitFor("the downloaded file", 20000) { screen.shows("Files stored locally: 1") }
        // Even after the disconnect, pausing and then resuming the downloader must produce a
        // status change that the open details screen shows.
        ZiveBluetoothManager.getInstance().disconnect()

        val downloader = ZiveBluetoothManager.getInstance().ecgFileDownloader
        downloader.pause(true)
        downloader.pause(false)
        screen.waitFor("the new status") { screen.shows("Status: resettingFile") }
        screen.tap("View files").waitFor("the stored file") { screen.shows(stored) }
    }
}
