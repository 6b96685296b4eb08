/*
 * Connects EcgMonitors preloaded with different paired ids and checks the ConnectionResult for
 * each. A blank monitor is tried first with no user signed in, then two preloaded monitors after
 * signing in, then a blank monitor that refuses writes. Each monitor's stored ids are checked
 * after its attempt.
 */
package com.alletro.zive.bluetooth

import com.alletro.zive.bluetooth.ZiveBluetoothManager.ConnectionResult
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.datastorage.LocalStorageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EcgMonitor
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class ConnectOutcomesTest {
    @Test
    fun connectComparesTheIdsOnTheMonitorWithThisAppAndUser() {
        val screen = Screen().start()
        // The monitor holds the app id without its dashes.
        val appId = LocalStorageManager.getInstance().getUniqueAppId().replace("-", "")
        val other = "0123456789abcdef0123456789abcdef"
        // Connects, then disconnects and settles, so each monitor starts from an unconnected app.
        fun outcome(monitor: EcgMonitor) = screen.connect(monitor.inRange().address).also { ZiveBluetoothManager.getInstance().disconnect(); screen.settle() }

        // without a user, a blank monitor gets the app id but the connection fails
        val blank = EcgMonitor("C0:FF:EE:00:00:01")
        assertEquals(ConnectionResult.failedWithUnknownError, outcome(blank))
        // Without a signed-in user the app id is still written, but the user id stays empty and
        // the connect reports failure.
        assertEquals(appId to "", blank.pairedAppId to blank.pairedUserId)

        screen.signIn(toDeviceList = false)
        val userId = CredentialsStorageManager.getInstance().getUsernameAs128bitHash()!!
        // Index 0 holds this app's and user's ids, index 1 foreign ones; the index also makes each
        // address distinct.
        val outcomes = listOf(appId to userId, other to other).mapIndexed { i, (app, user) ->
            outcome(EcgMonitor("C0:FF:EE:00:01:0$i").apply { pairedAppId = app; pairedUserId = user })
        }
        // Matching ids connect; foreign ids are reported as paired with another app and user
        // instead of failing outright.
        assertEquals(listOf(ConnectionResult.successful, ConnectionResult.pairedWithDifferentAppAndUserId), outcomes)

        // a blank monitor that refuses the ids fails the connection
        val refusing = EcgMonitor("C0:FF:EE:00:02:00").apply { refusesIds = true }
        assertEquals(ConnectionResult.failedWithUnknownError, outcome(refusing))
        // Refused writes leave both ids empty on the monitor.
        assertEquals("" to "", refusing.pairedAppId to refusing.pairedUserId)
    }
}
