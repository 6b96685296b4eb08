/*
 * Opens Ann's profile form through Create account and removes her from LocalServer once the form
 * is filled. It checks that the refused update shows the API error in a dialog and that OK leaves
 * the form open.
 */
package com.alletro.zive

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LocalServer

@RunWith(RobolectricTestRunner::class)
class UpdateUserInformationTest {
    @Test
    fun anUpdateTheServerRefusesShowsItsError() {
        val screen = signInScreen().tap("Create account")
        // Height is the last prefilled field, so a non-empty height means the profile has loaded.
        screen.waitFor("the profile") { screen.top.findViewById<TextView>(R.id.textViewHeight)?.text?.isNotEmpty() == true }
        LocalServer.users.remove("ann@example.com")
        screen.tap("Continue").waitFor("the error dialog") { screen.shows("Response.data is null!") }
        screen.tap("OK")
        assertTrue(screen.shows("Your information"))
    }
}
