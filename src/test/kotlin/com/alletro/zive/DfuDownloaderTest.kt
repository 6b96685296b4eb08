/*
 * Checks how DfuDownloader reads the firmware listing. verifyFirmwareInServer answers with the two
 * names only when the listing holds exactly one 1ch and one 3ch zip sharing one prefix, 3ch first.
 * downloadFirmwareToFile returns an error text when the file is missing.
 */
package com.alletro.zive

import com.alletro.zive.bluetooth.dfu.DfuDownloader
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend
import standin.LocalServer

@RunWith(RobolectricTestRunner::class)
class DfuDownloaderTest {
    /**
     * Replaces the server's firmware with the given names, one byte each, runs the check, and
     * waits up to 10 seconds for its callback; the !! fails the test if no answer comes.
     */
    private fun listed(vararg names: String, folder: String = BuildConfig.FIRMWARE_SERVER_URL): List<String> {
        Backend.firmware.clear()
        names.forEach { Backend.firmware[it] = ByteArray(1) }
        val result = ArrayBlockingQueue<List<String>>(1)
        DfuDownloader(folder).verifyFirmwareInServer { result.put(it) }
        return result.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun theListingMustHoldOnePairOfOnePrefixOnAPage() {
        Backend.install()
        // The text file is ignored. Mixed prefixes, a third zip, two 1ch files, a single file, a
        // missing folder and an empty folder address all give an empty list.
        assertEquals(listOf("fw-2-3ch.zip", "fw-2-1ch.zip"), listed("fw-2-3ch.zip", "notes.txt", "fw-2-1ch.zip"))
        assertEquals(emptyList<String>(), listed("fw-2-1ch.zip", "fw-3-3ch.zip"))
        assertEquals(emptyList<String>(), listed("fw-2-1ch.zip", "fw-2-3ch.zip", "fw-3-3ch.zip"))
        assertEquals(emptyList<String>(), listed("fw-2-1ch.zip", "fw-3-1ch.zip"))
        assertEquals(emptyList<String>(), listed("fw-2-1ch.zip"))
        assertEquals(emptyList<String>(), listed("fw-2-1ch.zip", "fw-2-3ch.zip", folder = LocalServer.address + "/none/"))
        assertEquals(emptyList<String>(), listed("fw-2-1ch.zip", "fw-2-3ch.zip", folder = ""))
        val file = File.createTempFile("fw-", ".zip")
        // Downloading a name absent from the server returns a non-null message that mentions
        // FileNotFound.
        assertTrue(DfuDownloader(BuildConfig.FIRMWARE_SERVER_URL).downloadFirmwareToFile(file, BuildConfig.FIRMWARE_SERVER_URL + "fw-9-1ch.zip")!!.contains("FileNotFound"))
    }
}
