/*
 * A stateless, single shared stop-scan handler whose only effect is a console line.
 */
package com.alletro.zive.bluetooth

import com.alletro.zive.bluetooth.ZiveBluetoothDriver.ZiveBluetoothScanCallback

// Callback for stopping scanning; only logs the event type
internal object StopScanningInternalCallback : Function3<
        ZiveBluetoothScanCallback,
        ZiveBluetoothScanCallback.EventType,
        String?, Unit> {
    override fun invoke(callback: ZiveBluetoothScanCallback, eventType: ZiveBluetoothScanCallback.EventType, param: String?) {
        // The callback object and string parameter go unused, so every event prints the same
        // format.
        println("[ZiveBluetoothDriver] stopScan callback ${eventType}")
    }
}
