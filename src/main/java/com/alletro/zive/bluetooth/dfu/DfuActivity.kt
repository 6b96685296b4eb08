/*
 * Downloads a firmware archive from a server and flashes it onto the currently connected device
 * through the Nordic DFU service. onCreate takes the device from the driver and starts
 * _performUpdate. That step checks the server listing, asks the driver for the ECG mode, picks the
 * matching archive and downloads it to a cache file. Its callback then hands the file to
 * _initiateFirmwareUpdate, which marks the driver as updating, pauses the ECG file downloader,
 * registers mDfuProgressListener and starts DfuService. The listener shows progress and, on
 * completion, abort or error, resets the status and reconnects, finishing the activity once
 * connected. Download failures instead show an alert whose OK button closes the activity.
 */
package com.alletro.zive.bluetooth.dfu

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import com.alletro.zive.BuildConfig
import com.alletro.zive.R
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.bluetooth.ZiveBluetoothManager
import java.io.File
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

class DfuActivity : Activity() {

    /**
     * Set once in onCreate. The listener callbacks reuse it to reconnect after DFU ends, so they
     * rely on it being non-null.
     */
    private var _bluetoothDevice:BluetoothDevice? = null
    /**
     * Server filenames are appended to this with no separator, so base plus filename must form the
     * full file URL.
     */
    internal val _kServerDownloadAddress = BuildConfig.FIRMWARE_SERVER_URL
    /**
     * Only the last path segment is used, as the createTempFile prefix. The stored file gets a
     * generated name, e.g. "tmp_fw_archive.zip" followed by digits and ".tmp".
     */
    internal val _kTempFilename = "tmp_fw_archive.zip"



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dfu_firmware_update_activity)

        // The !! throws if the driver reports no connected device, so this activity may only be
        // opened while a device is connected.
        _bluetoothDevice = ZiveBluetoothDriver.getInstance().getConnectedBluetoothDevice()!!

        _performUpdate()
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in _initiateFirmwareUpdate, so DFU callbacks stop reaching
        // this activity after it is destroyed.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener)
    }


    /**
     * _initiateFirmwareDownload -- If successful, the callback passes back a File object
     *                              which will be used as the target of the DFU.
     * If not successful, this method shall provide the user with appropriate error feedback.
     *
     */
    private fun _performUpdate() {
        _setTitleText("Downloading...")
        // Installation starts only inside the download callback, so flashing cannot begin before
        // the archive is on disk. The text setters post to the UI thread, so they work from
        // whatever thread this callback runs on.
        _initiateFirmwareDownload { downloadedFirmwareFile: File? ->
            val safeDownloadedFirmwareFile = downloadedFirmwareFile ?:
                return@_initiateFirmwareDownload

            _setTitleText("Installing...")
            _initiateFirmwareUpdate(safeDownloadedFirmwareFile)
        }
    }


    /**
     * This method performs several internet requests to firmware host to download/verify its contents.
     * If successful, will execute the callback with the resulting temp file.
     * If not successful, this method shall provide the user with appropriate error feedback.
     * callback's file parameter points to the file with downloaded firmware
     */
    private fun _initiateFirmwareDownload(callback: (File?) -> Unit) {
        val dfuDownloader = DfuDownloader(_kServerDownloadAddress)

        _setStatusText("Verifying directory contents...")
        // An empty listing means the server contents could not be identified. The alert's result
        // is returned from the lambda, ending the flow there.
        dfuDownloader.verifyFirmwareInServer { firmwareFilenames: ArrayList<String> ->
            if (firmwareFilenames.size == 0)
                return@verifyFirmwareInServer _showAlertAndCloseActivity(
                    title = "Firmware update not successful",
                    message = "Unable to correctly identify firmware binary files in server. Filenames or structure may be incorrect."
                )

            // The ECG mode selects the archive variant. Modes 0 and 1 select names containing
            // "-1ch.zip" and mode 3 selects "-3ch.zip". This matches the channel layouts the live
            // ECG decoder handles for the same modes.
            ZiveBluetoothDriver.getInstance().requestECGModeValue {
                var filenameWildcard = String()

                when(it.toInt()) {
                    0,1 -> filenameWildcard = "-1ch.zip"
                    3 -> filenameWildcard = "-3ch.zip"
                    else -> _showAlertAndCloseActivity(
                        title = "Firmware update not successful",
                        message = "Unable to select firmware binary for update, because the ecg mode value is not supported ($it)."
                    )
                }

                // Still empty only when the mode was unsupported, in which case the alert above is
                // already showing.
                if (filenameWildcard.isEmpty())
                    return@requestECGModeValue

                // The first name containing the wildcard wins, whether or not its download
                // succeeds. For example, with mode 1 and ["a-3ch.zip", "b-1ch.zip"], the first
                // entry is skipped and "b-1ch.zip" is downloaded.
                for (filename in firmwareFilenames) {
                    if (!filename.contains(filenameWildcard))
                        continue

                    // A null result only means no last path segment could be parsed; exceptions
                    // thrown by createTempFile propagate from this lambda.
                    val tempFile = _getTempFile(context = applicationContext, url = _kTempFilename) ?:
                        return@requestECGModeValue run {
                            _showAlertAndCloseActivity(
                                title = "Firmware update not successful",
                                message = "Unable to open a local temporary file in cache directory for firmware download destination."
                            )
                        }

                    _setStatusText("Downloading firmware binary...")
                    // The downloader returns null on success or an error text otherwise. The
                    // result is returned directly, so the file is complete before the callback
                    // below receives it.
                    val errMsg = dfuDownloader.downloadFirmwareToFile(
                        file = tempFile,
                        fromAddress = "$_kServerDownloadAddress$filename"
                    )

                    // On success the callback gets the file and the lambda returns at once,
                    // skipping the alert.
                    if (errMsg == null)
                        return@requestECGModeValue callback(tempFile)

                    _showAlertAndCloseActivity(
                        title = "Firmware update not successful",
                        message = "DfuDownloader.downloadFirmwareToFile error -- $errMsg"
                    )
                    return@requestECGModeValue
                }

                return@requestECGModeValue
            }
        }
    }


    /**
     * This method performs the firmware update using the Nordic DFU library.
     * After the firmware update we need to reconnect to the device.
     *
     * @param downloadedFirmwareFile Should be the File object, to which the Firmware update was downloaded.
     */
    private fun _initiateFirmwareUpdate(downloadedFirmwareFile: File) {
        // Targets the device captured in onCreate by its address and name; setForeground(false) is
        // passed to the DFU service setup.
        val starter = DfuServiceInitiator(_bluetoothDevice!!.address)
            .setForeground(false)
            .setDeviceName(_bluetoothDevice!!.name)

        starter.setZip(downloadedFirmwareFile.path)

        // Marked in progress and the ECG file downloader paused before flashing; onDfuCompleted,
        // onDfuAborted and onError set the status back to unknown and reconnect.
        ZiveBluetoothDriver.getInstance().firmwareUpdateStatus = ZiveBluetoothDriver.FirmwareUpdateStatus.inProgress
        ZiveBluetoothManager.getInstance().ecgFileDownloader.pause(true)

        // Registered before the service starts so that events from its earliest steps reach this
        // listener.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener)
        starter.start(this, DfuService::class.java)
    }


    /**
     * Converts the url string to a file name in context.cacheDir and returns the File.
     * WARNING, will not overwrite any existing file in said directory.
     */
    internal fun _getTempFile(context: Context, url: String): File? {
        // For the relative string "tmp_fw_archive.zip", the last path segment is the whole string.
        val filename = Uri.parse(url)?.lastPathSegment
        // A null suffix makes createTempFile use ".tmp". Each call creates a new, uniquely named
        // file, and a prefix shorter than three characters would throw IllegalArgumentException.
        return File.createTempFile(filename ?: return null, null, context.cacheDir)
    }


    /**
     * Posted to the UI thread because download callbacks may call it from another thread. The
     * message is also logged, and pressing OK finishes the activity.
     */
    internal fun _showAlertAndCloseActivity(title: String, message: String) {
        runOnUiThread {
            Log.e("Zive", message)

            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setNeutralButton("OK") { _, _ -> this.finish() }

            val alert = builder.create()
            alert.show()
        }
    }


    /**
     * Receives events from DfuService for this activity through DfuServiceListenerHelper. Most
     * handlers only log and update the status line.
     */
    private val mDfuProgressListener: DfuProgressListener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) {
            Log.d("Zive", "onDeviceConnecting")
            _setStatusText("Device connecting...")
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            Log.d("Zive", "onDfuProcessStarting")
            _setStatusText("Process starting...")
        }

        override fun onEnablingDfuMode(deviceAddress: String) {
            Log.d("Zive", "onEnablingDfuMode")
            _setStatusText("Enabling DFU mode...")
        }

        override fun onFirmwareValidating(deviceAddress: String) {
            Log.d("Zive", "onFirmwareValidating")
            _setStatusText("Validating firmware...")
        }

        override fun onDeviceDisconnecting(deviceAddress: String?) {
            Log.d("Zive", "onDeviceDisconnecting")
            _setStatusText("Device disconnecting...")
        }

        override fun onDfuCompleted(deviceAddress: String) {
            Log.d("Zive", "onDfuCompleted")

            _setStatusText("Reconnecting...")
            // The updating status is cleared before reconnecting. The activity then finishes from
            // the connected listener, not here.
            ZiveBluetoothDriver.getInstance().firmwareUpdateStatus = ZiveBluetoothDriver.FirmwareUpdateStatus.unknown
            ZiveBluetoothDriver.getInstance().connect(bluetoothDevice = _bluetoothDevice!!, applicationContext = applicationContext)
            ZiveBluetoothDriver.getInstance().setOnConnectedListener { this@DfuActivity.finish() }
        }

        override fun onDfuAborted(deviceAddress: String) {
            Log.d("Zive", "onDfuAborted")
            _setStatusText("DFU aborted.")
            // As after a completed update: the device is reconnected, then the activity closes.
            ZiveBluetoothDriver.getInstance().firmwareUpdateStatus = ZiveBluetoothDriver.FirmwareUpdateStatus.unknown
            ZiveBluetoothDriver.getInstance().connect(bluetoothDevice = _bluetoothDevice!!, applicationContext = applicationContext)
            ZiveBluetoothDriver.getInstance().setOnConnectedListener { this@DfuActivity.finish() }
        }

        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            Log.d("Zive", "onProgressChanged")
            runOnUiThread {
                _setStatusText("Process in progress... $percent%")
                // DFU reports percent as 0 to 100, which is written straight into the progress
                // bar.
                findViewById<ProgressBar>(R.id.progressBar).progress = percent
            }
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            Log.d("Zive", "onError $error, $errorType")
            if (message != null) {
                Log.d("Zive", message)
                _setStatusText("Error: $message")
            }
            else
                _setStatusText("Error: $error, $errorType")

            // The no-argument Handler posts to the looper of the calling thread. The status reset
            // and reconnect run 2000 ms later, after the error text has been shown.
            val handler = Handler()
            handler.postDelayed({
                ZiveBluetoothDriver.getInstance().firmwareUpdateStatus = ZiveBluetoothDriver.FirmwareUpdateStatus.unknown
                ZiveBluetoothDriver.getInstance().connect(bluetoothDevice = _bluetoothDevice!!, applicationContext = applicationContext)
                ZiveBluetoothDriver.getInstance().setOnConnectedListener { this@DfuActivity.finish() }
            }, 2000)
        }
    }


    /**
     * Posts to the UI thread so it can be called from any thread.
     */
    private fun _setTitleText(text:String) {
        runOnUiThread {
            findViewById<TextView>(R.id.textView).text = text
        }
    }

    /**
     * Posts to the UI thread like _setTitleText; it is used from download callbacks and DFU events
     * alike.
     */
    internal fun _setStatusText(text:String) {
        runOnUiThread {
            findViewById<TextView>(R.id.textViewStatus).text = text
        }
    }

}
