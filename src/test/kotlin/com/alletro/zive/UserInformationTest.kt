/*
 * Covers the user-information form reached through Create account. The first test signs up an
 * unknown user and checks the server account, the stored credentials and the running upload
 * service. It then taps Skip while a slowed credential renewal is still pending and checks the
 * pairing screen survives its answer. The second test reads Ann's prefilled profile, picks a new
 * birth day and triggers the weight, height and empty-name checks. It then submits and checks the
 * server record and the reopened form.
 */
package com.alletro.zive

import android.widget.TextView
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.services.ECGFileUploadService
import com.google.android.material.textfield.TextInputLayout
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LocalServer
import standin.SignIn

@RunWith(RobolectricTestRunner::class)
class UserInformationTest {
    /**
     * Order matters: tests index into shown(), where 3 is the date of birth and 5 is the height.
     */
    private val fields = listOf(R.id.textViewName, R.id.textViewSurname, R.id.textViewSex, R.id.textViewDateOfBirth, R.id.textViewWeight, R.id.textViewHeight)
    /**
     * Dates are shown in the locale's long style, so expected texts use the same formatter;
     * date(14) is Ann's stored 1990-05-14.
     */
    private fun date(day: Int) = LocalDate.of(1990, 5, day).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG))

    @Test
    fun createAccountAddsTheUserAndOpensTheUserInformationScreenWhichSkipsToPairing() {
        val screen = signInScreen("new@example.com")
        // Delays the answer to the renewal so Skip can be tapped first; it is set back to 0 at the
        // end so later sign-ins answer at once.
        SignIn.renewalMillis = 2000
        screen.tap("Create account").waitFor("the user-information screen") { screen.shows("Your information") }
        assertTrue(LocalServer.users.containsKey("new@example.com"))
        assertEquals("new@example.com", CredentialsStorageManager.getInstance().getStoredCredentials()!!.username)
        assertTrue(screen.services.containsKey(ECGFileUploadService::class.java.name))
        // Skip before the form's renewal of the credentials answers, which then finds no form to fill
        screen.tap("Skip")
        assertTrue(screen.shows("Select your Zive device"))
        // A second token for the user means the renewal has answered; settling afterwards lets its
        // callback run before pairing is checked again.
        screen.waitFor("the renewal") { LocalServer.accessTokens.values.count { it == "new@example.com" } == 2 }.settle(500)
        assertTrue(screen.shows("Select your Zive device"))
        SignIn.renewalMillis = 0
    }

    @Test
    fun userInformationIsPrefilledPickedCheckedAndUpdated() {
        val screen = signInScreen().tap("Create account")
        val main = screen.activities.first().get()
        fun shown() = fields.map { main.findViewById<TextView>(it)?.text?.toString().orEmpty() }
        fun error(layout: Int) = main.findViewById<TextInputLayout>(layout).error?.toString()
        // Height is the last field filled, so a non-empty height means the whole profile has been
        // prefilled.
        screen.waitFor("the profile") { shown()[5].isNotEmpty() }
        assertEquals(listOf("Ann", "Lee", "FEMALE", date(14), "60", "168"), shown())

        // Tapping the shown date opens a picker; "20" picks the day and OK applies it, keeping the
        // month and year.
        screen.tap(date(14)).tap("20").tap("OK")
        assertEquals(date(20), shown()[3])

        val dialog = "All input fields must be properly filled in before submitting."
        screen.type("textViewWeight", "60.5").tap("Continue")
        assertTrue(screen.shows(dialog))
        // An invalid number gets both the shared dialog and its own error on the field's
        // TextInputLayout.
        assertEquals("Weight must be an integer.", error(R.id.textViewWeightLeyout))
        screen.tap("OK").type("textViewWeight", "61").type("textViewHeight", "1.7").tap("Continue")
        assertEquals("Height must be an integer.", error(R.id.textViewHeightLeyout))
        screen.tap("OK").type("textViewHeight", "170").type("textViewName", "").tap("Continue")
        // An empty name is caught too; only the shared dialog is checked for it.
        assertTrue(screen.shows(dialog))

        screen.tap("OK").type("textViewName", "Anna").tap("Continue")
        screen.waitFor("the pair-device screen") { screen.shows("Select your Zive device") }
        val user = LocalServer.users["ann@example.com"]!!
        // The server holds the picked date in ISO form and weight and height as integers, 61 and
        // 170, from the typed texts.
        assertEquals(listOf("Anna", "1990-05-20", 61, 170), listOf(user.name, user.dateOfBirth, user.weight, user.height))

        // Reopening the form reloads the profile; waiting for "Anna" makes sure the checked values
        // are the fresh ones.
        screen.open(R.id.updateUserInformationFragment).waitFor("the renewed profile") { shown()[0] == "Anna" }
        assertEquals(listOf("Anna", "Lee", "FEMALE", date(20), "61", "170"), shown())
    }
}
