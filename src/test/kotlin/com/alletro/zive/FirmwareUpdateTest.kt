/*
 * Runs firmware updates against a monitor in 3-channel mode with a DfuTarget playing on the
 * screen. With the 3ch file missing from the server an alert appears. With the file restored it is
 * flashed while progress texts show, and the monitor reconnects. With the target aborting, the
 * monitor reconnects without a second flash, and the driver's update status is back to unknown.
 */
package com.alletro.zive

import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.bluetooth.dfu.DfuActivity
import com.alletro.zive.datastorage.LocalStorageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend
import standin.DfuTarget
import standin.EcgMonitor

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    @Test
    fun theFirmwareForTheDevicesModeIsFlashedWithProgressThenItReconnects() {
        val monitor = EcgMonitor(ecgMode = 3).inRange()
        val screen = signedIn("ia@example.com")
        val target = DfuTarget(monitor).playOn(screen)
        LocalStorageManager.getInstance().localUserInfoStorage!!.setPairedDeviceId(monitor.address)
        screen.dashboardConnected()
        // The second of the two sorted names, the 3ch file, is taken out of the server and saved
        // so it can be restored for the second attempt.
        val threeChannels = Backend.firmware.keys.sorted()[1]
        val saved = Backend.firmware.remove(threeChannels)!!
        screen.tap("Settings").tap("Install latest firmware")
        screen.waitFor("the alert") { screen.shows("Unable to correctly identify firmware binary files in server.") }
        screen.tap("OK").waitFor("the update screen to close") { screen.top !is DfuActivity }

        Backend.firmware[threeChannels] = saved
        screen.tap("Install latest firmware")
        val seen = hashSetOf<String>()
        screen.waitFor("the update and the reconnection", 20000) {
            // Texts are collected on every poll because the progress messages show only briefly
            // and would be missed by a single check at the end.
            seen.addAll(screen.texts())
            target.flashed.isNotEmpty() && screen.top !is DfuActivity && monitor.isConnected
        }
        assertArrayEquals(Backend.firmware[threeChannels], target.flashed.single())
        assertTrue(seen.containsAll(listOf("Installing...", "Enabling DFU mode...", "Process in progress... 60%", "Reconnecting...")))

        // an aborted update reconnects the monitor and closes the update screen as well
        target.aborts = true
        val driver = ZiveBluetoothDriver.getInstance()
        // The tap waits until the reconnected driver reports the firmware revision characteristic,
        // so the update starts from a fully read device.
        screen.waitFor("the device details") { driver.isDeviceInformation_FirmwareRevisionCharacteristicAvailable() }.tap("Install latest firmware")
        screen.waitFor("the abort and the reconnection", 20000) { screen.top !is DfuActivity && monitor.isConnected && driver.isConnected() }
        // Still one flashed image: the aborted attempt flashed nothing.
        assertEquals(1, target.flashed.size)
        assertEquals(ZiveBluetoothDriver.FirmwareUpdateStatus.unknown, driver.firmwareUpdateStatus)
    }
}
