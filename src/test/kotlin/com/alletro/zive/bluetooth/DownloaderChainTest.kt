/*
 * Checks that pausing the ECG file downloader stops a transfer after its first chunk and that
 * resuming finishes it. The monitor holds three recordings named by a dotted number, by text that
 * is no number, and by a plain number. The test connects without the device list and pauses the
 * downloader. It checks that the first file holds 20 bytes while all three recordings stay on the
 * monitor. It then resumes, waits until only one recording is left, compares both downloads byte
 * for byte, and waits for the downloader to rest.
 */
package com.alletro.zive.bluetooth

import com.alletro.zive.bluetooth.ZiveBluetoothECGFileDownloader.State
import com.alletro.zive.datastorage.LocalStorageManager
import java.io.File
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class DownloaderChainTest {
    @Test
    fun thePausedChainStopsTheTransferDatesActivityByTheNameAndRestsOnTheRecordingFile() {
        val monitor = EcgMonitor().apply {
            files.clear()
            files.addAll(listOf("1700.000.000" to recording(100), "not a time" to recording(10), "1800000000" to recording(5)))
        }.inRange()
        // toList() copies the first two entries now, before the downloads remove them from files,
        // so the expected names and bytes survive the transfer.
        val finished = monitor.files.take(2).toList()
        val screen = Screen().start().signIn(toDeviceList = false)
        screen.connect(monitor.address)
        val storage = LocalStorageManager.getInstance()
        val downloader = ZiveBluetoothManager.getInstance().ecgFileDownloader
        // The first recording's local file is polled by its length to see when the transfer has
        // begun.
        val first = File(storage.getFullPathForECGDatFile(monitor.address, finished[0].first)!!)

        // a pause is seen at the first chunk: the transfer stops and the file stays on the monitor
        downloader.pause(false)
        downloader.pause(true)
        screen.waitFor("the first chunk") { first.length() > 0 }.settle(1000)
        assertEquals(20L, first.length())
        assertEquals(3, monitor.files.size)

        downloader.pause(false)
        screen.waitFor("both downloads", 20000) { monitor.files.size == 1 }
        finished.forEach { (name, bytes) -> assertArrayEquals(bytes, File(storage.getFullPathForECGDatFile(monitor.address, name)!!).readBytes()) }
        // the dots are dropped and the rest read as seconds; a name that is no number leaves the date
        assertEquals(Instant.ofEpochSecond(1700000000), storage.localUserInfoStorage!!.getLastActivityDate()!!.toInstant())
        screen.waitFor("the rest") { downloader.status.state == State.resting && downloader.status.fileCountOnDevice == 1 }
        assertEquals(1, monitor.files.size)
    }
}
