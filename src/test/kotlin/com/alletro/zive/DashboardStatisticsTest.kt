/*
 * Checks that the dashboard computes heart-rate statistics from the server's recent recordings,
 * shows them, and stores them locally, then shows the stored copy once the server has nothing.
 */
package com.alletro.zive

import android.widget.TextView
import com.alletro.zive.datastorage.LocalStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class DashboardStatisticsTest {
    /**
     * Reads the four statistic fields in the order average, beat count, minimum, maximum; "--" is
     * their text until statistics arrive.
     */
    private fun shown(screen: Screen) = listOf(R.id.textViewAvgHeartRate, R.id.textViewBeatCount, R.id.textViewMinHeartRate, R.id.textViewMaxHeartRate)
        .map { screen.top.findViewById<TextView>(it).text.toString() }

    @Test
    fun statisticsOfTheLastHourAreShownStoredAndRestored() {
        val screen = signedIn("gu@example.com")
        // Two 400-sample recordings at 60 and 100 bpm, ten seconds apart, both marked uploaded
        // now. The stored average of 85.6 is shown as "85", so the display drops the fraction
        // rather than rounding.
        for ((rate, start) in listOf(60 to 1700000000L, 100 to 1700000010L))
            Backend.recordings.add(Backend.Recording("r$rate", "gu@example.com", 1).apply {
                fileName = "$start"; bytes = EcgMonitor().apply { heartRate = rate }.recording(400); uploadedAt = System.currentTimeMillis() })
        screen.open(R.id.dashboardFragment).waitFor("the statistics") { shown(screen)[0] != "--" }
        assertEquals(listOf("85", "27", "60", "100"), shown(screen))
        assertTrue(screen.shows("Showing statistics from"))
        assertEquals(85.6, LocalStorageManager.getInstance().localUserInfoStorage!!.getLatestStatisticsInformation()!!.getDouble("avgHeartrate"), 0.01)

        // With the server's recordings gone, the same four values must come from the stored
        // statistics.
        Backend.recordings.clear()
        screen.open(R.id.dashboardFragment)
        assertEquals(listOf("85", "27", "60", "100"), shown(screen))
    }
}
