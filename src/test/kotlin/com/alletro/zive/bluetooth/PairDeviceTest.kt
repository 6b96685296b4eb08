package com.alletro.zive.bluetooth

import com.alletro.zive.R
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.datastorage.LocalStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class PairDeviceTest {
    @Test
    fun theListShowsTheMonitorsInRangeAndBackLogsOut() {
        EcgMonitor().inRange()
        EcgMonitor("C0:FF:EE:00:00:02", "Zive ECG 2").inRange()
        val screen = Screen().start().signIn()
        screen.waitFor("both monitors") { screen.shows("Zive ECG (C0:FF:EE:00:00:01)") && screen.shows("Zive ECG 2 (C0:FF:EE:00:00:02)") }
        screen.back()
        assertEquals(R.id.welcomeFragment, screen.navController.currentDestination!!.id)
        assertNull(CredentialsStorageManager.getInstance().getStoredCredentials())
        assertNull(LocalStorageManager.getInstance().localUserInfoStorage)
    }

    @Test
    fun pairingABlankMonitorWritesTheIdsAndOpensTheDashboard() {
        val monitor = EcgMonitor().inRange()
        Screen().start().pair(monitor.address)
        assertEquals(LocalStorageManager.getInstance().getUniqueAppId().replace("-", ""), monitor.pairedAppId)
        assertEquals(CredentialsStorageManager.getInstance().getUsernameAs128bitHash(), monitor.pairedUserId)
        assertEquals(monitor.address, LocalStorageManager.getInstance().localUserInfoStorage!!.getPairedDeviceId())
    }
}
