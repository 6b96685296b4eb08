package com.alletro.zive.bluetooth

import com.alletro.zive.datastorage.LocalStorageManager
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class FileDownloadTest {
    @Test
    fun theDashboardDownloadsTheFinishedFilesAndDeletesThemOnTheMonitor() {
        val monitor = EcgMonitor().inRange()
        val finished = monitor.files.take(2).toList()
        Screen().start().pair(monitor.address).waitFor("the downloads", 20000) { monitor.files.size == 1 }
        val storage = LocalStorageManager.getInstance()
        val metadata = JSONObject(File(File(storage.getFullPathForECGDatFile(monitor.address, "x")!!).parent, "metadata.json").readText())
        for ((name, bytes) in finished) {
            assertArrayEquals(bytes, File(storage.getFullPathForECGDatFile(monitor.address, name)!!).readBytes())
            assertEquals(bytes.size, metadata.getJSONObject(name).getInt("size"))
            assertEquals(1, metadata.getJSONObject(name).getInt("ecg_mode"))
        }
        assertEquals(Instant.ofEpochSecond(finished[1].first.toLong()), storage.localUserInfoStorage!!.getLastActivityDate()!!.toInstant())
    }
}
