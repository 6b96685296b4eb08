package com.alletro.zive

import androidx.navigation.fragment.findNavController
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.network.ZiveAPIManager
import standin.Backend
import standin.LocalServer
import standin.Screen

/** The app started against the stand-ins with a user signed in as the log-in leaves it. */
fun signedIn(email: String = "ann@example.com", knownToServer: Boolean = true): Screen {
    Backend.install()
    val screen = Screen().start()
    LocalServer.users.getOrPut(email) { LocalServer.User(email) }
    if (knownToServer) LocalServer.accessTokens["token-$email"] = email
    CredentialsStorageManager.getInstance().setStoredCredentials(CredentialsStorageManager.Credentials(email, ""))
    ZiveAPIManager.getInstance().setAccessToken("Bearer token-$email")
    return screen
}

/** Opens a screen of the navigation graph. */
fun Screen.open(destination: Int): Screen {
    (top as MainActivity).supportFragmentManager.findFragmentById(R.id.nav_host)!!.findNavController().navigate(destination)
    return settle()
}

/** Opens the dashboard, which connects the paired device, and waits until it is connected. */
fun Screen.dashboardConnected(): Screen = open(R.id.dashboardFragment)
    .waitFor("the connection") { !shows("Connecting to your Zive device") && ZiveBluetoothDriver.getInstance().isConnected() }
