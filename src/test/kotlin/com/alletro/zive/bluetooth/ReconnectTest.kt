/*
 * Drops an open connection while the monitor refuses new ones. The dashboard must show the
 * connecting bar, then, within 15 s, the unpair offer. The bar must clear once connections are
 * accepted again and both the monitor and the driver report connected. The second half drops again
 * and visits Settings: the bar must be back on return, and a connection made while Settings is
 * open must leave no bar after Back.
 */
package com.alletro.zive.bluetooth

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class ReconnectTest {
    @Test
    fun theDashboardReconnectsAfterADropAndOffersToUnpairMeanwhileAlsoAfterSettings() {
        val monitor = EcgMonitor().inRange()
        val screen = Screen().start().pair(monitor.address)
        // Refusing connections before the drop keeps the connection from coming straight back, so
        // the bar and then the unpair offer can be seen.
        monitor.acceptsConnections = false
        monitor.drop()
        screen.waitFor("the connecting bar") { screen.shows("Connecting to your Zive device...") }
        screen.waitFor("the unpair offer", 15000) { screen.shows("Unable to connect. Tap here to unpair the device.") }
        monitor.acceptsConnections = true
        screen.waitFor("the bar to go") { !screen.shows("Unable to connect.") }
        assertTrue(monitor.isConnected && ZiveBluetoothDriver.getInstance().isConnected())

        // back from settings the dashboard shows its bar again, and a connection meanwhile clears it
        monitor.acceptsConnections = false
        monitor.drop()
        screen.waitFor("the connecting bar") { screen.shows("Connecting to your Zive device...") }
        screen.tap("Settings").tap("Back")
        assertTrue(screen.shows("Connecting to your Zive device..."))
        screen.tap("Settings")
        monitor.acceptsConnections = true
        screen.waitFor("the connection") { monitor.isConnected && ZiveBluetoothDriver.getInstance().isConnected() }.settle(1000)
        screen.tap("Back")
        assertFalse(screen.shows("Connecting to your Zive device"))
    }

}
