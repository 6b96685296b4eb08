/*
 * Shows ConnectedDeviceActivity for a connected monitor. It checks the title and telemetry, then
 * drops the link while reconnects are refused so the disconnected dialog appears. It then allows
 * the reconnect and checks that ECG samples flow again. Last it opens About through the menu and
 * taps the fab, which leaves the monitor disconnected.
 */
package com.alletro.zive.bluetooth

import android.content.Intent
import androidx.appcompat.widget.Toolbar
import com.alletro.zive.AboutDeviceActivity
import com.alletro.zive.ConnectedDeviceActivity
import com.alletro.zive.R
import com.alletro.zive.graph.GraphPoint
import com.alletro.zive.graph.GraphViewContainer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class ConnectedDeviceTest {
    @Test
    fun theConnectedDeviceScreenShowsTheMonitorReconnectsAndOpensAbout() {
        val monitor = EcgMonitor().inRange()
        val screen = Screen().start().signIn(toDeviceList = false)
        assertEquals(ZiveBluetoothManager.ConnectionResult.successful, screen.connect(monitor.address))
        screen.top.startActivity(Intent(screen.top, ConnectedDeviceActivity::class.java).putExtra("isDataUploadRequired", false))
        val activity = screen.settle().top as ConnectedDeviceActivity
        assertEquals("Zive (C0:FF:EE:00:00:01)", activity.findViewById<Toolbar>(R.id.toolbar).title)
        // Heart rate and battery voltage can take a while to arrive, hence the longer wait.
        screen.waitFor("the telemetry", 15000) { screen.shows("Heart Rate: 72 bpm") && screen.shows("Battery Voltage: 3.72 V") }
        // The activity's _ecgData is fetched once; the later checks rely on the same list growing
        // as samples arrive.
        val channels = activity.field<List<List<GraphPoint>>>("_ecgData")
        assertEquals(1, activity.findViewById<GraphViewContainer>(R.id.graphViewContainer).childCount)

        // Refusing connections keeps the app on the dialog long enough to see it; accepting them
        // again lets the reconnect succeed.
        monitor.acceptsConnections = false
        monitor.drop()
        screen.waitFor("the reconnect dialog") { screen.shows("Device disconnected.") }
        monitor.acceptsConnections = true
        screen.waitFor("the reconnection") { !screen.shows("Device disconnected.") && monitor.isConnected }
        val before = channels[0].size
        // Over 100 new samples on channel 0 after reconnecting shows that streaming resumed, not
        // only the link.
        screen.waitFor("ECG again") { channels[0].size > before + 100 }

        shadowOf(activity).clickMenuItem(R.id.action_about)
        screen.settle()
        assertEquals(AboutDeviceActivity::class.java, screen.top.javaClass)
        screen.back()
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        screen.settle()
        // After the fab is tapped, the monitor reports no connection.
        assertEquals(false, monitor.isConnected)
        assertWalkedBack(channels)
    }
}
