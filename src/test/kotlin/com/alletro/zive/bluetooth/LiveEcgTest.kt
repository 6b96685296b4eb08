/*
 * Opens live ECG on a three-channel monitor and checks that the fragment fills three channels,
 * draws three graphs and keeps the screen on. The channel list is read from the fragment's private
 * _ecgData field by reflection and polled until each channel holds over 100 points. After Back,
 * the dashboard must be current and the keep-screen-on flag cleared, and assertWalkedBack checks
 * the collected points.
 */
package com.alletro.zive.bluetooth

import android.view.WindowManager
import com.alletro.zive.R
import com.alletro.zive.fragments.dashboard.LiveECGFragment
import com.alletro.zive.graph.GraphPoint
import com.alletro.zive.graph.GraphViewContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class LiveEcgTest {
    @Test
    fun liveEcgOfAThreeChannelMonitorDrawsThreeGraphs() {
        // the files to download keep the monitor from resting (30 s) before live ECG pauses the downloads
        val monitor = EcgMonitor(ecgMode = 3).inRange()
        val screen = Screen().start().pair(monitor.address)
        screen.waitFor("contact") { screen.shows("Status: contact detected") }.tap("Live ECG")
        val liveEcg = screen.currentFragment as LiveECGFragment
        val channels = liveEcg.field<List<List<GraphPoint>>>("_ecgData")
        screen.waitFor("three channels of ECG") { channels.size == 3 && channels.all { it.size > 100 } }
        assertEquals(3, liveEcg.requireView().findViewById<GraphViewContainer>(R.id.graphViewContainer).childCount)
        // A local function reads FLAG_KEEP_SCREEN_ON from the top activity's window, so the same
        // check runs before and after leaving live ECG.
        fun keepsScreenOn() = screen.top.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        assertTrue(keepsScreenOn())
        screen.tap("Back")
        assertEquals(R.id.dashboardFragment, screen.navController.currentDestination!!.id)
        assertEquals(false, keepsScreenOn())
        assertWalkedBack(channels)
    }
}
