/*
 * Builds the app's screen flow in code when the activity is created. It initializes the two
 * storage singletons, attaches a NavHostFragment, registers each screen as a fragment destination
 * with its outgoing actions, and chooses the first screen from the stored credentials and pairing
 * state. The graph is handed to the nav controller last, once every destination and the start
 * destination are in place.
 */
package com.alletro.zive

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.NavAction
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.datastorage.LocalStorageManager
import com.alletro.zive.fragments.DashboardFragment
import com.alletro.zive.fragments.PairDeviceFragment
import com.alletro.zive.fragments.PairingFragment
import com.alletro.zive.fragments.SettingsFragment
import com.alletro.zive.fragments.UpdateUserInformationFragment
import com.alletro.zive.fragments.WelcomeFragment
import com.alletro.zive.fragments.dashboard.DashboardHistoryLogFragment
import com.alletro.zive.fragments.dashboard.DashboardLocallyStoredFileListFragment
import com.alletro.zive.fragments.dashboard.DataTransferDetailsFragment
import com.alletro.zive.fragments.dashboard.LiveECGFragment
import com.alletro.zive.fragments.dashboard.SequentialRecordingsFragment

/**
 * Hosts the screens. The navigation graph is built here in code, with ids from res/values/ids.xml.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Both managers are set up before the graph is built, because the start-destination choice
        // below reads stored credentials and the paired device id through them.
        CredentialsStorageManager.getInstance().initialize(this)
        LocalStorageManager.getInstance().initialize(applicationContext, this)

        val navHost = NavHostFragment()
        // commitNow attaches the host synchronously, so its navController exists when it is read
        // on the next line; making it the primary navigation fragment lets it take system back
        // presses for its back stack.
        supportFragmentManager.beginTransaction().replace(R.id.nav_host, navHost).setPrimaryNavigationFragment(navHost).commitNow()
        val provider = navHost.navController.navigatorProvider
        // The graph uses the NavGraphNavigator from the same provider as its destinations, so the
        // controller can navigate within it.
        val graph = NavGraph(provider.getNavigator(NavGraphNavigator::class.java))
        // Local helper that creates one fragment destination with the given id and class name.
        // Each pair maps an action id to a destination id, and the finished destination is added
        // to the graph.
        fun add(id: Int, fragment: Class<out Fragment>, vararg actions: Pair<Int, Int>) {
            val destination = FragmentNavigator.Destination(provider.getNavigator(FragmentNavigator::class.java))
            destination.id = id
            destination.className = fragment.name
            // NavAction is given only the target id, with no navigation options or default
            // arguments, so every transition uses the defaults.
            actions.forEach { (action, to) -> destination.putAction(action, NavAction(to)) }
            graph.addDestination(destination)
        }
        // The welcome screen leads either straight to device pairing or first to the
        // user-information form.
        add(R.id.welcomeFragment, WelcomeFragment::class.java,
            R.id.action_welcomeFragment_to_pairDeviceFragment to R.id.pairDeviceFragment,
            R.id.action_welcomeFragment_to_updateUserInformationFragment to R.id.updateUserInformationFragment)
        add(R.id.updateUserInformationFragment, UpdateUserInformationFragment::class.java,
            R.id.action_updateUserInformationFragment_to_pairDeviceFragment to R.id.pairDeviceFragment)
        add(R.id.pairDeviceFragment, PairDeviceFragment::class.java,
            R.id.action_pairDeviceFragment_to_pairingFragment to R.id.pairingFragment)
        add(R.id.pairingFragment, PairingFragment::class.java,
            R.id.action_pairingFragment_to_dashboardFragment to R.id.dashboardFragment)
        // The dashboard is the hub, with four outgoing actions: settings, live ECG, data transfer
        // details and sequential recordings.
        add(R.id.dashboardFragment, DashboardFragment::class.java,
            R.id.action_dashboardFragment_to_settingsFragment to R.id.settingsFragment,
            R.id.action_dashboardFragment_to_liveECGFragment to R.id.liveECGFragment,
            R.id.action_dashboardFragment_to_dataTransferDetailsFragment to R.id.dataTransferDetailsFragment,
            R.id.action_dashboardFragment_to_sequentialRecordingsFragment to R.id.sequentialRecordingsFragment)
        // From settings the user-information form can be reopened, and that form leads on to
        // pairing.
        add(R.id.settingsFragment, SettingsFragment::class.java,
            R.id.action_settingsFragment_to_updateUserInformationFragment to R.id.updateUserInformationFragment)
        // These screens and the two list screens further down have no outgoing actions, so leaving
        // them relies on the back stack.
        add(R.id.liveECGFragment, LiveECGFragment::class.java)
        add(R.id.sequentialRecordingsFragment, SequentialRecordingsFragment::class.java)
        add(R.id.dataTransferDetailsFragment, DataTransferDetailsFragment::class.java,
            R.id.action_dataTransferDetailsFragment_to_dashboardLocallyStoredFileListFragment to R.id.dashboardLocallyStoredFileListFragment,
            R.id.action_dataTransferDetailsFragment_to_dashboardHistoryLogFragment to R.id.dashboardHistoryLogFragment)
        add(R.id.dashboardLocallyStoredFileListFragment, DashboardLocallyStoredFileListFragment::class.java)
        add(R.id.dashboardHistoryLogFragment, DashboardHistoryLogFragment::class.java)
        // Signed in, the app opens on the dashboard of the paired device or on pairing.
        graph.startDestination = if (CredentialsStorageManager.getInstance().getStoredCredentials() == null) R.id.welcomeFragment
            else if (LocalStorageManager.getInstance().localUserInfoStorage?.getPairedDeviceId() != null) R.id.dashboardFragment
            else R.id.pairDeviceFragment
        // Assigning the graph makes the controller open the start destination. For example, with
        // no stored credentials the welcome screen opens even when a paired device id is stored.
        navHost.navController.graph = graph
    }
}
