package com.alletro.zive.bluetooth

import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.alletro.zive.R
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.graph.GraphPoint
import com.alletro.zive.network.ZiveAPIManager
import org.junit.Assert.assertTrue
import standin.Screen

private val Screen.navHost get() = (activities.first().get() as FragmentActivity).supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
val Screen.navController get() = navHost.navController
val Screen.currentFragment get() = navHost.childFragmentManager.fragments.first()

/** Puts a user in place as the log-in does, and opens the device list as it does. */
fun Screen.signIn(email: String = "ann@example.com", toDeviceList: Boolean = true): Screen {
    CredentialsStorageManager.getInstance().setStoredCredentials(CredentialsStorageManager.Credentials(email, ""))
    ZiveAPIManager.getInstance().setAccessToken("Bearer token-of-$email")
    if (toDeviceList) navController.navigate(R.id.action_welcomeFragment_to_pairDeviceFragment)
    return settle()
}

/** Signs in, picks the monitor from the device list and waits for the dashboard. */
fun Screen.pair(address: String): Screen = signIn().waitFor("the monitor in the list") { shows(address) }.tap(address)
    .waitFor("the dashboard") { navController.currentDestination?.id == R.id.dashboardFragment }

/** Signs in and connects the monitor through ZiveBluetoothManager, as the pairing screen does. */
fun Screen.connect(address: String): ZiveBluetoothManager.ConnectionResult {
    var result: ZiveBluetoothManager.ConnectionResult? = null
    ZiveBluetoothManager.getInstance().connect(address, top) { result = it }
    waitFor("the connection to $address") { result != null }
    return result!!
}

@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** The live-ECG handlers walk earlier points back so that each channel's points lie at least 4 ms apart. */
fun assertWalkedBack(channels: List<List<GraphPoint>>) = channels.forEach { points ->
    assertTrue(points.size > 20)
    assertTrue(points.zipWithNext().all { (a, b) -> b.timestamp - a.timestamp >= ZiveBluetoothDriver.ecgDataRate - 1 })
}
