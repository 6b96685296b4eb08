/*
 * Drives one Zive ECG device through Android's Bluetooth LE GATT API as a single shared object. It
 * scans for devices advertising ZIVE_SERVICE, connects, discovers services, and turns reads,
 * notifications and writes into calls on listener lambdas the app registers. Every read,
 * characteristic write and descriptor write goes through one FIFO queue that keeps a single
 * request in flight, and the GATT callbacks remove the head and send the next. Requests made
 * before discovery are kept as flags or pending handlers and replayed in onServicesDiscovered. A
 * disconnection runs _reset, which clears per-connection values, the queue and both polling
 * timers.
 */
package com.alletro.zive.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.IOException
import java.io.OutputStream
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Its state lives in plain mutable fields that the caller's thread, the GATT callback thread and
 * two Timer threads all touch; queue access and _reset are synchronized on this object, and the
 * other fields are read and written without a lock.
 */
class ZiveBluetoothDriver {
    /**
     * Device of the current or pending connection, set by connect and cleared by
     * cancelConnectionRequest and _reset. A STATE_CONNECTED event that arrives while it is null
     * makes the callback drop the link, and the status-133 reconnect runs only while it is set.
     */
    private var connectionBluetoothDevice: BluetoothDevice? = null
    /**
     * Client stored by the first STATE_CONNECTED callback; _processActionQueue sends nothing while
     * it is null. _reset leaves it in place, which is what lets disconnect() still call disconnect
     * on it after resetting.
     */
    private var connectedBLEGatt: BluetoothGatt? = null
    private var connectedBLEGattService: BluetoothGattService? = null
    /**
     * Characteristic handles filled in by onServicesDiscovered and compared by identity in
     * onCharacteristicRead and onCharacteristicWrite to tell which value arrived. A null handle
     * means discovery has not run yet or the device lacks that characteristic.
     */
    private var connectedBLEGattECGCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattECGModeCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattBatteryCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattTimestampCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattSerialNumberSetCharacteristic: BluetoothGattCharacteristic? = null

    private var connectedBLEGattStandardHeartRateService: BluetoothGattService? = null
    private var connectedBLEGattStandardHeartRateCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattStandardDeviceInformationService: BluetoothGattService? = null
    private var connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattStandardDeviceInformationModelNumberCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattStandardDeviceInformationModelSerialCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattPairedAppIdCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattPairedUserIdCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattEcgSignalQualityCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattECGFileCountCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattECGSelectedFileNameCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattECGSelectedFileTransferCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattECGSelectedFileSizeCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattDeviceIdCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Kept from the first connect call that passes a context, so later connect calls and the
     * status-133 reconnect can do without one.
     */
    private var savedApplicationContext: Context? = null
    /**
     * Kept from scan; the lazy bluetoothAdapter gets its BluetoothManager from this activity the
     * first time the adapter is read, and keeps that adapter afterwards.
     */
    private var savedApplicationActivity: Activity? = null
    /**
     * Mode byte read once after discovery. The live ECG decoder needs it, so ECG notifications are
     * ignored until this is set, and _reset clears it again.
     */
    private var connectedDeviceECGMode: UInt? = null

    /**
     * Set when ECG or heart-rate data is requested before its characteristic is known;
     * onServicesDiscovered consumes each flag once and enables the notification then.
     */
    private var queuedECGDataRequest = false
    private var queuedHeartRateDataRequest = false
    /**
     * FIFO of pending GATT requests. While actionQueueWaitingForResponse is true the head is the
     * request in flight, and each read, characteristic-write or descriptor-write callback removes
     * exactly that head before the next one goes out.
     */
    private var actionQueue = arrayListOf<BluetoothCharacteristicAction>()
    private var actionQueueWaitingForResponse = false
    private var isConnected = false
    private var batteryVoltageReadTimer: Timer? = null

    private var connectedBLEFileCount: Int? = null
    private var connectedBLESelectedFileName: String? = null
    private var connectedBLESelectedFileSize: UInt? = null
    private var connectedBLESelectedFileOutputStream: OutputStream? = null
    /**
     * Byte counters of a running download. They are held as Int but compared and divided as
     * unsigned values, so an expected size above Int.MAX_VALUE, stored with a wrapped sign, is
     * still handled.
     */
    private var connectedBLESelectedFileOutputStreamTotalBytesReceived = 0
    private var connectedBLESelectedFileOutputStreamTotalBytesExpected = 0
    /**
     * One-shot handlers for the on-device file commands: the matching read or write callback
     * invokes each one and then clears it.
     */
    private var onECGFileCountReceivedHandler: ((Int) -> Unit)? = null
    private var onECGSelectedFileNameReceivedHandler: ((String) -> Unit)? = null
    private var onECGSelectedFileSizeReceivedHandler: ((UInt) -> Unit)? = null
    private var onECGSelectedFileResetResultHandler: (() -> Unit)? = null
    private var onECGSelectedFileDeleteResultHandler: (() -> Unit)? = null
    private var onECGSelectedFileDownloadProgressHandler: ((Float) -> Unit)? = null

    /**
     * Listeners set by the request methods. Unless noted in the callback that serves them, they
     * stay set across many values until _reset or a new request replaces them.
     */
    private var onDisconnectedListener: ((BluetoothDevice) -> Unit)? = null
    private var onBatteryVoltageDataReceivedListener: ((Int) -> Unit)? = null
    private var onECGDataReceivedListener: ((UInt, Int, Long) -> Unit)? = null
    private var onECGModeValueReceivedListener: ((UInt) -> Unit)? = null
    private var onHeartRateDataReceivedListener: ((Pair<Int, SensorContactStatus>) -> Unit)? = null
    private var onEcgSignalQualityDataReceivedListener: ((EcgSignalQuality) -> Unit)? = null
    private var onStandardDeviceInformationManufacturerNameReceivedListener: ((String) -> Unit)? = null
    private var onStandardDeviceInformationModelNumberReceivedListener: ((String) -> Unit)? = null
    private var onStandardDeviceInformationModelSerialReceivedListener: ((String) -> Unit)? = null
    private var onStandardDeviceInformationHardwareRevisionReceivedListener: ((String) -> Unit)? = null
    private var onStandardDeviceInformationFirmwareRevisionReceivedListener: ((String) -> Unit)? = null
    private var onECGPairedAppIdReceivedListener: ((String) -> Unit)? = null
    private var onECGPairedUserIdReceivedListener: ((String) -> Unit)? = null
    /**
     * Receive true from a successful write callback and false from a failed one, and are cleared
     * after that single call.
     */
    private var onPairedAppIdWriteCompletedHandler: ((Boolean) -> Unit)? = null
    private var onPairedUserIdWriteCompletedHandler: ((Boolean) -> Unit)? = null

    private var onConnectedListener: (() -> Unit)? = null

    private var ecgSignalQualityReadTimer: Timer? = null

    // callback of the running scan, needed to stop it again
    private var scanCallback: ZiveBluetoothScanCallback? = null

    private var connectedBLEManufacturerName: String? = null
    private var connectedBLEModelNumber: String? = null
    private var connectedBLEModelSerial: String? = null
    private var connectedBLEHardwareRevision: String? = null
    private var connectedBLEFirmwareRevision: String? = null

    private var connectedBLEPairedAppId: String? = null
    private var connectedBLEPairedUserId: String? = null

    /**
     * While this is inProgress, a disconnection still closes the client and resets state but does
     * not call onDisconnectedListener.
     */
    var firmwareUpdateStatus: FirmwareUpdateStatus = FirmwareUpdateStatus.unknown

    /**
     * Last decoded heart-rate pair; it is updated only while a heart-rate listener is set and
     * cleared by _reset.
     */
    var lastReceivedHeartRateData: Pair<Int, SensorContactStatus>? = null
        private set

    /**
     * Reads always come from connectionBluetoothDevice, so the value is null after _reset or
     * cancelConnectionRequest; a value assigned to this property is never read back.
     */
    var connectedDeviceId: String? = null
        get() {
            return connectionBluetoothDevice?.address
        }

    fun getConnectedDeviceMacAddressString(): String {
        return connectionBluetoothDevice?.address ?: ""
    }

    fun getConnectedBluetoothDevice(): BluetoothDevice? {
        return connectionBluetoothDevice
    }

    companion object {
        /**
         * Single shared driver: every caller and the GATT callback act on this one object's
         * fields, and getInstance exposes the same object to Java callers.
         */
        @JvmField val instance: ZiveBluetoothDriver = ZiveBluetoothDriver()
        fun getInstance() = instance

        /**
         * Identifiers of the device's own service and characteristics; scan filters on
         * ZIVE_SERVICE and onServicesDiscovered looks each characteristic up inside that service.
         */
        val ZIVE_SERVICE = UUID.fromString("a0e10001-5f3c-4b8e-9c2d-7e6b1f0a2c31")
        val ZIVE_ECG_CHARACTERISTIC = UUID.fromString("a0e10002-5f3c-4b8e-9c2d-7e6b1f0a2c31")
        val ZIVE_ECG_MODE_CHARACTERISTIC = UUID.fromString("a0e10003-5f3c-4b8e-9c2d-7e6b1f0a2c31")
        val ZIVE_BATTERY_CHARACTERISTIC = UUID.fromString("a0e10004-5f3c-4b8e-9c2d-7e6b1f0a2c31")
        val ZIVE_TIMESTAMP_CHARACTERISTIC = UUID.fromString("a0e10005-5f3c-4b8e-9c2d-7e6b1f0a2c31")
        val ZIVE_SERIAL_NUMBER_SET_CHARACTERISTIC = UUID.fromString("a0e10006-5f3c-4b8e-9c2d-7e6b1f0a2c31")
        var ZIVE_ECG_FILE_COUNT_CHARACTERISTIC: UUID = UUID.fromString("a0e10007-5f3c-4b8e-9c2d-7e6b1f0a2c31")
        var ZIVE_ECG_FILE_NAME_CHARACTERISTIC: UUID = UUID.fromString("a0e10008-5f3c-4b8e-9c2d-7e6b1f0a2c31")
        var ZIVE_ECG_FILE_TRANSFER_CHARACTERISTIC: UUID = UUID.fromString("a0e10009-5f3c-4b8e-9c2d-7e6b1f0a2c31")
        var ZIVE_ECG_FILE_SIZE_CHARACTERISTIC: UUID = UUID.fromString("a0e1000a-5f3c-4b8e-9c2d-7e6b1f0a2c31")

        var ZIVE_ECG_DEVICE_ID_CHARACTERISTIC: UUID = UUID.fromString("a0e1000b-5f3c-4b8e-9c2d-7e6b1f0a2c31")

        var ZIVE_ECG_PAIRED_APP_ID_CHARACTERISTIC: UUID = UUID.fromString("a0e1000c-5f3c-4b8e-9c2d-7e6b1f0a2c31")
        var ZIVE_ECG_PAIRED_USER_ID_CHARACTERISTIC: UUID = UUID.fromString("a0e1000d-5f3c-4b8e-9c2d-7e6b1f0a2c31")
        var ZIVE_ECG_SIGNAL_QUALITY_CHARACTERISTIC: UUID = UUID.fromString("a0e1000e-5f3c-4b8e-9c2d-7e6b1f0a2c31")

        /**
         * The standard services are looked up independently of ZIVE_SERVICE, so heart-rate and
         * device-information handles are still filled in when the Zive service is missing.
         */
        var ZIVE_STANDARD_HEART_RATE_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        var ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")

        var ZIVE_STANDARD_DEVICE_INFORMATION_SERVICE: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
        var ZIVE_STANDARD_DEVICE_INFORMATION_MANUFACTURER_NAME_CHARACTERISTIC: UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb")
        var ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_NUMBER_CHARACTERISTIC: UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")
        var ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_SERIAL_CHARACTERISTIC: UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")
        var ZIVE_STANDARD_DEVICE_INFORMATION_HARDWARE_REVISION_CHARACTERISTIC: UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")
        var ZIVE_STANDARD_DEVICE_INFORMATION_FIRMWARE_REVISION_CHARACTERISTIC: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")

        /**
         * Milliseconds subtracted per sample when onCharacteristicChanged back-dates the samples
         * of one ECG notification from its arrival time.
         */
        val ecgDataRate = 5
    }

    /**
     * Computed once on first read with no locking; it needs savedApplicationActivity to be set by
     * then, which scan ensures before it reads the adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = savedApplicationActivity?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    /**
     * Mapped from the signal-quality byte in onCharacteristicRead: 0 gives bad, 1 gives good, and
     * any other value gives unknown.
     */
    enum class EcgSignalQuality {
        bad,
        good,
        unknown
    }

    enum class FirmwareUpdateStatus {
        unknown,
        inProgress
    }

    /**
     * Derived from the second value returned by HeartRatePacketDecoder: 2 gives noContact, 3 gives
     * contactDetected, and anything else gives notSupported.
     */
    enum class SensorContactStatus {
        notSupported,
        noContact,
        contactDetected
    }

    // region scan
    class ZiveBluetoothScanCallback(private val _callback: ((callback: ZiveBluetoothScanCallback, eventType: EventType, details: String) -> Unit)) : ScanCallback() {
        private val _discoveredDevices = arrayListOf<BluetoothDevice>()

        enum class EventType {
            deviceDiscovered,
            error
        }

        /**
         * Matches by address string, so repeated advertisements of one device count as a single
         * discovery.
         */
        private fun _isDeviceAddressDiscovered(address: String): Boolean {
            return _discoveredDevices.findLast { d -> d.address == address } != null
        }

        fun getDiscoveredDeviceFromAddress(address: String): BluetoothDevice? {
            return _discoveredDevices.find { d -> d.address == address }
        }

        /**
         * The device is stored before the lambda runs, so the lambda can fetch it again with the
         * address it receives, as scan() does; results without an address are only logged.
         */
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result?.device?.address != null) {
                if (!_isDeviceAddressDiscovered(result.device.address)) {
                    _discoveredDevices.add(result.device)
                    _callback(this, EventType.deviceDiscovered, result.device.address)
                }
            } else {
                Log.e("ScanDeviceActivity", "result?.device?.address is null.")
            }
        }

        /**
         * Also logged to Crashlytics. The lambda built in scan() ignores error events, so a failed
         * scan gives no call to the scan caller's callback.
         */
        override fun onScanFailed(errorCode: Int) {
            Log.e("ScanDeviceActivity", "onScanFailed " + errorCode)
            FirebaseCrashlytics.getInstance().log("onScanFailed " + errorCode)
            _callback(this, EventType.error, errorCode.toString())
        }
    }

    /**
     * Needs an Activity on the first call; later calls may pass none and reuse the saved one. The
     * callback runs once per device address for this scan, and if the adapter or its LE scanner is
     * null the scan is simply not started.
     */
    fun scan(activity: Activity? = null, callback: (device: BluetoothDevice) -> Unit) {
        System.out.println("[ZiveBluetoothDriver] scan")
        //return if no activity is passed
        if (activity != null) {
            savedApplicationActivity = activity
        }
        if (savedApplicationActivity == null) {
            Log.e("Zive", "ZiveBluetoothManager scan initiated without a valid Activity. Scan stopped.")
            return
        }
        val bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
        val scanFilters: List<ScanFilter>? =
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(ZIVE_SERVICE)).build())
        // Low-latency mode with a report delay of 0 delivers each result as it is seen rather than
        // in batches.
        val scanSettings =
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build()

        // passes each newly discovered device on to the caller
        val internalCallback = ZiveBluetoothScanCallback { scanCallback, eventType, details ->
            if (eventType == ZiveBluetoothScanCallback.EventType.deviceDiscovered) {
                val device = scanCallback.getDiscoveredDeviceFromAddress(details)
                if (device != null) {
                    callback(device)
                }
            }
        }
        // Kept so stopScanning can pass the same object to stopScan; a second scan() replaces it,
        // leaving only the newest scan stoppable through this field.
        scanCallback = internalCallback

        Log.d("Zive", "bluetoothLeScanner?.startScan")
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(
                scanFilters,
                scanSettings,
                internalCallback
            )
        }
    }

    /**
     * Stops the scan started with the saved callback; when none was saved it passes a fresh empty
     * callback, so the call still goes through without a null.
     */
    fun stopScanning() {
        System.out.println("[ZiveBluetoothDriver] stopScanning")
        val bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
        val internalStopScanCallback = scanCallback ?: ZiveBluetoothScanCallback { _, _, _ -> }
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(internalStopScanCallback)
        }
    }

    // endregion

    // region connect
    fun connect(bluetoothDevice: BluetoothDevice, applicationContext: Context? = null) {
        System.out.println("[ZiveBluetoothDriver] connect")
        if (applicationContext != null) {
            savedApplicationContext = applicationContext
        }
        //return if no context is passed
        if (savedApplicationContext == null) {
            Log.e("Zive", "ZiveBluetoothManager connect initiated without a valid Context. Connection stopped.")
            return
        }
        connectionBluetoothDevice = bluetoothDevice
        connectionBluetoothDevice!!.connectGatt(savedApplicationContext, false, bleGattConnectionCallback)
    }

    /**
     * Only forgets the device: a connection that completes afterwards finds it null in
     * onConnectionStateChange and is disconnected there.
     */
    fun cancelConnectionRequest() {
        System.out.println("[ZiveBluetoothDriver] cancelConnectionRequest")
        if (connectionBluetoothDevice != null) {
            connectionBluetoothDevice = null
        }
    }

    /**
     * Resets first, so queued requests and timers are dropped before the link goes down. Because
     * _reset also nulls the device, the STATE_DISCONNECTED callback that follows has no device to
     * pass and does not call onDisconnectedListener.
     */
    fun disconnect() {
        _reset()

        if (connectedBLEGatt != null) {
            connectedBLEGatt!!.disconnect()
        }
    }
    // endregion

    // region outgoing
    fun setOnConnectedListener(_listener: (() -> Unit)) {
        onConnectedListener = _listener
    }

    /**
     * With the ECG characteristic known the notification is enabled now; otherwise
     * queuedECGDataRequest lets onServicesDiscovered do it. Samples reach the listener only after
     * the ECG mode has been read.
     */
    fun requestECGData(_listener: (data: UInt, index: Int, timestampMilliseconds: Long) -> Unit) {
        onECGDataReceivedListener = _listener

        if (connectedBLEGattECGCharacteristic != null) {
            _enableECGNotification(true)
        } else {
            queuedECGDataRequest = true
        }
    }

    /**
     * Clears the listener before queuing the disable write, so notifications still arriving in
     * between are ignored.
     */
    fun stopECGData() {
        onECGDataReceivedListener = null
        _enableECGNotification(false)
    }

    /**
     * One-shot: a known mode is delivered at once and the listener cleared; otherwise the listener
     * waits for the mode read queued during discovery. No new read is queued here.
     */
    fun requestECGModeValue(_listener: (ecgMode: UInt) -> Unit) {
        onECGModeValueReceivedListener = _listener

        if (connectedDeviceECGMode != null) {
            _listener(connectedDeviceECGMode!!)
            onECGModeValueReceivedListener = null
        }
    }

    /**
     * The listener stays set for every notification. Each call while connected queues another
     * enable write of the same descriptor.
     */
    fun requestHeartRateData(_listener: (heartRateData: Pair<Int, SensorContactStatus>) -> Unit) {
        onHeartRateDataReceivedListener = _listener

        if (connectedBLEGattStandardHeartRateCharacteristic != null) {
            _enableHeartRateNotification()
        } else {
            queuedHeartRateDataRequest = true
        }
    }

    /**
     * The first call starts a timer that, after 5000 ms and then every 5000 ms, queues a read of
     * the signal-quality characteristic if it is known; later calls only swap the listener. The
     * timer thread reaches the queue through the synchronized _addActionToQueue, and _reset
     * cancels the timer.
     */
    fun requestSignalQualityData(_listener: (EcgSignalQuality) -> Unit) {
        onEcgSignalQualityDataReceivedListener = _listener
        if (ecgSignalQualityReadTimer == null) {
            ecgSignalQualityReadTimer = Timer()

            ecgSignalQualityReadTimer?.scheduleAtFixedRate(object: TimerTask() {
                override fun run() {
                    if (connectedBLEGattEcgSignalQualityCharacteristic != null) {
                        _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattEcgSignalQualityCharacteristic!!)
                    }
                }
            }, 5000L, 5000)
        }
    }

    /**
     * Same scheme as the signal-quality poll with a 10000 ms delay and period; in addition
     * discovery queues one battery read right away, which reaches this listener if it is already
     * set.
     */
    fun requestBatteryVoltageData(_listener: (batteryVoltageValue: Int) -> Unit) {
        onBatteryVoltageDataReceivedListener = _listener
        if (batteryVoltageReadTimer == null) {
            batteryVoltageReadTimer = Timer()

            batteryVoltageReadTimer?.scheduleAtFixedRate(object: TimerTask() {
                override fun run() {
                    if (connectedBLEGattBatteryCharacteristic != null) {
                        _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattBatteryCharacteristic!!)
                    }
                }
            }, 10000L, 10000)
        }
    }

    /**
     * Gives the cached value at once if the read queued during discovery has finished; otherwise
     * the listener waits for that read and is cleared after one call. No read is queued here.
     */
    fun requestDeviceInformation_ManufacturerName(_listener: (manufacturerName: String) -> Unit) {
        onStandardDeviceInformationManufacturerNameReceivedListener = _listener

        //If the data was already read before do not read it again but instead immediately push it to the new listener
        if (connectedBLEManufacturerName != null) {
            _listener(connectedBLEManufacturerName!!)
        }

    }

    fun requestDeviceInformation_ModelNumber(_listener: (modelNumber: String) -> Unit) {
        onStandardDeviceInformationModelNumberReceivedListener = _listener

        //If the data was already read before do not read it again but instead immediately push it to the new listener
        if (connectedBLEModelNumber != null) {
            _listener(connectedBLEModelNumber!!)
        }
    }

    fun requestDeviceInformation_ModelSerial(_listener: (modelSerial: String) -> Unit) {
        onStandardDeviceInformationModelSerialReceivedListener = _listener
        if (connectedBLEModelSerial != null) {
            _listener(connectedBLEModelSerial!!)
        }
    }

    fun requestDeviceInformation_HardwareRevision(_listener: (hwRevision: String) -> Unit) {
        onStandardDeviceInformationHardwareRevisionReceivedListener = _listener
        if (connectedBLEHardwareRevision != null) {
            _listener(connectedBLEHardwareRevision!!)
        }
    }

    fun requestDeviceInformation_FirmwareRevision(_listener: (fwRevision: String) -> Unit) {
        onStandardDeviceInformationFirmwareRevisionReceivedListener = _listener
        if (connectedBLEFirmwareRevision != null) {
            _listener(connectedBLEFirmwareRevision!!)
        }
    }

    /**
     * The listener is not cleared after it fires, so it also receives the value of the read queued
     * during discovery, until _reset clears it.
     */
    fun requestPairedAppId(_callback: ((String) -> Unit)) {
        onECGPairedAppIdReceivedListener = _callback

        if (connectedBLEPairedAppId != null) {
            _callback(connectedBLEPairedAppId!!)
        }
    }

    fun requestPairedUserId(_callback: ((String) -> Unit)) {
        onECGPairedUserIdReceivedListener = _callback

        if (connectedBLEPairedUserId != null) {
            _callback(connectedBLEPairedUserId!!)
        }
    }

    /**
     * Needs discovery to have found the paired-app-id characteristic, since the !! throws
     * otherwise. The text is sent as UTF-8 bytes, and the handler learns the outcome in
     * onCharacteristicWrite.
     */
    fun setPairedAppId(appId: String, _callback: ((Boolean) -> Unit)) {
        onPairedAppIdWriteCompletedHandler = _callback

        _addActionToQueue(ActionType.writeCharacteristic, connectedBLEGattPairedAppIdCharacteristic!!, appId.encodeToByteArray())
    }

    fun setPairedUserId(userId: String, _callback: ((Boolean) -> Unit)) {
        onPairedUserIdWriteCompletedHandler = _callback

        _addActionToQueue(ActionType.writeCharacteristic, connectedBLEGattPairedUserIdCharacteristic!!, userId.encodeToByteArray())
    }

    /**
     * True between a discovery that found the characteristic and the next _reset, which nulls it.
     */
    fun isDeviceInformation_FirmwareRevisionCharacteristicAvailable(): Boolean {
        if (connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic != null) {
            return true
        }

        return false
    }

    fun isSerialNumberSetCharacteristicAvailable(): Boolean {
        if (connectedBLEGattSerialNumberSetCharacteristic != null) {
            return true
        }

        return false
    }

    /**
     * Passing null removes the listener; it is not invoked while firmwareUpdateStatus is
     * inProgress or after disconnect() has already reset.
     */
    fun onDisconnected(_listener: ((disconnectedBLEDevice: BluetoothDevice) -> Unit)?) {
        onDisconnectedListener = _listener
    }

    /**
     * toInt throws NumberFormatException for text that is not an integer, such as "12a", and the
     * !! throws if discovery has not found the serial-number-set characteristic.
     */
    fun updateSerialNumber(newSerialNumber: String) {
        val encoder = ZiveBluetoothSerialNumberEncoder(newSerialNumber.toInt())
        val data = encoder.encode()

        _addActionToQueue(ActionType.writeCharacteristic, connectedBLEGattSerialNumberSetCharacteristic!!, data)
    }

    fun isConnected(): Boolean {
        return isConnected
    }

    /**
     * When the characteristic is not known yet the handler is kept, and onServicesDiscovered
     * queues the read because the handler is set; the count is read as UINT16.
     */
    fun getOnDeviceStoredFileCount(_callback: ((count: Int) -> Unit)?) {
        onECGFileCountReceivedHandler = _callback

        if (connectedBLEGattECGFileCountCharacteristic != null) {
            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattECGFileCountCharacteristic!!)
        }
    }

    fun getOnDeviceStoredSelectedFileName(_callback: ((filename: String) -> Unit)?) {
        onECGSelectedFileNameReceivedHandler = _callback

        if (connectedBLEGattECGSelectedFileNameCharacteristic != null) {
            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattECGSelectedFileNameCharacteristic!!)
        }
    }

    fun getOnDeviceStoredSelectedFileSize(_callback: ((fileSize: UInt) -> Unit)?) {
        onECGSelectedFileSizeReceivedHandler = _callback

        if (connectedBLEGattECGSelectedFileSizeCharacteristic != null) {
            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattECGSelectedFileSizeCharacteristic!!)
        }
    }

    /**
     * Writes five zero bytes to the serial-number-set characteristic and calls the handler after a
     * successful write. Before discovery only the handler is kept and onServicesDiscovered sends
     * the write; the reset handler is checked before the delete handler both there and in
     * onCharacteristicWrite.
     */
    fun resetOnDeviceStoredSelectedFile(_callback: (() -> Unit)?) {
        Log.d("Zive", "resetOnDeviceStoredSelectedFile")
        onECGSelectedFileResetResultHandler = _callback

        if (connectedBLEGattSerialNumberSetCharacteristic != null) {
            _addActionToQueue(ActionType.writeCharacteristic, connectedBLEGattSerialNumberSetCharacteristic!!, byteArrayOf(
                0,
                0,
                0,
                0,
                0
            ))
        }
    }

    fun deleteOnDeviceStoredSelectedFile(_callback: (() -> Unit)?) {
        onECGSelectedFileDeleteResultHandler = _callback

        if (connectedBLEGattSerialNumberSetCharacteristic != null) {
            _addActionToQueue(ActionType.writeCharacteristic, connectedBLEGattSerialNumberSetCharacteristic!!, byteArrayOf(
                0,
                0,
                0,
                0,
                0
            ))
        }
    }

    /**
     * Notifications on the transfer characteristic carry the file bytes, which
     * onCharacteristicChanged appends to outputStream. Both checks return silently when not
     * connected or the characteristic is missing, and the counters restart at 0 for each download.
     */
    fun downloadOnDeviceStoredSelectedFile(expectedFileSize: UInt, outputStream: OutputStream, progressHandler: ((progress: Float) -> Unit)?) {
        if (connectedBLEGatt == null) {
            return
        }

        if (connectedBLEGattECGSelectedFileTransferCharacteristic == null) {
            return
        }

        connectedBLESelectedFileOutputStreamTotalBytesExpected = expectedFileSize.toInt()
        connectedBLESelectedFileOutputStream = outputStream
        onECGSelectedFileDownloadProgressHandler = progressHandler
        connectedBLESelectedFileOutputStreamTotalBytesReceived = 0

        connectedBLEGatt!!.setCharacteristicNotification(connectedBLEGattECGSelectedFileTransferCharacteristic, true)

        // The first descriptor of the characteristic is the one written to switch notifications on
        // or off.
        var descriptor = connectedBLEGattECGSelectedFileTransferCharacteristic?.descriptors?.get(0)

        if (descriptor != null) {
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            _addActionToQueue(ActionType.writeDescriptor, descriptor)
        } else {
            Log.e("Zive", "error enabling selected ECG file transfer (descriptor could not be acquired)!")
        }
    }

    /**
     * close() can throw IOException, which this method passes on; clearing the stream makes later
     * transfer notifications be ignored.
     */
    @Throws(IOException::class)
    fun stopDownloadingOnDeviceStoredSelectedFile() {
        if (connectedBLEGatt == null || connectedBLEGattECGSelectedFileTransferCharacteristic == null) {
            return
        }

        onECGSelectedFileDownloadProgressHandler = null
        connectedBLESelectedFileOutputStream?.close()
        connectedBLESelectedFileOutputStream = null

        var descriptor = connectedBLEGattECGSelectedFileTransferCharacteristic?.descriptors?.get(0)

        if (descriptor != null) {
            descriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            _addActionToQueue(ActionType.writeDescriptor, descriptor)
        } else {
            Log.e("Zive", "error disabling selected ECG file transfer (descriptor could not be acquired)!")
        }
    }
    // endregion

    // region incoming
    private fun _enableECGNotification(enable: Boolean = true) {
        if (connectedBLEGatt == null || connectedBLEGattECGCharacteristic == null) {
            return
        }

        connectedBLEGatt!!.setCharacteristicNotification(connectedBLEGattECGCharacteristic, enable)

        var descriptor = connectedBLEGattECGCharacteristic?.descriptors?.get(0)

        if (descriptor != null) {
            descriptor.value = if (enable) {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            } else {
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            }
            _addActionToQueue(ActionType.writeDescriptor, descriptor)
        } else {
            Log.e("Zive", "error enabling ECG notification (descriptor could not be acquired)!")
        }
    }

    private fun _enableHeartRateNotification() {
        if (connectedBLEGatt == null || connectedBLEGattStandardHeartRateCharacteristic == null) {
            return
        }

        connectedBLEGatt!!.setCharacteristicNotification(connectedBLEGattStandardHeartRateCharacteristic, true)

        var descriptor: BluetoothGattDescriptor? = connectedBLEGattStandardHeartRateCharacteristic?.descriptors?.get(0)

        if (descriptor != null) {
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

            _addActionToQueue(ActionType.writeDescriptor, descriptor)
        } else {
            Log.e("Zive", "error enabling Heart Rate notification (descriptor could not be acquired)!")
        }
    }

    /**
     * Sends whole seconds: the integer division truncates, e.g. 12345 ms becomes 12. It is called
     * only from discovery after the timestamp characteristic was found, which the !! relies on.
     */
    private fun _sendTimestamp() {
        var currentTimestamp: Long = System.currentTimeMillis() / 1000
        var encoder = ZiveBluetoothTimestampEncoder(currentTimestamp)
        var data = encoder.encode()

        _addActionToQueue(ActionType.writeCharacteristic, connectedBLEGattTimestampCharacteristic!!, data)
    }

    // endregion

    // region bluetooth queue
    data class BluetoothCharacteristicAction(val type: ActionType, val obj: Any, val value: ByteArray?)

    enum class ActionType{
        readCharacteristic, writeDescriptor, writeCharacteristic
    }

    // The queue and its flag are shared by the GATT callbacks and the read timers' threads.
    @Synchronized
    private fun _addActionToQueue(actionType: ActionType, actionObject: Any, actionValue: ByteArray? = null) {
        actionQueue.add(BluetoothCharacteristicAction(actionType, actionObject, actionValue))
        _processActionQueue()
    }

    @Synchronized
    private fun _processActionQueue() {
        if (actionQueueWaitingForResponse) {
            return
        }

        if (actionQueue.size == 0) {
            return
        }

        if (connectedBLEGatt == null) {
            return
        }

        var queueObject = actionQueue[0]

        actionQueueWaitingForResponse = true
        var isRequestTaken = true

        when (queueObject.type) {
            ActionType.readCharacteristic -> {
                try {
                    // Comparing with false turns the nullable result into true unless the stack
                    // returned false. On an exception disconnect() runs _reset, which empties the
                    // queue and clears the waiting flag.
                    isRequestTaken = connectedBLEGatt?.readCharacteristic(queueObject.obj as BluetoothGattCharacteristic) != false
                } catch (e: Exception) {
                    Log.e("Zive", e.toString())
                    disconnect()
                }
            }
            ActionType.writeDescriptor -> {
                isRequestTaken = connectedBLEGatt?.writeDescriptor(queueObject.obj as BluetoothGattDescriptor) != false
            }
            ActionType.writeCharacteristic -> {
                var characteristic = queueObject.obj as BluetoothGattCharacteristic
                // The bytes are kept in the action and put on the characteristic only when sent,
                // so two queued writes to one characteristic each send their own value.
                characteristic.value = queueObject.value
                isRequestTaken = connectedBLEGatt?.writeCharacteristic(characteristic) != false
            }
        }

        // A request the stack does not take gets no callback, so it is dropped and the next one
        // goes out.
        if (!isRequestTaken) {
            actionQueue.removeAt(0)
            actionQueueWaitingForResponse = false
            // Recursion moves on to the next refused request, if any, until one is accepted or the
            // queue is empty.
            _processActionQueue()
        }
    }
// endregion

    val bleGattConnectionCallback = object : BluetoothGattCallback() {
        // The branches are tested in order: connected first, then status 133 regardless of the new
        // state, then disconnected. A disconnect carrying status 133 therefore reconnects instead
        // of resetting or notifying.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            Log.d("Zive", "connection state changed to $status.")

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A second STATE_CONNECTED event while already connected is ignored, so discovery
                // and the connected listener run once per connection.
                if (isConnected) {
                    return
                }

                if (connectionBluetoothDevice == null) {
                    gatt.disconnect()
                    return
                }

                // isConnected and the stored client are set here while discovery runs; actions
                // queued by onServicesDiscovered need connectedBLEGatt to be non-null before
                // _processActionQueue will send them.
                isConnected = true
                gatt.discoverServices()
                connectedBLEGatt = gatt

                if (onConnectedListener != null) {
                    onConnectedListener?.invoke()
                    onConnectedListener = null
                }

            } else if (133 == status){
                // Reopens with the same callback and the context saved by connect, without
                // resetting state or calling any listener.
                Log.d("Zive", "connection state changed to 133. Trying to reconnect...")
                // The failed client is closed before a new one is opened.
                gatt.close()
                if (connectionBluetoothDevice != null) {
                    connectionBluetoothDevice!!.connectGatt(
                        savedApplicationContext,
                        false,
                        this
                    )
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("Zive", "connection state changed to STATE_DISCONNECTED.")
                gatt.close()

                // Saved before _reset nulls it, so the listener below can still receive the device
                // that went away.
                val savedConnectionBluetoothDevice = connectionBluetoothDevice
                _reset()

                if(firmwareUpdateStatus == FirmwareUpdateStatus.inProgress) {
                    return
                }

                //If firmware update was in progres do not notify with onDisconnectedListener
                //since otherwise FW update ActionFence which checks where we are in the update
                //breaks
                if (onDisconnectedListener != null) {
                    if (savedConnectionBluetoothDevice != null) {
                        onDisconnectedListener!!(savedConnectionBluetoothDevice)
                    }
                }
            } else {
                Log.e("Zive", "unknown connection state change occured (status $status, newState $newState)!")
            }
        }

        // Stores every handle and queues the first requests in this order: mode read, timestamp
        // write, pending ECG enable, battery read, pending reset or delete write, pending file
        // reads, paired-id reads, heart-rate enable, device-information reads. The queue sends
        // them one at a time in that order, and only a GATT_SUCCESS status with a non-null client
        // does anything.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (gatt != null) {
                    connectedBLEGattService = gatt.getService(ZIVE_SERVICE)

                    if (connectedBLEGattService != null) {
                        connectedBLEGattECGModeCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_ECG_MODE_CHARACTERISTIC)
                        if (connectedBLEGattECGModeCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE ECG MODE characteristic)!")
                        } else {
                            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattECGModeCharacteristic!!)
                        }

                        connectedBLEGattTimestampCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_TIMESTAMP_CHARACTERISTIC)
                        if (connectedBLEGattTimestampCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE timestamp characteristic)!")
                        } else {
                            _sendTimestamp()
                        }

                        connectedBLEGattECGCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_ECG_CHARACTERISTIC)
                        if (connectedBLEGattECGCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE ECG characteristic)!")
                        } else {
                            if (queuedECGDataRequest) {
                                queuedECGDataRequest = false
                                _enableECGNotification(true)
                            }
                        }

                        connectedBLEGattBatteryCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_BATTERY_CHARACTERISTIC)
                        if (connectedBLEGattBatteryCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE Battery characteristic)!")
                        } else {
                            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattBatteryCharacteristic!!)
                        }

                        connectedBLEGattSerialNumberSetCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_SERIAL_NUMBER_SET_CHARACTERISTIC)
                        if (connectedBLEGattSerialNumberSetCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE serial number set characteristic)!")
                        } else {
                            // Replays a reset or delete requested before discovery; at most one
                            // write is queued even when both handlers are pending.
                            if(onECGSelectedFileResetResultHandler != null) {
                                _addActionToQueue(ActionType.writeCharacteristic, connectedBLEGattSerialNumberSetCharacteristic!!, byteArrayOf(
                                    0,
                                    0,
                                    0,
                                    0,
                                    0
                                ))
                            }else if(onECGSelectedFileDeleteResultHandler != null) {
                                _addActionToQueue(ActionType.writeCharacteristic, connectedBLEGattSerialNumberSetCharacteristic!!, byteArrayOf(
                                    0,
                                    0,
                                    0,
                                    0,
                                    0
                                ))
                            }
                        }

                        connectedBLEGattECGFileCountCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_ECG_FILE_COUNT_CHARACTERISTIC)
                        if (connectedBLEGattECGFileCountCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE ECG file count characteristic)!")
                        } else {
                            // Pending file reads are replayed only when a handler is waiting, so a
                            // connection without them reads nothing from these characteristics.
                            if(onECGFileCountReceivedHandler != null) {
                                _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattECGFileCountCharacteristic!!)
                            }
                        }

                        connectedBLEGattECGSelectedFileNameCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_ECG_FILE_NAME_CHARACTERISTIC)
                        if (connectedBLEGattECGSelectedFileNameCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE ECG file name characteristic)!")
                        } else {
                            if(onECGSelectedFileNameReceivedHandler != null) {
                                _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattECGSelectedFileNameCharacteristic!!)
                            }
                        }

                        connectedBLEGattECGSelectedFileTransferCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_ECG_FILE_TRANSFER_CHARACTERISTIC)
                        if (connectedBLEGattECGSelectedFileTransferCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE ECG file transfer characteristic)!")
                        }

                        connectedBLEGattECGSelectedFileSizeCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_ECG_FILE_SIZE_CHARACTERISTIC)
                        if (connectedBLEGattECGSelectedFileSizeCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE ECG file size characteristic)!")
                        } else {
                            if(onECGSelectedFileSizeReceivedHandler != null) {
                                _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattECGSelectedFileSizeCharacteristic!!)
                            }
                        }

                        connectedBLEGattDeviceIdCharacteristic = connectedBLEGattService?.getCharacteristic(
                            ZIVE_ECG_DEVICE_ID_CHARACTERISTIC)
                        if (connectedBLEGattDeviceIdCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE ECG device id characteristic)!")
                        }

                        connectedBLEGattPairedAppIdCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_ECG_PAIRED_APP_ID_CHARACTERISTIC)
                        if (connectedBLEGattPairedAppIdCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE ECG paired app id characteristic)!")
                        } else {
                            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattPairedAppIdCharacteristic!!)
                        }

                        connectedBLEGattPairedUserIdCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_ECG_PAIRED_USER_ID_CHARACTERISTIC)
                        if (connectedBLEGattPairedUserIdCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE ECG paired user id characteristic)!")
                        } else {
                            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattPairedUserIdCharacteristic!!)
                        }

                        connectedBLEGattEcgSignalQualityCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_ECG_SIGNAL_QUALITY_CHARACTERISTIC)
                        if (connectedBLEGattEcgSignalQualityCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE ECG signal quality characteristic)!")
                        }
                    } else {
                        Log.e("Zive", "error discovering services (cannot acquire ZIVE service)!")
                    }

                    // Looked up even when the Zive service is missing; a queued heart-rate request
                    // is replayed once here.
                    connectedBLEGattStandardHeartRateService = gatt.getService(ZIVE_STANDARD_HEART_RATE_SERVICE)
                    if (connectedBLEGattStandardHeartRateService != null) {
                        connectedBLEGattStandardHeartRateCharacteristic = connectedBLEGattStandardHeartRateService?.getCharacteristic(ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC)
                        if (connectedBLEGattStandardHeartRateCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire standard heart rate characteristic 0x2A37)!")
                        } else {
                            if (queuedHeartRateDataRequest) {
                                queuedHeartRateDataRequest = false
                                _enableHeartRateNotification()
                            }
                        }
                    } else {
                        Log.d("Zive", "error discovering services (cannot acquire standard heart rate service 0x180D)!")
                    }

                    // All five device-information values are read after every discovery and
                    // cached, so later requestDeviceInformation calls can be answered without a
                    // read.
                    connectedBLEGattStandardDeviceInformationService = gatt.getService(ZIVE_STANDARD_DEVICE_INFORMATION_SERVICE)
                    if (connectedBLEGattStandardDeviceInformationService != null) {
                        connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic = connectedBLEGattStandardDeviceInformationService?.getCharacteristic(ZIVE_STANDARD_DEVICE_INFORMATION_MANUFACTURER_NAME_CHARACTERISTIC)
                        if (connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE Device Information, Manufacturer Name characteristic)!")
                        } else {
                            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic!!)
                        }

                        connectedBLEGattStandardDeviceInformationModelNumberCharacteristic = connectedBLEGattStandardDeviceInformationService?.getCharacteristic(ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_NUMBER_CHARACTERISTIC)
                        if (connectedBLEGattStandardDeviceInformationModelNumberCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE Device Information, Model Number characteristic)!")
                        } else {
                            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattStandardDeviceInformationModelNumberCharacteristic!!)
                        }

                        connectedBLEGattStandardDeviceInformationModelSerialCharacteristic = connectedBLEGattStandardDeviceInformationService?.getCharacteristic(ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_SERIAL_CHARACTERISTIC)
                        if (connectedBLEGattStandardDeviceInformationModelSerialCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE Device Information, Model Serial characteristic)!")
                        } else {
                            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattStandardDeviceInformationModelSerialCharacteristic!!)
                        }

                        connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic = connectedBLEGattStandardDeviceInformationService?.getCharacteristic(ZIVE_STANDARD_DEVICE_INFORMATION_HARDWARE_REVISION_CHARACTERISTIC)
                        if (connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE Device Information, Hardware Revision characteristic)!")
                        } else {
                            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic!!)
                        }

                        connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic = connectedBLEGattStandardDeviceInformationService?.getCharacteristic(ZIVE_STANDARD_DEVICE_INFORMATION_FIRMWARE_REVISION_CHARACTERISTIC)
                        if (connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE Device Information, Firmware Revision characteristic)!")
                        } else {
                            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic!!)
                        }
                    }
                } else {
                    Log.e("Zive", "error discovering services (gatt object is null)!")
                }
            } else {
                Log.e("Zive", "error discovering services!")
            }
        }

        // Matches the characteristic by identity against the stored handles; the queue head is
        // removed after every outcome, including a failed status or a null characteristic.
        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic != null) {
                    if (characteristic == connectedBLEGattECGModeCharacteristic) {
                        // The mode is read as an unsigned 8-bit value at offset 0 and cached for
                        // the ECG decoder before the one-shot listener is served.
                        var ecgModeValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).toUInt()

                        Log.d("Zive", "modeValue ${Integer.toUnsignedString(ecgModeValue.toInt())}")

                        connectedDeviceECGMode = ecgModeValue

                        if (onECGModeValueReceivedListener != null) {
                            onECGModeValueReceivedListener?.invoke(ecgModeValue)
                            onECGModeValueReceivedListener = null
                        }
                    } else if (characteristic == connectedBLEGattBatteryCharacteristic) {
                        // A 16-bit unsigned value at offset 0; this listener is not cleared, so
                        // each timer read reaches it.
                        if (onBatteryVoltageDataReceivedListener != null) {
                            var batteryVoltageValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0).toInt()

                            Log.d("Zive", "battery value ${Integer.toUnsignedString(batteryVoltageValue)}")
                            if (onBatteryVoltageDataReceivedListener != null) {
                                onBatteryVoltageDataReceivedListener?.invoke(batteryVoltageValue)
                            }
                        }
                    } else if (characteristic == connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic) {
                        connectedBLEManufacturerName = characteristic.getStringValue(0)

                        if (onStandardDeviceInformationManufacturerNameReceivedListener != null) {
                            onStandardDeviceInformationManufacturerNameReceivedListener?.invoke(connectedBLEManufacturerName!!)
                            onStandardDeviceInformationManufacturerNameReceivedListener = null
                        }
                    } else if (characteristic == connectedBLEGattStandardDeviceInformationModelNumberCharacteristic) {
                        connectedBLEModelNumber = characteristic.getStringValue(0)

                        if (onStandardDeviceInformationModelNumberReceivedListener != null) {
                            onStandardDeviceInformationModelNumberReceivedListener?.invoke(connectedBLEModelNumber!!)
                            onStandardDeviceInformationModelNumberReceivedListener = null
                        }
                    } else if (characteristic == connectedBLEGattStandardDeviceInformationModelSerialCharacteristic) {
                        connectedBLEModelSerial = characteristic.getStringValue(0)

                        if (onStandardDeviceInformationModelSerialReceivedListener != null) {
                            onStandardDeviceInformationModelSerialReceivedListener?.invoke(connectedBLEModelSerial!!)
                            onStandardDeviceInformationModelSerialReceivedListener = null
                        }
                    } else if (characteristic == connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic) {
                        connectedBLEHardwareRevision = characteristic.getStringValue(0)

                        if (onStandardDeviceInformationHardwareRevisionReceivedListener != null) {
                            onStandardDeviceInformationHardwareRevisionReceivedListener?.invoke(connectedBLEHardwareRevision!!)
                            onStandardDeviceInformationHardwareRevisionReceivedListener = null
                        }
                    } else if (characteristic == connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic) {
                        connectedBLEFirmwareRevision = characteristic.getStringValue(0)

                        if (onStandardDeviceInformationFirmwareRevisionReceivedListener != null) {
                            onStandardDeviceInformationFirmwareRevisionReceivedListener?.invoke(connectedBLEFirmwareRevision!!)
                            onStandardDeviceInformationFirmwareRevisionReceivedListener = null
                        }
                    } else if (characteristic == connectedBLEGattECGFileCountCharacteristic) {
                        // Cached as well as handed to the one-shot handler; the handler is cleared
                        // so a later count needs a new getOnDeviceStoredFileCount call.
                        connectedBLEFileCount = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)

                        if (onECGFileCountReceivedHandler != null) {
                            onECGFileCountReceivedHandler?.invoke(connectedBLEFileCount!!)
                            onECGFileCountReceivedHandler = null
                        }
                    } else if (characteristic == connectedBLEGattECGSelectedFileNameCharacteristic) {
                        // Trailing NUL characters are stripped, e.g. "ECG1" followed by two NULs
                        // becomes "ECG1".
                        connectedBLESelectedFileName = characteristic.getStringValue(0).trimEnd('\u0000')

                        if (onECGSelectedFileNameReceivedHandler != null) {
                            onECGSelectedFileNameReceivedHandler?.invoke(connectedBLESelectedFileName!!)
                            onECGSelectedFileNameReceivedHandler = null
                        }
                    } else if (characteristic == connectedBLEGattECGSelectedFileSizeCharacteristic) {
                        // toUInt keeps the 32 bits as they are, so an Int of -1 becomes
                        // 4294967295.
                        connectedBLESelectedFileSize = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0).toUInt()

                        if (onECGSelectedFileSizeReceivedHandler != null) {
                            onECGSelectedFileSizeReceivedHandler?.invoke(connectedBLESelectedFileSize!!)
                            onECGSelectedFileSizeReceivedHandler = null
                        }
                    } else if (characteristic == connectedBLEGattEcgSignalQualityCharacteristic) {
                        // Read as an unsigned byte; with no listener the value is dropped.
                        var ecgSignalQualityValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)

                        if (onEcgSignalQualityDataReceivedListener != null) {
                            var qualityParam = EcgSignalQuality.unknown;
                            if (ecgSignalQualityValue == 0) {
                                qualityParam = EcgSignalQuality.bad
                            } else if (ecgSignalQualityValue == 1) {
                                qualityParam = EcgSignalQuality.good
                            }

                            onEcgSignalQualityDataReceivedListener?.invoke(qualityParam)
                        }
                    } else if (characteristic == connectedBLEGattPairedAppIdCharacteristic) {

                        System.out.println("connectedBLEGattPairedAppIdCharacteristic")
                        // Cached and delivered without clearing the listener, so the same listener
                        // also receives later reads of this characteristic.
                        connectedBLEPairedAppId = characteristic.getStringValue(0)

                        if (onECGPairedAppIdReceivedListener != null) {
                            onECGPairedAppIdReceivedListener?.invoke(connectedBLEPairedAppId!!)
                        }
                    } else if (characteristic == connectedBLEGattPairedUserIdCharacteristic) {
                        connectedBLEPairedUserId = characteristic.getStringValue(0)

                        if (onECGPairedUserIdReceivedListener != null) {
                            onECGPairedUserIdReceivedListener?.invoke(connectedBLEPairedUserId!!)
                        }
                    }

                } else {
                    Log.e("Zive", "onCharacteristicRead error, characteristic is null!")
                }
            } else {
                if (characteristic != null) {
                    Log.d("Zive", "onCharacteristicRead failed! (characteristic ${characteristic.uuid})")
                } else {
                    Log.d("Zive", "onCharacteristicRead failed! (characteristic unknown)")
                }
            }
            // A failed read is dropped as well, so it is not sent again and again.
            synchronized(this@ZiveBluetoothDriver) {
                actionQueue.removeFirstOrNull()
                actionQueueWaitingForResponse = false
            }
            _processActionQueue()
        }

        // Notifications are not queue requests, so nothing here touches the queue except the final
        // descriptor write of a finished download.
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Taken once per notification; every sample of the packet is timed relative to this
            // arrival time.
            val timestamp = Date().time

            if (characteristic != null) {
                if (characteristic.uuid == ZIVE_ECG_CHARACTERISTIC) {
                    if (onECGDataReceivedListener != null && connectedDeviceECGMode != null) {
                        var decoded: ArrayList<UIntArray> = ZiveBluetoothLiveECGPacketDecoder(characteristic.value, connectedDeviceECGMode!!).decode()

                        // Sample j of packet i is stamped timestamp minus (size - j - 1) *
                        // ecgDataRate, so with four samples arriving at 1000 ms they get 985, 990,
                        // 995 and 1000, and i is passed on as the packet index.
                        for (i in 0..(decoded.size - 1)) {
                            for (j in 0..(decoded[i].size - 1)) {
                                onECGDataReceivedListener?.invoke(decoded[i][j], i, timestamp - ((decoded[i].size - j - 1) * ecgDataRate))

                            }
                        }
                    }

                } else if (characteristic.uuid == ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC) {
                    if (onHeartRateDataReceivedListener != null) {
                        var decoder = HeartRatePacketDecoder(characteristic.value)

                        var heartRateValue = decoder.decode()
                        var sensorContactStatus: SensorContactStatus = SensorContactStatus.notSupported

                        // Maps the decoder's contact value; the pair is cached in
                        // lastReceivedHeartRateData before the listener is called.
                        if (heartRateValue.second == 2) {
                            sensorContactStatus = SensorContactStatus.noContact
                        } else if (heartRateValue.second == 3) {
                            sensorContactStatus = SensorContactStatus.contactDetected
                        }

                        val heartRateData = Pair(heartRateValue.first, sensorContactStatus)

                        lastReceivedHeartRateData = heartRateData
                        onHeartRateDataReceivedListener?.invoke(heartRateData)
                    }

                } else if (characteristic.uuid == ZIVE_ECG_FILE_TRANSFER_CHARACTERISTIC) {
                    // Bytes arriving with no open stream, such as after a stop, are discarded.
                    if (connectedBLESelectedFileOutputStream == null) {
                        return
                    }

                    connectedBLESelectedFileOutputStream!!.write(characteristic.value)
                    connectedBLESelectedFileOutputStreamTotalBytesReceived += characteristic.value.size
                    // E.g. 200 bytes received of 1000 expected gives 0.2. Both sides are converted
                    // as unsigned values before the division.
                    var downloadProgress = connectedBLESelectedFileOutputStreamTotalBytesReceived.toUInt().toFloat() / connectedBLESelectedFileOutputStreamTotalBytesExpected.toUInt().toFloat()
                    onECGSelectedFileDownloadProgressHandler?.invoke(downloadProgress)

                    // Unsigned compare, so the download ends when the received count reaches or
                    // passes the expected one; an expected size of 0 makes the first packet end
                    // it.
                    if (Integer.compareUnsigned(connectedBLESelectedFileOutputStreamTotalBytesReceived, connectedBLESelectedFileOutputStreamTotalBytesExpected) >= 0) {
                        // A pause seen in the progress handler may have closed and dropped it already.
                        connectedBLESelectedFileOutputStream?.close()
                        connectedBLESelectedFileOutputStream = null
                        var descriptor = connectedBLEGattECGSelectedFileTransferCharacteristic?.descriptors?.get(0)

                        if (descriptor != null) {
                            descriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                            _addActionToQueue(ActionType.writeDescriptor, descriptor)
                        } else {
                            Log.e("Zive", "error enabling selected ECG file transfer (descriptor could not be acquired)!")
                        }
                    }
                }
            } else {
                Log.e("Zive", "onCharacteristicChanged error, app receiver not ready to receive incoming data!")
            }
        }

        // Resolves the one-shot handler of the characteristic that was written, true on success
        // and, for the paired ids, false on failure.
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)

            if (status == BluetoothGatt.GATT_SUCCESS) {
                var logMessage = "onCharacteristicWrite (status: $status"

                if (characteristic != null) {
                    logMessage += ", uuid: ${characteristic.uuid})"

                    // The reset handler is tried before the delete handler, so with both pending
                    // one successful write completes only the reset.
                    if (characteristic == connectedBLEGattSerialNumberSetCharacteristic) {
                        if (onECGSelectedFileResetResultHandler != null) {
                            onECGSelectedFileResetResultHandler?.invoke()
                            onECGSelectedFileResetResultHandler = null
                        } else if (onECGSelectedFileDeleteResultHandler != null) {
                            onECGSelectedFileDeleteResultHandler?.invoke()
                            onECGSelectedFileDeleteResultHandler = null
                        }
                    } else if (characteristic == connectedBLEGattPairedAppIdCharacteristic) {
                        if (onPairedAppIdWriteCompletedHandler != null) {
                            onPairedAppIdWriteCompletedHandler?.invoke(true)
                            onPairedAppIdWriteCompletedHandler = null
                        }
                    } else if (characteristic == connectedBLEGattPairedUserIdCharacteristic) {
                        if (onPairedUserIdWriteCompletedHandler != null) {
                            onPairedUserIdWriteCompletedHandler?.invoke(true)
                            onPairedUserIdWriteCompletedHandler = null
                        }
                    }
                } else {
                    logMessage += ")"
                }

                Log.d("Zive", logMessage)
            } else {
                Log.d("Zive", "onCharacteristicWrite failed!")
                // The paired-id writers hear of a refused write.
                if (characteristic == connectedBLEGattPairedAppIdCharacteristic) {
                    onPairedAppIdWriteCompletedHandler?.invoke(false)
                    onPairedAppIdWriteCompletedHandler = null
                } else if (characteristic == connectedBLEGattPairedUserIdCharacteristic) {
                    onPairedUserIdWriteCompletedHandler?.invoke(false)
                    onPairedUserIdWriteCompletedHandler = null
                }
            }

            // A failed write is dropped as well, so it is not sent again and again.
            synchronized(this@ZiveBluetoothDriver) {
                actionQueue.removeFirstOrNull()
                actionQueueWaitingForResponse = false
            }
            _processActionQueue()
        }

        override fun onDescriptorRead(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorRead(gatt, descriptor, status)
            Log.d("Zive", "onDescriptorRead")
        }

        // Success or failure, the head is removed and the queue advances; enabling notifications
        // completes here.
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)

            if (status == BluetoothGatt.GATT_SUCCESS) {
                var logMessage = "onDescriptorWrite (status: $status"

                if (descriptor != null) {
                    logMessage += ", uuid: ${descriptor.uuid})"
                } else {
                    logMessage += ")"
                }

                Log.d("Zive", logMessage)
            } else {
                Log.d("Zive", "onDescriptorWrite failed!")
            }

            synchronized(this@ZiveBluetoothDriver) {
                actionQueue.removeFirstOrNull()
                actionQueueWaitingForResponse = false
            }
            _processActionQueue()
        }
    }

    @Synchronized
    private fun _reset() {
        isConnected = false
        connectionBluetoothDevice = null
        connectedBLEGattECGCharacteristic = null
        connectedBLEGattStandardHeartRateCharacteristic = null
        connectedBLEGattBatteryCharacteristic = null
        connectedBLEGattTimestampCharacteristic = null
        connectedBLEGattStandardDeviceInformationService = null
        connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic = null
        connectedBLEGattStandardDeviceInformationModelNumberCharacteristic = null
        connectedBLEGattStandardDeviceInformationModelSerialCharacteristic = null
        connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic = null
        connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic = null
        queuedECGDataRequest = false
        queuedHeartRateDataRequest = false
        actionQueue.clear()
        actionQueueWaitingForResponse = false

        connectedDeviceECGMode = null

        connectedBLEManufacturerName = null
        connectedBLEModelNumber = null
        connectedBLEModelSerial = null
        connectedBLEHardwareRevision = null
        connectedBLEFirmwareRevision = null
        this.connectedBLEPairedAppId = null
        this.connectedBLEPairedUserId = null

        onStandardDeviceInformationModelSerialReceivedListener = null
        onStandardDeviceInformationFirmwareRevisionReceivedListener = null
        onStandardDeviceInformationHardwareRevisionReceivedListener = null
        onEcgSignalQualityDataReceivedListener = null
        onECGPairedAppIdReceivedListener = null
        onECGPairedUserIdReceivedListener = null

        lastReceivedHeartRateData = null

        // A file download cut off by the disconnection leaves its file closed.
        connectedBLESelectedFileOutputStream?.close()
        connectedBLESelectedFileOutputStream = null

        // Cancelling the timers stops the periodic reads, and nulling them lets the next request
        // method start a fresh timer.
        if (batteryVoltageReadTimer != null) {
            batteryVoltageReadTimer!!.cancel()
            batteryVoltageReadTimer = null
        }

        if (ecgSignalQualityReadTimer != null) {
            ecgSignalQualityReadTimer!!.cancel()
            ecgSignalQualityReadTimer = null
        }
    }
}
