// Stand-in for the firmware update as the ECG monitor takes it. The Nordic DFU library's protocol
// (its DfuBaseService talking to the device's bootloader) cannot run on this host, so this plays the
// app's DfuService for the device stand-in: it checks the DFU package the app hands over, then goes
// through the library's steps, sending the library's own progress broadcasts, while the monitor
// drops the connection and refuses new ones until it has restarted with the new firmware.
package standin

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.bluetooth.dfu.DfuService
import java.io.File
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import no.nordicsemi.android.dfu.DfuBaseService
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

class DfuTarget(private val monitor: EcgMonitor) {
    /** The packages flashed, as handed over. */
    val flashed = arrayListOf<ByteArray>()
    /** The update is aborted once the monitor is in its bootloader, which then restarts the old firmware. */
    var aborts = false

    /** The host starts this instead of DfuService when the app starts that. */
    fun playOn(screen: Screen): DfuTarget {
        screen.servicePlayers[DfuService::class.java.name] = { intent -> thread(isDaemon = true) { flash(intent) } }
        return this
    }

    private fun broadcast(address: String, action: String, data: Int, vararg extras: Pair<String, Int>) {
        val intent = Intent(action).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address).putExtra(DfuBaseService.EXTRA_DATA, data)
            .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1).putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent)
        Thread.sleep(150)
    }

    private fun flash(intent: Intent) {
        val address = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)!!
        fun progress(value: Int) = broadcast(address, DfuBaseService.BROADCAST_PROGRESS, value)
        val file = File(intent.getStringExtra(DfuBaseService.EXTRA_FILE_PATH) ?: "")
        progress(DfuBaseService.PROGRESS_CONNECTING)
        val image = try {
            ZipFile(file).use { zip ->
                val application = JSONObject(zip.getInputStream(zip.getEntry("manifest.json")).reader().readText())
                    .getJSONObject("manifest").getJSONObject("application")
                listOf("dat_file", "bin_file").map { zip.getInputStream(zip.getEntry(application.getString(it))).readBytes() }
            }
        } catch (e: Exception) {
            null
        }
        if (address != monitor.address || image == null)
            return broadcast(address, DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_FILE_INVALID,
                DfuBaseService.EXTRA_ERROR_TYPE to DfuBaseService.ERROR_TYPE_OTHER)
        progress(DfuBaseService.PROGRESS_STARTING)
        progress(DfuBaseService.PROGRESS_ENABLING_DFU_MODE)
        monitor.acceptsConnections = false
        monitor.drop() // restarts into its bootloader
        // which is reached once the phone's link to the device is down (the app's callbacks may lag)
        val end = System.currentTimeMillis() + 60000
        while (ZiveBluetoothDriver.getInstance().isConnected() && System.currentTimeMillis() < end) Thread.sleep(50)
        progress(DfuBaseService.PROGRESS_CONNECTING)
        if (aborts) {
            progress(DfuBaseService.PROGRESS_ABORTED)
            monitor.acceptsConnections = true
            return
        }
        for (percent in 0..100 step 20) progress(percent)
        progress(DfuBaseService.PROGRESS_VALIDATING)
        flashed.add(file.readBytes())
        progress(DfuBaseService.PROGRESS_DISCONNECTING)
        progress(DfuBaseService.PROGRESS_COMPLETED)
        Thread.sleep(500)
        monitor.acceptsConnections = true // restarted with the new firmware
    }
}
