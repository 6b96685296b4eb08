/*
 * Pairs two monitors that already hold ids. One holds this user's hash but another app's id; the
 * other holds this app's id but another user's hash. The first must offer to re-pair: Disconnect
 * drops its connection and returns to the list, while continuing wipes its data down to one file,
 * writes this app's and user's ids and opens the dashboard. The second must show an error dialog
 * instead and keep its foreign user id.
 */
package com.alletro.zive.bluetooth

import com.alletro.zive.R
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.datastorage.LocalStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class PairingOutcomesTest {
    @Test
    fun aMonitorPairedElsewhereOffersToRepairAndOtherFailuresShowTheError() {
        val screen = Screen().start().signIn(toDeviceList = false)
        // The tests compare monitor ids to this value in its dashless form.
        val appId = LocalStorageManager.getInstance().getUniqueAppId().replace("-", "")
        val userId = CredentialsStorageManager.getInstance().getUsernameAs128bitHash()!!
        val otherApp = EcgMonitor().apply { pairedAppId = "0123456789abcdef0123456789abcdef"; pairedUserId = userId }.inRange()
        val otherUser = EcgMonitor("C0:FF:EE:00:00:02").apply { pairedAppId = appId; pairedUserId = "fedcba9876543210fedcba9876543210" }.inRange()
        screen.navController.navigate(R.id.action_welcomeFragment_to_pairDeviceFragment)
        // onTheList waits for the list destination with both addresses shown, so after each dialog
        // it also confirms that the dialog has closed back to the list.
        fun onTheList() = screen.waitFor("the device list") {
            screen.navController.currentDestination?.id == R.id.pairDeviceFragment && screen.shows(otherUser.address) && screen.shows(otherApp.address)
        }

        onTheList().tap(otherApp.address).waitFor("the re-pair dialog") { screen.shows("paired with another smartphone") }.tap("Disconnect")
        onTheList()
        assertFalse(otherApp.isConnected)

        screen.tap(otherUser.address).waitFor("the error dialog") { screen.shows("Please try connecting to this device again.") }.tap("OK")
        onTheList()
        assertEquals("fedcba9876543210fedcba9876543210", otherUser.pairedUserId)

        screen.tap(otherApp.address).waitFor("the re-pair dialog") { screen.shows("paired with another smartphone") }
            .tap("Continue pairing and remove existing data")
            .waitFor("the dashboard") { screen.navController.currentDestination?.id == R.id.dashboardFragment }
        assertEquals(1, otherApp.files.size)
        assertEquals(appId, otherApp.pairedAppId)
        assertEquals(userId, otherApp.pairedUserId)
    }
}
