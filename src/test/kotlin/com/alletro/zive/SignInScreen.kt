package com.alletro.zive

import com.alletro.zive.network.ZiveAPIManager
import java.net.URI
import standin.Backend
import standin.LocalServer
import standin.Screen
import standin.SignIn

/** The app started against the stand-ins, the host's browser answering the sign-in pages, where
 *  [user] signs in. Ann is known to the server, with her profile. */
fun signInScreen(user: String = "ann@example.com"): Screen {
    SignIn.install()
    Backend.install()
    LocalServer.users.getOrPut("ann@example.com") { LocalServer.User("ann@example.com").apply {
        name = "Ann"; surname = "Lee"; sex = "FEMALE"; dateOfBirth = "1990-05-14"; weight = 60; height = 168 } }
    SignIn.nextUser = user
    return Screen().apply { browser = SignIn::open }.start()
}

/** The Authorization header of the API manager's requests, as the server receives it. */
fun Screen.apiAuthorization(): String? {
    var header: String? = null
    var seen = false
    LocalServer.route(URI(BuildConfig.API_SERVER_URL).path) {
        header = it.requestHeaders.getFirst("Authorization")
        seen = true
        LocalServer.reply(it, 200, "{}")
    }
    ZiveAPIManager.getInstance().getSequentialRecordings { _, _ -> }
    waitFor("an API request") { seen }
    Backend.install()
    return header
}

/** The app's activities end, as when it is closed. */
fun Screen.close() = activities.asReversed().forEach { it.pause().stop().destroy() }
