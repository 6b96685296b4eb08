// Stand-in for the ECG monitor, the wearable Bluetooth LE device the app pairs with, which cannot be
// had here. It plays the device's side on Robolectric's Bluetooth shadows: it advertises the
// device's service to scans, answers connection requests, serves the characteristics that
// ZiveBluetoothDriver discovers (under the driver's own UUIDs), carries out what the app writes, and
// streams heart-rate, ECG and file-transfer notifications. All it does runs on its own thread, as
// Android delivers GATT callbacks off the main thread; requests on a link that is not connected get
// no answer.
//
// Command 0 (five zero bytes on the serial-number characteristic) ends the selected file (the oldest):
// after a completed transfer it deletes the file, after a partial one the transfer starts over; with
// nothing sent, the first command only rewinds and a second one in a row deletes the file. The last
// file is the one being recorded and is never deleted.
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

private val D = ZiveBluetoothDriver.Companion
private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

class EcgMonitor(val address: String = "C0:FF:EE:00:00:01", val name: String = "Zive ECG", var ecgMode: Int = 1) {
    /** As stored on the device: blank when new, otherwise what the app last wrote. */
    var pairedAppId: String = ""
    var pairedUserId: String = ""
    var manufacturerName = "Stand-in Devices"
    var modelNumber = "ECG-1"
    var serialNumber = "1001"
    var hardwareRevision = "1.0"
    /** Refuses writes of the paired app and user ids, as a device may that is not to be paired. */
    var refusesIds = false
    /** null: the device lacks the firmware revision characteristic. */
    var firmwareRevision: String? = "1.0.0"
    var batteryCentivolts = 372
    var signalQuality = 1
    var heartRate = 72
    var contact = true
    /** The device's clock as the app last set it (seconds since 1970), null until then. */
    @Volatile var timestamp: Long? = null
    /** Stored ECG files, oldest first; the last is the one being recorded. */
    val files: MutableList<Pair<String, ByteArray>> = Collections.synchronizedList(arrayListOf())
    var acceptsConnections: Boolean = true
        set(value) {
            field = value
            if (value) accept()
        }
    val isConnected: Boolean get() = connected != null

    private val thread = Executors.newSingleThreadScheduledExecutor { Thread(it, "ECG monitor $address").apply { isDaemon = true } }
    @Volatile private var connected: Link? = null
    private var pending: Link? = null
    private var sent = 0          // bytes of the selected file sent since it was selected or rewound
    private var armed = false     // the last command 0 found nothing sent, and nothing was sent since
    private var ticks = 0L
    private var lastHeartRate = 0L
    private var sample = 0L

    init {
        val now = System.currentTimeMillis() / 1000
        for (hours in 4 downTo 0) files.add((now - 3600 * hours).toString() to recording(if (hours == 0) 20 else 60))
    }

    /** Advertises the device's service to scans, with Bluetooth on; connection requests are answered. */
    fun inRange(): EcgMonitor {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        Shadow.extract<ShadowBluetoothDevice>(device).apply {
            setName(name)
            setGattConnectionInterceptor { gatt -> linkUp(gatt) }
        }
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(D.ZIVE_SERVICE.leastSignificantBits).putLong(D.ZIVE_SERVICE.mostSignificantBits).array()
        val shortName = name.toByteArray().take(8).toByteArray()
        val advertisement = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((shortName.size + 1).toByte(), 0x08) + shortName
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
            .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, System.nanoTime()))
        thread.scheduleWithFixedDelay({ guarded { tick() } }, 50, 50, TimeUnit.MILLISECONDS)
        return this
    }

    /** Drops the connection; the app sees a disconnect (and may reconnect if accepted). */
    fun drop() {
        val link = connected ?: return
        connected = null
        post { Shadow.extract<ShadowBluetoothGatt>(link.gatt).notifyDisconnection(address) }
    }

    /** ECG data as recorded in the current mode: the stream's packets, one after another. */
    fun recording(packets: Int): ByteArray {
        val bytes = ByteBuffer.allocate(20 * packets).apply { repeat(packets) { put(ecgPacket()) } }.array()
        sample = 0
        return bytes
    }

    private fun guarded(task: () -> Unit) = try { task() } catch (e: Throwable) { e.printStackTrace() }
    private fun post(task: () -> Unit) = thread.execute { guarded(task) }

    private fun linkUp(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val link = Link(gatt, shadow.gattCallback)
        shadow.setGattCallback(link)
        link.services.forEach { shadow.addDiscoverableService(it) }
        post { pending = link }
        if (acceptsConnections) accept()
    }

    /** Connects the latest request after a while, as setting up a link takes. */
    private fun accept() = thread.schedule({
        guarded {
            val link = pending?.takeIf { acceptsConnections } ?: return@guarded
            pending = null
            connected = link
            Shadow.extract<ShadowBluetoothGatt>(link.gatt).notifyConnection(address)
        }
    }, 100, TimeUnit.MILLISECONDS)

    private fun services(): List<BluetoothGattService> {
        fun characteristic(uuid: UUID, notifies: Boolean = false) =
            BluetoothGattCharacteristic(uuid, PROPERTY_READ or PROPERTY_WRITE or (if (notifies) PROPERTY_NOTIFY else 0), PERMISSION_READ or PERMISSION_WRITE).apply {
                value = ByteArray(0)
                if (notifies) addDescriptor(BluetoothGattDescriptor(CCCD, PERMISSION_READ or PERMISSION_WRITE))
            }
        fun service(uuid: UUID, vararg uuids: UUID?) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            uuids.filterNotNull().forEach { addCharacteristic(characteristic(it, it == D.ZIVE_ECG_CHARACTERISTIC || it == D.ZIVE_ECG_FILE_TRANSFER_CHARACTERISTIC || it == D.ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC)) }
        }
        return listOf(
            service(D.ZIVE_SERVICE, D.ZIVE_ECG_CHARACTERISTIC, D.ZIVE_ECG_MODE_CHARACTERISTIC, D.ZIVE_BATTERY_CHARACTERISTIC, D.ZIVE_TIMESTAMP_CHARACTERISTIC,
                D.ZIVE_SERIAL_NUMBER_SET_CHARACTERISTIC, D.ZIVE_ECG_FILE_COUNT_CHARACTERISTIC, D.ZIVE_ECG_FILE_NAME_CHARACTERISTIC,
                D.ZIVE_ECG_FILE_TRANSFER_CHARACTERISTIC, D.ZIVE_ECG_FILE_SIZE_CHARACTERISTIC, D.ZIVE_ECG_DEVICE_ID_CHARACTERISTIC, D.ZIVE_ECG_PAIRED_APP_ID_CHARACTERISTIC,
                D.ZIVE_ECG_PAIRED_USER_ID_CHARACTERISTIC, D.ZIVE_ECG_SIGNAL_QUALITY_CHARACTERISTIC),
            service(D.ZIVE_STANDARD_HEART_RATE_SERVICE, D.ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC),
            service(D.ZIVE_STANDARD_DEVICE_INFORMATION_SERVICE, D.ZIVE_STANDARD_DEVICE_INFORMATION_MANUFACTURER_NAME_CHARACTERISTIC,
                D.ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_NUMBER_CHARACTERISTIC, D.ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_SERIAL_CHARACTERISTIC,
                D.ZIVE_STANDARD_DEVICE_INFORMATION_HARDWARE_REVISION_CHARACTERISTIC,
                D.ZIVE_STANDARD_DEVICE_INFORMATION_FIRMWARE_REVISION_CHARACTERISTIC.takeIf { firmwareRevision != null }))
    }

    private fun littleEndian(value: Long, size: Int) = ByteArray(size) { (value shr (8 * it)).toByte() }
    private fun readLittleEndian(bytes: ByteArray) = (1 until minOf(bytes.size, 5)).fold(0L) { sum, i -> sum or ((bytes[i].toLong() and 0xFF) shl (8 * (i - 1))) }

    private fun read(uuid: UUID): ByteArray = when (uuid) {
        D.ZIVE_ECG_MODE_CHARACTERISTIC -> byteArrayOf(ecgMode.toByte())
        D.ZIVE_BATTERY_CHARACTERISTIC -> littleEndian(batteryCentivolts.toLong(), 2)
        D.ZIVE_ECG_SIGNAL_QUALITY_CHARACTERISTIC -> byteArrayOf(signalQuality.toByte())
        D.ZIVE_ECG_PAIRED_APP_ID_CHARACTERISTIC -> pairedAppId.toByteArray()
        D.ZIVE_ECG_PAIRED_USER_ID_CHARACTERISTIC -> pairedUserId.toByteArray()
        D.ZIVE_ECG_FILE_COUNT_CHARACTERISTIC -> littleEndian(files.size.toLong(), 2)
        D.ZIVE_ECG_FILE_NAME_CHARACTERISTIC -> (files.firstOrNull()?.first ?: "").toByteArray()
        D.ZIVE_ECG_FILE_SIZE_CHARACTERISTIC -> littleEndian((files.firstOrNull()?.second?.size ?: 0).toLong(), 4)
        D.ZIVE_ECG_DEVICE_ID_CHARACTERISTIC -> address.toByteArray()
        D.ZIVE_STANDARD_DEVICE_INFORMATION_MANUFACTURER_NAME_CHARACTERISTIC -> manufacturerName.toByteArray()
        D.ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_NUMBER_CHARACTERISTIC -> modelNumber.toByteArray()
        D.ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_SERIAL_CHARACTERISTIC -> serialNumber.toByteArray()
        D.ZIVE_STANDARD_DEVICE_INFORMATION_HARDWARE_REVISION_CHARACTERISTIC -> hardwareRevision.toByteArray()
        D.ZIVE_STANDARD_DEVICE_INFORMATION_FIRMWARE_REVISION_CHARACTERISTIC -> firmwareRevision.orEmpty().toByteArray()
        else -> ByteArray(0)
    }

    private fun write(uuid: UUID, bytes: ByteArray) {
        when (uuid) {
            D.ZIVE_TIMESTAMP_CHARACTERISTIC -> if (bytes.size == 5 && bytes[0] == 0.toByte()) timestamp = readLittleEndian(bytes)
            D.ZIVE_SERIAL_NUMBER_SET_CHARACTERISTIC -> when {
                bytes.size == 5 && bytes[0] == 1.toByte() -> serialNumber = readLittleEndian(bytes).toInt().toString()
                bytes.size == 5 && bytes.all { it == 0.toByte() } -> endSelectedFile()
            }
            D.ZIVE_ECG_PAIRED_APP_ID_CHARACTERISTIC -> pairedAppId = String(bytes)
            D.ZIVE_ECG_PAIRED_USER_ID_CHARACTERISTIC -> pairedUserId = String(bytes)
        }
    }

    private fun endSelectedFile() {
        val file = files.firstOrNull() ?: return
        val deletes = sent >= file.second.size || (sent == 0 && armed)
        armed = sent == 0 && !armed
        sent = 0
        if (deletes && files.size > 1) files.removeAt(0)
    }

    private fun sendFile(link: Link) {
        if (connected !== link || D.ZIVE_ECG_FILE_TRANSFER_CHARACTERISTIC !in link.notifying) return
        val bytes = files.firstOrNull()?.second ?: return
        if (sent >= bytes.size) return
        val chunk = bytes.copyOfRange(sent, minOf(sent + 20, bytes.size))
        sent += chunk.size
        armed = false
        link.notify(D.ZIVE_ECG_FILE_TRANSFER_CHARACTERISTIC, chunk)
        post { sendFile(link) }
    }

    private fun tick() {
        val link = connected ?: return
        ticks++
        if (System.currentTimeMillis() - lastHeartRate >= 1000 && D.ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC in link.notifying) {
            lastHeartRate = System.currentTimeMillis()
            link.notify(D.ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC, byteArrayOf((if (contact) 0x06 else 0x04).toByte(), heartRate.toByte()))
        }
        if (D.ZIVE_ECG_CHARACTERISTIC in link.notifying) repeat(if (ecgMode == 3) 5 else 2) { link.notify(D.ZIVE_ECG_CHARACTERISTIC, ecgPacket()) }
    }

    /** 50 ms of ECG at 200 samples a second: mode 3 has two sets of three leads (II, I, III), others five samples of one. */
    private fun ecgPacket(): ByteArray {
        val packet = ByteArray(20)
        fun put(at: Int, lead: Double) {
            val period = 12000 / heartRate.coerceAtLeast(1)
            val t = (sample % period).toInt()
            val millivolts = if (!contact) 0.0 else when {
                t < 8 -> 1.0 - Math.abs(t - 4) / 4.0
                t in 40 until 80 -> 0.25 * sin(Math.PI * (t - 40) / 40)
                else -> 0.0
            }
            val level = 4194304 + (millivolts * lead * 5872).toInt()
            packet[at] = (level shr 16).toByte(); packet[at + 1] = (level shr 8).toByte(); packet[at + 2] = level.toByte()
        }
        if (ecgMode == 3) for (i in 0..1) {
            packet[i * 10] = ticks.toByte()
            listOf(1.0, 0.6, 0.4).forEachIndexed { j, lead -> put(i * 10 + 1 + j * 3, lead) }
            sample++
        } else for (i in 0..4) {
            packet[i * 4] = ticks.toByte()
            put(i * 4 + 1, 1.0)
            sample++
        }
        return packet
    }

    /** One connection as the device sees it; it stands between the shadow and the app's callback. */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        val services = services()
        val notifying: MutableSet<UUID> = hashSetOf()

        fun notify(uuid: UUID, value: ByteArray) {
            val characteristic = services.flatMap { it.characteristics }.first { it.uuid == uuid }
            characteristic.value = value
            app.onCharacteristicChanged(gatt, characteristic, value)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // the link is down at once; the app hears of it on the device's thread
            if (newState == BluetoothProfile.STATE_DISCONNECTED && connected === this) connected = null
            post { app.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = post {
            if (connected === this) app.onServicesDiscovered(gatt, status)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) = post {
            if (connected === this) {
                val answer = read(characteristic.uuid)
                characteristic.value = answer
                app.onCharacteristicRead(gatt, characteristic, answer, status)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val bytes = characteristic.value.clone()
            post {
                if (connected === this) {
                    val refused = refusesIds && (characteristic.uuid == D.ZIVE_ECG_PAIRED_APP_ID_CHARACTERISTIC || characteristic.uuid == D.ZIVE_ECG_PAIRED_USER_ID_CHARACTERISTIC)
                    if (!refused) write(characteristic.uuid, bytes)
                    app.onCharacteristicWrite(gatt, characteristic, if (refused) BluetoothGatt.GATT_WRITE_NOT_PERMITTED else status)
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val enable = descriptor.value?.firstOrNull()?.let { it.toInt() != 0 } ?: false
            post {
                if (connected === this) {
                    val uuid = descriptor.characteristic.uuid
                    if (enable) notifying.add(uuid) else notifying.remove(uuid)
                    app.onDescriptorWrite(gatt, descriptor, status)
                    if (uuid == D.ZIVE_ECG_FILE_TRANSFER_CHARACTERISTIC) sendFile(this)
                }
            }
        }
    }
}
