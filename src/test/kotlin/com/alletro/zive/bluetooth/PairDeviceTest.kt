/*
 * Covers the device list. Two monitors in range must both appear as name and address, and Back
 * from the list must return to the welcome screen with stored credentials and local user info
 * cleared. Another test reads the LE scanner through Robolectric's shadow and expects no active
 * scans once the activity is finished. The last test pairs a monitor built with defaults and
 * checks the ids written to it: the app's unique id without dashes, the username's 128-bit hash,
 * and the address saved as the paired device.
 */
package com.alletro.zive.bluetooth

import android.bluetooth.BluetoothAdapter
import com.alletro.zive.R
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.datastorage.LocalStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class PairDeviceTest {
    @Test
    fun theListShowsTheMonitorsInRangeAndBackLogsOut() {
        EcgMonitor().inRange()
        // The second monitor gets its own address and name, so both list rows can be told apart.
        EcgMonitor("C0:FF:EE:00:00:02", "Zive ECG 2").inRange()
        val screen = Screen().start().signIn()
        screen.waitFor("both monitors") { screen.shows("Zive ECG (C0:FF:EE:00:00:01)") && screen.shows("Zive ECG 2 (C0:FF:EE:00:00:02)") }
        screen.back()
        assertEquals(R.id.welcomeFragment, screen.navController.currentDestination!!.id)
        assertNull(CredentialsStorageManager.getInstance().getStoredCredentials())
        assertNull(LocalStorageManager.getInstance().localUserInfoStorage)
    }

    @Test
    fun theScanEndsWhenTheListIsLeftOtherwise() {
        EcgMonitor().inRange()
        val screen = Screen().start().signIn()
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        screen.waitFor("the scan") { scanner.activeScans.isNotEmpty() }
        // Finishing the activity leaves the list without Back, unlike the first test.
        screen.top.finish()
        screen.settle()
        assertTrue(scanner.activeScans.isEmpty())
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
