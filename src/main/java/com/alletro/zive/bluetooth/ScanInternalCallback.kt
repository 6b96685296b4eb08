/*
 * Turns the driver's three-argument scan callback into a per-device listener. It acts only on
 * deviceDiscovered events, using eventParam as an address to look the device up through the
 * callback, then logs the device and passes it to deviceCallback. Other event types, a null
 * parameter and an address that finds no device are all ignored.
 */
package com.alletro.zive.bluetooth

import android.bluetooth.BluetoothDevice
import com.alletro.zive.bluetooth.ZiveBluetoothDriver.ZiveBluetoothScanCallback

internal class ScanInternalCallback(private val deviceCallback: (device: BluetoothDevice) -> Unit) : Function3<
        ZiveBluetoothScanCallback,
        ZiveBluetoothScanCallback.EventType,
        String?, Unit> {
    override fun invoke(callback: ZiveBluetoothScanCallback, eventType: ZiveBluetoothScanCallback.EventType, eventParam: String?) {
        if (eventType == ZiveBluetoothScanCallback.EventType.deviceDiscovered) {
            if (eventParam != null) {
                val discoveredDevice = callback.getDiscoveredDeviceFromAddress(eventParam)
                if (discoveredDevice != null) {
                    println("[ZiveBluetoothDriver] device discovered ${discoveredDevice}")
                    deviceCallback(discoveredDevice)
                }
            }
        }
    }
}
