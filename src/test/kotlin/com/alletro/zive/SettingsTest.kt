/*
 * Runs the settings screen end to end against an EcgMonitor, signing in through the web first.
 * settings() brings the monitor into range and signs in through signInScreen. It then taps the
 * monitor's name to pair and opens Settings from the dashboard, returning once the serial number
 * appears. The first test checks the version texts, visits the profile and firmware screens, then
 * logs out. After log-out it checks the web log-out page, the cleared credentials and API header,
 * the dropped connection and the forgotten paired id. The second test unpairs a monitor that has
 * no firmware revision.
 */
package com.alletro.zive

import com.alletro.zive.bluetooth.dfu.DfuActivity
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.datastorage.LocalStorageManager
import com.alletro.zive.datastorage.LocalUserInfoStorage
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.EcgMonitor
import standin.Screen

/** Signed in through the web, the monitor paired, then Settings from the dashboard. */
fun settings(monitor: EcgMonitor): Screen {
    monitor.inRange()
    val screen = signInScreen().tap("Log in")
    screen.waitFor("the monitor") { screen.shows(monitor.name) }.tap(monitor.name)
    screen.waitFor("the dashboard") { screen.shows("Settings") }.tap("Settings")
    // The serial number is read from the monitor, so waiting for it means the caller gets the
    // details page with its device data filled in.
    return screen.waitFor("the device details") { screen.shows(monitor.serialNumber) }
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsShowVersionsOpenUserInformationAndFirmwareUpdateAndLogOutOnTheWeb() {
        val monitor = EcgMonitor()
        val screen = settings(monitor)
        // The app's version name and both of the monitor's revisions must all appear on the page;
        // firmwareRevision is nullable, hence the !!.
        assertTrue(listOf(BuildConfig.VERSION_NAME, monitor.firmwareRevision!!, monitor.hardwareRevision).all { screen.shows(it) })

        screen.tap("Update user information").waitFor("the profile") { screen.shows("Lee") }
        assertTrue(screen.shows("Update") && !screen.shows("Skip"))
        screen.back().tap("Install latest firmware")
        assertTrue(screen.top is DfuActivity)
        screen.back().waitFor("settings") { screen.top is MainActivity && screen.shows("Log out") }

        // Read before logging out, because the final check opens this user's storage with the hash
        // and log-out clears the stored credentials.
        val user = CredentialsStorageManager.getInstance().getUsernameAs128bitHash()!!
        screen.tap("Log out").waitFor("the welcome screen") { screen.shows("Create account") }
        assertTrue(screen.browsed.last().startsWith(standin.SignIn.domain + "v2/logout?"))
        val context = RuntimeEnvironment.getApplication()
        assertFalse(CredentialsManager(AuthenticationAPIClient(Auth0(context)), SharedPreferencesStorage(context)).hasValidCredentials())
        assertNull(CredentialsStorageManager.getInstance().getStoredCredentials())
        // An empty string, not null, means the request still carried an Authorization header, only
        // with no token in it.
        assertEquals("", screen.apiAuthorization())
        screen.waitFor("the monitor let go") { !monitor.isConnected }
        // The paired-device id is kept per user, so it is looked up under the hash saved before
        // log-out.
        assertNull(LocalUserInfoStorage().apply { initialize(user, screen.top) }.getPairedDeviceId())
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsUnpairTest {
    @Test
    fun firmwareUpdateIsNotSupportedWithoutItsCharacteristicAndUnpairOpensPairing() {
        // Without a firmware revision the app treats over-the-air installation as unavailable.
        val monitor = EcgMonitor().apply { firmwareRevision = null }
        val screen = settings(monitor).tap("Install latest firmware")
        assertTrue(screen.shows("OTA firmware installation is not available"))
        screen.tap("OK").tap("Unpair Zive device").waitFor("the pair-device screen") { screen.shows("Select your Zive device") }
        // Unpairing clears the current user's stored paired-device id before the pairing screen
        // opens.
        assertNull(LocalStorageManager.getInstance().localUserInfoStorage!!.getPairedDeviceId())
        screen.waitFor("the monitor let go") { !monitor.isConnected }
    }
}
