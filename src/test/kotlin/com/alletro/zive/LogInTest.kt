/*
 * Tests login from the welcome screen. On success the username is stored, API calls carry a Bearer
 * token that the server maps to the user, pairing opens, and the upload service starts. On failure
 * the sign-in page is browsed, the welcome screen stays, and nothing is stored or started.
 */
package com.alletro.zive

import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.services.ECGFileUploadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LocalServer
import standin.SignIn

@RunWith(RobolectricTestRunner::class)
class LogInTest {
    @Test
    fun logInStoresTheUserSetsTheTokenOpensPairingAndStartsTheUploads() {
        val screen = signInScreen().tap("Log in")
        screen.waitFor("the pair-device screen") { screen.shows("Select your Zive device") }
        assertEquals("ann@example.com", CredentialsStorageManager.getInstance().getStoredCredentials()!!.username)
        val header = screen.apiAuthorization()!!
        assertTrue(header.startsWith("Bearer "))
        // The token after "Bearer " must be one the local server issued for this user.
        assertEquals("ann@example.com", LocalServer.accessTokens[header.removePrefix("Bearer ")])
        assertTrue(screen.services.containsKey(ECGFileUploadService::class.java.name))
    }

    @Test
    fun aFailedLogInStaysOnTheWelcomeScreen() {
        val screen = signInScreen("eve@example.com").tap("Log in")
        // Waiting for one browsed page and a single open activity ensures the sign-in answer has
        // come back without opening any further screen.
        screen.waitFor("the sign-in page to answer") { screen.browsed.isNotEmpty() && screen.activities.size == 1 }
        assertTrue(screen.browsed.single().startsWith(SignIn.domain + "authorize?"))
        assertTrue(screen.shows("Create account"))
        assertNull(CredentialsStorageManager.getInstance().getStoredCredentials())
        assertTrue(screen.services.isEmpty())
    }
}
