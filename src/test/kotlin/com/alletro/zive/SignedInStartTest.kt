/*
 * Checks that a fresh start restores a signed-in state. A first Screen writes what a log-in leaves
 * behind: the server user and token, the stored email and the SDK's saved credentials. It then
 * closes. The second start lands on pairing because no device id is stored yet. Once an id is
 * stored, the third start opens the dashboard, connects the monitor and sends the saved token to
 * the API.
 */
package com.alletro.zive

import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.datastorage.LocalStorageManager
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.auth0.android.result.Credentials
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Backend
import standin.EcgMonitor
import standin.LocalServer
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class SignedInStartTest {
    @Test
    fun signedInTheAppStartsOnPairingOrOnTheDashboardOfThePairedDeviceWithTheStoredCredentials() {
        val monitor = EcgMonitor().apply { inRange() }
        Backend.install()
        val first = Screen().start()
        // What a log-in leaves behind: the user's email and the sign-in credentials.
        val context = RuntimeEnvironment.getApplication()
        LocalServer.users.getOrPut("ann@example.com") { LocalServer.User("ann@example.com") }
        LocalServer.accessTokens["token-ann"] = "ann@example.com"
        CredentialsStorageManager.getInstance().setStoredCredentials(CredentialsStorageManager.Credentials("ann@example.com", ""))
        // Saved with a one-hour expiry (now + 3600000 ms), so the next start finds valid
        // credentials; the access token is the one LocalServer maps to Ann.
        CredentialsManager(AuthenticationAPIClient(Auth0(context)), SharedPreferencesStorage(context))
            .saveCredentials(Credentials("", "token-ann", "Bearer", null, Date(System.currentTimeMillis() + 3600000), "openid"))
        // Closing ends every activity, so the next start is a new launch that can rely only on
        // stored state.
        first.close()

        val pairing = Screen().start()
        assertTrue(pairing.shows("Select your Zive device"))
        LocalStorageManager.getInstance().localUserInfoStorage!!.setPairedDeviceId(monitor.address)
        pairing.close()

        val dashboard = Screen().start()
        assertTrue(dashboard.shows("Data transfer details"))
        dashboard.waitFor("the connection") { monitor.isConnected }
        // The header joins the saved token type and access token, which shows the API manager was
        // fed the stored credentials.
        assertEquals("Bearer token-ann", dashboard.apiAuthorization())
    }
}
