/*
 * Tests the monthly list of recording runs. Recordings are placed on the server at offsets from
 * the start of this month and of earlier months. The screen must list each month's runs as "start
 * - end" rows in local time, page back with Previous, request a PDF for a tapped row, show an
 * error when the server no longer has the run, and keep a late server answer from moving the user
 * once they have left.
 */
package com.alletro.zive

import com.alletro.zive.bluetooth.navController
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class SequentialRecordingsTest {
    /**
     * First day of the current month; seconds gives the epoch second of local midnight on a date.
     */
    private val monthStart = LocalDate.now().withDayOfMonth(1)
    private fun seconds(date: LocalDate) = date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
    private val format = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
    /**
     * Builds the expected row text with both ends formatted in the system time zone, joined by " -
     * ".
     */
    private fun row(from: Long, to: Long) = listOf(from, to).joinToString(" - ") { Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).format(format) }

    /**
     * Adds one 20-byte recording per start second, with the start as its file name and the email
     * plus start as its id.
     */
    private fun record(email: String, vararg starts: Long) = starts.forEach { start ->
        Backend.recordings.add(Backend.Recording("$email$start", email, 1).apply { fileName = "$start"; bytes = ByteArray(20) })
    }

    /**
     * Keeps only texts shaped like a date range, so headers and buttons are not counted as rows.
     */
    private fun rows(screen: Screen) = screen.texts().filter { it.matches(Regex("\\d{4}-.* - \\d{4}-.*")) }

    @Test
    fun monthsListTheirRunsAndATapRequestsThePdf() {
        val screen = signedIn("ed@example.com")
        // 86400 + 36000 seconds after local midnight on the 1st, which is 10:00:00 on the 2nd
        // unless a clock change falls in between.
        val thisMonth = seconds(monthStart) + 86400 + 36000
        val lastMonth = seconds(monthStart.minusMonths(1)) + 86400
        // The two starts one second apart appear as one run from thisMonth to thisMonth + 1. The
        // lone start last month gives a row whose two ends are equal.
        record("ed@example.com", thisMonth, thisMonth + 1, lastMonth)
        screen.open(R.id.sequentialRecordingsFragment).waitFor("the list") { rows(screen).isNotEmpty() }
        assertTrue(screen.shows(monthStart.month.toString()))
        assertEquals(listOf(row(thisMonth, thisMonth + 1)), rows(screen))
        screen.tap("Previous")
        assertTrue(screen.shows(monthStart.minusMonths(1).month.toString()))
        assertEquals(listOf(row(lastMonth, lastMonth)), rows(screen))

        screen.tap(row(lastMonth, lastMonth)).waitFor("the success dialog") { screen.shows("sent directly to your email") }
        // The PDF request carries the email and the run's bounds in milliseconds, here both
        // lastMonth * 1000.
        assertEquals(Triple("ed@example.com", lastMonth * 1000, lastMonth * 1000), Backend.pdfRequests.single())
        screen.tap("OK")

        screen.open(R.id.sequentialRecordingsFragment).waitFor("the list") { rows(screen).isNotEmpty() }
        // With the server's recordings gone, tapping a row must show the error dialog and send no
        // second PDF request.
        Backend.recordings.clear()
        screen.tap(row(thisMonth, thisMonth + 1)).waitFor("the error dialog") { screen.shows("Server resonded with an error.") }
        assertEquals(1, Backend.pdfRequests.size)
    }

    @Test
    fun aMonthListsOnlyRunsWhollyWithinIt() {
        val screen = signedIn("fa@example.com")
        val lastMonth = seconds(monthStart.minusMonths(1))
        // The starts one second on either side of last month's start are expected as one run
        // crossing the boundary, so it is listed in neither month. lastMonth + 60 stands alone in
        // last month, and the month before shows no rows.
        record("fa@example.com", seconds(monthStart) + 60, lastMonth - 1, lastMonth + 1, lastMonth + 60)
        screen.open(R.id.sequentialRecordingsFragment).waitFor("the list") { rows(screen).isNotEmpty() }
        assertEquals(listOf(row(seconds(monthStart) + 60, seconds(monthStart) + 60)), rows(screen))
        screen.tap("Previous")
        assertEquals(listOf(row(lastMonth + 60, lastMonth + 60)), rows(screen))
        screen.tap("Previous")
        assertEquals(emptyList<String>(), rows(screen))
        assertTrue(screen.shows("No recordings for this month."))
    }

    @Test
    fun leavingBeforeTheServerAnswersLeavesTheAnswerUnshown() {
        val screen = signedIn("gi@example.com")
        val start = seconds(monthStart) + 60
        record("gi@example.com", start)
        // Answers are delayed by 1500 ms, and the test goes back at once and then waits 2500 ms.
        // The welcome screen must still be current after the late answer arrives.
        Backend.answerMillis = 1500
        screen.open(R.id.sequentialRecordingsFragment).back().settle(2500)
        assertEquals(R.id.welcomeFragment, screen.navController.currentDestination!!.id)

        Backend.answerMillis = 0
        screen.open(R.id.sequentialRecordingsFragment).waitFor("the list") { rows(screen).isNotEmpty() }
        Backend.answerMillis = 1500
        screen.tap(row(start, start)).back().settle(2500)
        assertEquals(R.id.welcomeFragment, screen.navController.currentDestination!!.id)
        // The PDF request still reached the server exactly once even though its answer came after
        // the user left.
        assertEquals(1, Backend.pdfRequests.count { it.first == "gi@example.com" })
        // The delay is reset because Backend's settings carry over to whatever runs next.
        Backend.answerMillis = 0
    }
}
