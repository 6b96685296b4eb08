package com.alletro.zive.bluetooth

import com.alletro.zive.R
import com.alletro.zive.fragments.dashboard.LiveECGFragment
import com.alletro.zive.graph.GraphPoint
import com.alletro.zive.graph.GraphViewContainer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Test
    fun theDashboardShowsTheMonitorsTelemetryAndOpensLiveEcgOnlyWithContact() {
        // files to download keep the monitor busy past the first battery reading, 10 s in
        val monitor = EcgMonitor().apply { files.addAll(0, (1..4).map { "170000000$it" to recording(60) }) }.inRange()
        val screen = Screen().start().pair(monitor.address)
        val shown = listOf("3.72 V", "Heart rate: 72", "Status: contact detected", "Signal quality: good", "Data status: downloading from Zive device...")
        screen.waitFor("the telemetry", 20000) { shown.all { screen.shows(it) } && screen.texts().any { it.matches(Regex("Last activity: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) } }

        monitor.contact = false
        screen.waitFor("no contact") { screen.shows("Status: no contact") }.tap("Live ECG")
        assertEquals("Live ECG needs body contact.", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.dashboardFragment, screen.navController.currentDestination!!.id)

        monitor.contact = true
        screen.waitFor("contact") { screen.shows("Status: contact detected") }.tap("Live ECG")
        assertEquals(R.id.liveECGFragment, screen.navController.currentDestination!!.id)
        val liveEcg = screen.currentFragment as LiveECGFragment
        screen.waitFor("one channel of ECG") { liveEcg.field<List<List<GraphPoint>>>("_ecgData").firstOrNull()?.size ?: 0 > 100 }
        assertEquals(1, liveEcg.requireView().findViewById<GraphViewContainer>(R.id.graphViewContainer).childCount)
    }
}
