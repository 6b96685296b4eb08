/*
 * Manages one Bluetooth ECG device through the shared ZiveBluetoothDriver: it scans for a device
 * by address, connects, checks or writes the app and user ids stored on it, deletes stored files
 * and reconnects after a drop. Device operations report through callbacks rather than return
 * values, so each step starts inside the callback of the step before it. Building the manager
 * registers a disconnect handler, so a disconnect starts a rescan for the same address on its own.
 * The public state is read from the driver's connection flag, while the private state setter only
 * notifies onStateChanged. Pairing deletes the files on the device first, then writes the app id
 * and after that the user id.
 */
package com.alletro.zive.bluetooth

import android.app.Activity
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.datastorage.LocalStorageManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ZiveBluetoothManager {
    enum class State {
        idle,
        restoringConnection,
        connectedAndAuthenticated;
    }
    /**
     * Worked out again on each read: connected gives connectedAndAuthenticated and anything else
     * gives idle, so this getter never returns restoringConnection; that value reaches only
     * onStateChanged.
     */
    val state: State
        get() {
            return if (ZiveBluetoothDriver.getInstance().isConnected()) {
                State.connectedAndAuthenticated
            } else {
                State.idle
            }
        }

    enum class DeleteAllOnDeviceStoredECGFilesResult {
        successful,
        noFilesFound,
        failedWithUnknownError
    }
    enum class PairingResult {
        successful, failed
    }
    enum class ConnectionResult {
        successful,
        timeout,
        failedWithUnknownError,
        pairedWithDifferentAppId,
        pairedWithDifferentUserId,
        pairedWithDifferentAppAndUserId,
        vendorUuidUnavailable,
        userSessionUserIdUnavailable,
        ecgModeError,
        failedSettingInitialAppAndUserId
    }
    // Assigning only notifies the listener; the reported state comes from the driver.
    private var _state = State.idle
        set(value) {
            onStateChanged?.invoke(value)
        }
    var onStateChanged: ((_: State) -> Unit)? = null
    /**
     * Reads the status of whichever downloader is assigned at the time of the read, because
     * ecgFileDownloader is a var and can be replaced.
     */
    val ecgFileDownloaderStatus get() = ecgFileDownloader.status

    var ecgFileDownloader = ZiveBluetoothECGFileDownloader()

    companion object {
        // Created eagerly with the companion, so its init block registers the disconnect handler
        // on the driver before the first use.
        @JvmField val instance = ZiveBluetoothManager()
        fun getInstance() = instance
    }
    init {
        _initializeDriverListeners()
    }
    private fun _initializeDriverListeners() {
        ZiveBluetoothDriver.getInstance().onDisconnected { device ->
            println("ZiveBluetoothDriver.instance.onDisconnected")
            // Reconnects to the dropped device's address without any caller asking for it.
            this._restoreConnectionTo(deviceId = device.address)
        }
    }
    /**
     * The first scanned device whose address equals deviceId stops the scan and starts the
     * connection, and other devices are ignored, so callback does not run until a matching device
     * shows up.
     */
    fun connect(deviceId: String, activity: Activity, callback: (ConnectionResult) -> Unit) {
        ZiveBluetoothDriver.getInstance().scan(activity = activity) { discoveredDevice ->
            if (deviceId == discoveredDevice.address) {
                ZiveBluetoothDriver.getInstance().stopScanning()
                ZiveBluetoothDriver.getInstance().connect(bluetoothDevice = discoveredDevice, applicationContext = activity.baseContext)
                ZiveBluetoothDriver.getInstance().setOnConnectedListener {
                    // The local app id has its hyphens removed so that it can be compared with,
                    // and written as, the id stored on the device; the app id is fetched from the
                    // device before the user id.
                    val appId = LocalStorageManager.getInstance().getUniqueAppId().replace("-", "")
                    val userId = CredentialsStorageManager.getInstance().getUsernameAs128bitHash()
                    ZiveBluetoothDriver.getInstance().requestPairedAppId {
                        deviceAppId ->
                        ZiveBluetoothDriver.getInstance().requestPairedUserId {
                            deviceUserId ->
                            if (deviceAppId.isEmpty()) {
                                ZiveBluetoothDriver.getInstance().setPairedAppId(appId = appId) {
                                    isSuccess ->
                                    // A null user hash fails the connection even though the app id
                                    // has already been written to the device, and so does a device
                                    // that refuses either id.
                                    if (isSuccess && (userId != null)) {
                                        ZiveBluetoothDriver.getInstance().setPairedUserId(userId = userId) {
                                            success ->
                                            callback(if (success) ConnectionResult.successful else ConnectionResult.failedWithUnknownError)
                                        }
                                    } else {
                                        callback(ConnectionResult.failedWithUnknownError)
                                    }
                                }
                            } else if (appId == deviceAppId && userId == deviceUserId) {
                                callback(ConnectionResult.successful)
                            } else if (appId != deviceAppId && userId != deviceUserId) {
                                callback(ConnectionResult.pairedWithDifferentAppAndUserId)
                            } else if (appId != deviceAppId) {
                                callback(ConnectionResult.pairedWithDifferentAppId)
                            } else {
                                callback(ConnectionResult.pairedWithDifferentUserId)
                            }
                        }
                    }
                }
            }
        }
    }

    fun cancelConnection() {
        ZiveBluetoothDriver.getInstance().stopScanning()
        ZiveBluetoothDriver.getInstance().cancelConnectionRequest()
    }

    fun pairConnectedDeviceWithCurrentUserAndApp(callback: (PairingResult) -> Unit) {
        // Both successful and noFilesFound let pairing go on; only failedWithUnknownError stops
        // it.
        instance.deleteAllOnDeviceStoredECGFiles { result ->
            if (result != DeleteAllOnDeviceStoredECGFilesResult.failedWithUnknownError) {
                val appId = LocalStorageManager.getInstance().getUniqueAppId().replace("-", "")
                val userId = CredentialsStorageManager.getInstance().getUsernameAs128bitHash()
                ZiveBluetoothDriver.getInstance().setPairedAppId(appId = appId) {
                    isSuccess ->
                    if (isSuccess && (userId != null)) {
                        ZiveBluetoothDriver.getInstance().setPairedUserId(userId = userId) {
                            success ->
                            if (success) {
                                callback(PairingResult.successful)
                            } else {
                                callback(PairingResult.failed)
                            }
                        }
                    } else {
                        callback(PairingResult.failed)
                    }
                }
            } else {
                callback(PairingResult.failed)
            }
        }
    }

    fun disconnect() {
        ZiveBluetoothDriver.getInstance().disconnect()
    }

    fun deleteAllOnDeviceStoredECGFiles(listener: (DeleteAllOnDeviceStoredECGFilesResult) -> Unit) {
        println("deleteAllOnDeviceStoredECGFiles")
        ZiveBluetoothDriver.getInstance().getOnDeviceStoredFileCount { fileCountOnDevice ->
            println(fileCountOnDevice)
            // Example with a count of 3: one delete leaves 2 and another leaves 1, then the loop
            // stops and reports successful. A count of exactly 1 is reported as noFilesFound, and
            // nothing is deleted.
            if (fileCountOnDevice > 1) {
                // The loop runs in a GlobalScope coroutine so that each suspended delete can wait
                // for the driver's reply, which means listener is called from that coroutine and
                // not from the driver's callback.
                GlobalScope.launch {
                    var fileCountOnDevice = fileCountOnDevice
                    while (fileCountOnDevice > 1) {
                        fileCountOnDevice =
                            _deleteOnDeviceStoredSelectedFileAndGetFileCount()
                        println(fileCountOnDevice)
                    }
                    listener(DeleteAllOnDeviceStoredECGFilesResult.successful)
                }
            } else {
                listener(DeleteAllOnDeviceStoredECGFilesResult.noFilesFound)
            }
        }
    }

    /**
     * Turns the driver's callback-based delete and count query into one suspending call that
     * resumes with the new count; resuming a suspendCoroutine continuation twice throws, so the
     * count callback must fire only once per call.
     */
    internal suspend fun _deleteOnDeviceStoredSelectedFileAndGetFileCount(): Int {
        return suspendCoroutine { cont ->
            ZiveBluetoothDriver.getInstance().deleteOnDeviceStoredSelectedFile {
                // Blocks the driver's callback thread for one second before asking for the count
                // again.
                Thread.sleep(1000)
                ZiveBluetoothDriver.getInstance().getOnDeviceStoredFileCount { fileCountOnDevice ->
                    cont.resume(fileCountOnDevice)
                }
            }
        }
    }

    private fun _restoreConnectionTo(deviceId: String) {
        // This assignment only notifies onStateChanged; state keeps reporting from the driver.
        this._state = State.restoringConnection
        println("last connected device: $deviceId")
        ZiveBluetoothDriver.getInstance().scan { discoveredDevice ->
            println(discoveredDevice)
            if (deviceId == discoveredDevice.address) {
                ZiveBluetoothDriver.getInstance().stopScanning()
                ZiveBluetoothDriver.getInstance().connect(discoveredDevice)
                // On reconnect the paired app and user ids are not checked again, so
                // onStateChanged gets connectedAndAuthenticated as soon as the driver reports the
                // connection.
                ZiveBluetoothDriver.getInstance().setOnConnectedListener {
                    this._state = State.connectedAndAuthenticated
                }
            }
        }
    }
}
