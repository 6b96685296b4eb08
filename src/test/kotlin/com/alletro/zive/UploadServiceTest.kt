/*
 * Tests ECGFileUploadService against Backend by storing files through LocalStorageManager,
 * starting the service and collecting its local status broadcasts. store() writes a file and lists
 * it for a device. Of the two first files, only 1700000060 is uploaded and logged, yet both leave
 * the list and the disk. A listed entry with no file is then dropped without an upload. After
 * onDestroy, a new file stays listed.
 */
package com.alletro.zive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alletro.zive.datastorage.LocalStorageManager
import com.alletro.zive.services.ECGFileUploadService
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {
    private val storage = LocalStorageManager.getInstance()

    /**
     * With bytes, opens an output stream sized to them and writes them; with null, only the list
     * entry is added, modelling a listed file missing on disk.
     */
    private fun store(device: String, name: String, bytes: ByteArray?) {
        bytes?.let { storage.getOutputStreamForECGDataFile(device, name, it.size.toUInt(), 1u)!!.use { out -> out.write(it) } }
        // A null file is listed with a nominal size of 10.
        storage.addECGDataFileToFileList(device, name, (bytes?.size ?: 10).toUInt(), 1u)
    }

    @Test
    fun storedFilesBecomeRecordingsAndLeaveTheDevice() {
        val screen = signedIn("cy@example.com")
        storage.localUserInfoStorage!!.setPairedDeviceId("D1")
        // Backend already holds a recording named like the first stored file.
        Backend.recordings.add(Backend.Recording("r0", "cy@example.com", 1).apply { fileName = "1700000000"; bytes = ByteArray(4) })
        val bytes = ByteArray(800) { (it * 7).toByte() }
        store("D1", "1700000000", ByteArray(40))
        store("D1", "1700000060", bytes)
        val states = arrayListOf<String>()
        LocalBroadcastManager.getInstance(screen.top).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The state of each status broadcast is recorded in arrival order for the sequence
                // check at the end.
                states.add(intent.getParcelableExtra<ECGFileUploadService.Status>("status")!!.state)
            }
        }, IntentFilter("ECGFileUploadServiceStatusUpdate"))

        screen.top.startService(Intent(screen.top, ECGFileUploadService::class.java))
        // Waits for both an empty list and an idle broadcast, so the final state is recorded
        // before the sequence is compared.
        screen.waitFor("the uploads") { storage.getStoredECGDatFileList("D1").isEmpty() && "idle" in states }
        assertArrayEquals(bytes, Backend.recordings.single { it.fileName == "1700000060" }.bytes)
        assertEquals(listOf("1700000060"), storage.ecgDataUploadHistoryLog!!.entries.map { it["filename"] })
        assertFalse(File(storage.getFullPathForECGDatFile("D1", "1700000060")!!).exists())
        assertFalse(File(storage.getFullPathForECGDatFile("D1", "1700000000")!!).exists())
        // Consecutive repeats are collapsed, so the check does not depend on how often a state is
        // rebroadcast: one failed pass, then one successful one, then idle.
        assertEquals(listOf("creatingRecord", "uploadingFile", "fileUploadError", "creatingRecord", "uploadingFile", "fileUploadSuccess", "idle"),
            states.filterIndexed { i, state -> i == 0 || states[i - 1] != state })

        // an entry whose file is gone is dropped without an upload
        store("D1", "1700000120", null)
        screen.waitFor("the entry to go") { storage.getStoredECGDatFileList("D1").isEmpty() }
        assertTrue(Backend.recordings.none { it.fileName == "1700000120" })

        // once the service is destroyed, its loop uploads no more
        screen.services.values.single().onDestroy()
        screen.settle(1500)
        store("D1", "1700000180", ByteArray(40))
        screen.settle(3000)
        // The new entry is still listed after both settles, so the destroyed service's loop has
        // stopped picking up files.
        assertEquals(1, storage.getStoredECGDatFileList("D1").size)
    }

}
