package com.alletro.zive

import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.auth0.android.result.Credentials
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Base64
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.LocalServer

@RunWith(RobolectricTestRunner::class)
class UpdateUserInformationTest {
    @Test
    fun updateSendsTheValuesToTheServerAndShowsTheErrorOfAnUnknownUser() {
        val email = "ann@example.com"
        val screen = signedIn(email, knownToServer = false)
        val context = RuntimeEnvironment.getApplication()
        fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        CredentialsManager(AuthenticationAPIClient(Auth0(context)), SharedPreferencesStorage(context)).saveCredentials(Credentials(
            part("{\"alg\":\"none\"}") + "." + part("{\"email\":\"$email\"}") + ".x", "token-$email", "Bearer", null, Date(System.currentTimeMillis() + 3600000), "openid"))
        screen.open(R.id.updateUserInformationFragment)
        screen.type("First name", "Ann").type("Last name", "Smith").type("Sex", "FEMALE")
            .type("Date of birth", LocalDate.of(1990, 3, 7).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)))
            .type("Weight", "61").type("Height", "170")

        screen.tap("Continue").waitFor("the error dialog") { screen.shows("Response.data is null!") }
        screen.tap("OK")

        LocalServer.accessTokens["token-$email"] = email
        screen.tap("Continue").waitFor("the pair-device screen") { !screen.shows("Your information") }
        val user = LocalServer.users[email]!!
        assertEquals(listOf("Ann", "Smith", "FEMALE", "1990-03-07", 61, 170), listOf(user.name, user.surname, user.sex, user.dateOfBirth, user.weight, user.height))
    }
}
