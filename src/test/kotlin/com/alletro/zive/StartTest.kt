/*
 * Launches MainActivity directly through Robolectric, with no sign-in setup. One test checks that
 * the welcome destination shows its three buttons; the other checks that Help starts a view intent
 * for the help page.
 */
package com.alletro.zive

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() brings the activity to resumed; idling the main looper then runs the posted
        // work, such as the navigation host's first navigation, before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun startShowsTheWelcomeScreen() {
        val activity = start()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        // The nav host's current destination, not only the visible buttons, must be the welcome
        // fragment.
        assertEquals(R.id.welcomeFragment, navHost.navController.currentDestination!!.id)
        assertEquals(listOf("Log in", "Create account", "Help"),
            listOf(R.id.logInButton, R.id.createAccountButton, R.id.helpButton).map { activity.findViewById<Button>(it).text.toString() })
    }

    @Test
    fun helpOpensTheHelpPageInABrowser() {
        val activity = start()
        activity.findViewById<Button>(R.id.helpButton).performClick()
        // Robolectric records started intents instead of launching them, so the test reads the
        // browser intent from the activity's shadow.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://www.app-help.example", intent.dataString)
    }
}
