package com.alletro.zive.bluetooth

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class ReconnectTest {
    @Test
    fun theDashboardReconnectsAfterADropAndOffersToUnpairMeanwhile() {
        val monitor = EcgMonitor().inRange()
        val screen = Screen().start().pair(monitor.address)
        monitor.acceptsConnections = false
        monitor.drop()
        screen.waitFor("the connecting bar") { screen.shows("Connecting to your Zive device...") }
        screen.waitFor("the unpair offer", 15000) { screen.shows("Unable to connect. Tap here to unpair the device.") }
        monitor.acceptsConnections = true
        screen.waitFor("the bar to go") { !screen.shows("Unable to connect.") }
        assertTrue(monitor.isConnected && ZiveBluetoothDriver.getInstance().isConnected())
    }
}
