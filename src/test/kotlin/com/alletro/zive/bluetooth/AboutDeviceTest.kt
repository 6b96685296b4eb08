/*
 * Opens AboutDeviceActivity for a connected monitor that has no firmware revision. It checks the
 * version lines and the unsupported-firmware dialog, then writes a serial number through
 * UpdateSerialNumberActivity and waits until the monitor holds it.
 */
package com.alletro.zive.bluetooth

import android.content.Intent
import com.alletro.zive.AboutDeviceActivity
import com.alletro.zive.UpdateSerialNumberActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class AboutDeviceTest {
    @Test
    fun aboutDeviceShowsTheVersionsAndUpdatesTheSerialNumber() {
        val monitor = EcgMonitor().apply { firmwareRevision = null }.inRange()
        val screen = Screen().start().signIn(toDeviceList = false)
        screen.connect(monitor.address)
        screen.top.startActivity(Intent(screen.top, AboutDeviceActivity::class.java))
        // With no firmware revision the FW line keeps its loading text, while the hardware version
        // and serial come from the monitor.
        screen.waitFor("the versions") { listOf("Device HW ver.: 1.0", "Device FW ver.: Loading...", "Device Serial: 1001").all { screen.shows(it) } }

        screen.tap("Install latest firmware")
        assertEquals(true, screen.shows("OTA firmware installation is not available on this version of Zive device."))
        screen.tap("OK").tap("Update serial number")
        assertEquals(UpdateSerialNumberActivity::class.java, screen.top.javaClass)
        // The typed decimal text must reach the monitor unchanged; afterwards the app returns to
        // the about screen.
        screen.type("Serial number", "305419896").tap("Update")
        screen.waitFor("the new serial number on the monitor") { monitor.serialNumber == "305419896" }
        assertEquals(AboutDeviceActivity::class.java, screen.top.javaClass)
    }
}
