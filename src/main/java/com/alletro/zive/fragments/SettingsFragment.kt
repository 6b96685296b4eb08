/*
 * Runs the settings screen: button handlers for going back, editing user information, starting a
 * firmware update, unpairing the device and logging out, plus text views filled with app and
 * device details. Firmware update starts a separate DFU activity only if the connected device
 * exposes the firmware-revision characteristic. Unpairing and logout both end by returning to a
 * target screen: they pop back to it if it is already on the back stack, otherwise they navigate
 * to it and remove the dashboard. Each resume asks the Bluetooth driver again for serial, firmware
 * and hardware revision, and the callbacks write them into the view.
 */
package com.alletro.zive.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.auth0.android.callback.Callback
import com.auth0.android.provider.WebAuthProvider
import com.alletro.zive.BuildConfig
import com.alletro.zive.R
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.bluetooth.ZiveBluetoothManager
import com.alletro.zive.bluetooth.dfu.DfuActivity
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.datastorage.LocalStorageManager
import com.alletro.zive.fragments.utils.NotCancelableDialogFragment
import com.alletro.zive.network.ZiveAPIManager

class SettingsFragment : Fragment()
{
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        view.findViewById<Button>(R.id.backButton).setOnClickListener { findNavController().popBackStack() }

        view.findViewById<Button>(R.id.buttonUpdateUserInformation).setOnClickListener { findNavController().navigate(R.id.action_settingsFragment_to_updateUserInformationFragment) }

        view.findViewById<Button>(R.id.buttonInstallLatestFirmware).setOnClickListener {
            // Devices that do not report the firmware-revision characteristic get an error dialog
            // instead of the DFU activity.
            if(ZiveBluetoothDriver.getInstance().isDeviceInformation_FirmwareRevisionCharacteristicAvailable()) {
                val ziveDFUActivityIntent = Intent(requireContext(), DfuActivity::class.java)
                startActivity(ziveDFUActivityIntent)
            } else {
                _showFirmwareUpdateError()
            }
        }

        view.findViewById<Button>(R.id.buttonUnpairZiveDevice).setOnClickListener {
            ZiveBluetoothManager.getInstance().disconnect()
            // The stored paired-device id is cleared after disconnecting. If the local user
            // storage is null, this step is skipped.
            LocalStorageManager.getInstance().localUserInfoStorage?.setPairedDeviceId(null)
            try {
                // This call is only a probe: getBackStackEntry throws when the pair screen is not
                // on the back stack, and that sends control to the catch branch.
                findNavController().getBackStackEntry(R.id.pairDeviceFragment)
                // With inclusive set to false, the pair screen stays on top and everything above
                // it is removed.
                findNavController().popBackStack(R.id.pairDeviceFragment, false)
            } catch (exception: Exception) {
                // Popping up to the dashboard inclusively removes the dashboard and every screen
                // above it before the pair screen is pushed. Back then cannot return to a screen
                // that expects a paired device.
                val navOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.dashboardFragment, true)
                    .build()
                findNavController().navigate(R.id.pairDeviceFragment, null, navOptions)
            }
        }

        view.findViewById<Button>(R.id.buttonLogout).setOnClickListener {
            val account = Auth0(requireContext())
            val authenticationApiClient = AuthenticationAPIClient(account)
            // The credentials manager reads the same shared-preferences storage that holds the
            // saved login, so clearing it later removes those credentials.
            val credentialsManager = CredentialsManager(authenticationApiClient, SharedPreferencesStorage(requireContext()))
            // The scheme has to match the app's Auth0 callback scheme so the browser can return to
            // the app after the web logout.
            WebAuthProvider.logout(account)
                .withScheme(getString(R.string.com_auth0_scheme))
                .start(requireContext(), object : Callback<Void?, AuthenticationException> {
                    override fun onSuccess(payload: Void?) {
                        // Local cleanup runs only after the web logout succeeds. The steps then go
                        // in order: stored credentials, paired id, API session, Bluetooth
                        // connection, app credential store, and finally navigation.
                        credentialsManager.clearCredentials()
                        // Before the API log-out, which drops the user's storage.
                        LocalStorageManager.getInstance().localUserInfoStorage?.setPairedDeviceId(null)
                        ZiveAPIManager.getInstance().logout()
                        ZiveBluetoothManager.getInstance().disconnect()
                        CredentialsStorageManager.getInstance().clear()
                        try {
                            // This uses the same back-stack probe as unpairing, but targets the
                            // welcome screen.
                            findNavController().getBackStackEntry(R.id.welcomeFragment)
                            findNavController().popBackStack(R.id.welcomeFragment, false)
                        } catch (exception: Exception) {
                            val navOptions = NavOptions.Builder()
                                .setPopUpTo(R.id.dashboardFragment, true)
                                .build()
                            findNavController().navigate(R.id.welcomeFragment, null, navOptions)
                        }
                    }

                    // When the web logout fails, no local state is cleared and the user stays on
                    // this screen.
                    override fun onFailure(error: AuthenticationException) {}
                })
        }

        /*
        * Changing the serial number is disabled in the UI.
        * */
        view.findViewById<Button>(R.id.buttonChangeSerialNumber).alpha = 0.4f
        view.findViewById<Button>(R.id.buttonChangeSerialNumber).isEnabled = false

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shows the version name that the build wrote into BuildConfig.
        requireView().findViewById<TextView>(R.id.textViewAppVersion).text = BuildConfig.VERSION_NAME
    }

    override fun onResume() {
        super.onResume()

        // Text views are set inside runOnUiThread because views may only be changed on the main
        // thread. An answer that comes after the user has left the screen is dropped.
        ZiveBluetoothDriver.getInstance().requestDeviceInformation_ModelSerial { modelSerialNumber -> activity?.runOnUiThread { view?.findViewById<TextView>(R.id.textViewSerialNumber)?.text = modelSerialNumber } }

        ZiveBluetoothDriver.getInstance().requestDeviceInformation_FirmwareRevision { firmwareRevision -> activity?.runOnUiThread { view?.findViewById<TextView>(R.id.textViewFirmwareVersion)?.text = firmwareRevision } }

        ZiveBluetoothDriver.getInstance().requestDeviceInformation_HardwareRevision { hardwareRevision -> activity?.runOnUiThread { view?.findViewById<TextView>(R.id.textViewHardwareVersion)?.text = hardwareRevision } }
    }

    private fun _showFirmwareUpdateError() {
        // The only action on the OK button is an empty lambda, so pressing it just closes the
        // dialog. The dialog is shown through the parent fragment manager with the tag "error".
        val notCancelableDialogFragment = NotCancelableDialogFragment("Not Supported\n\nOTA firmware installation is not available on this version of Zive device.", "OK", {})
        notCancelableDialogFragment.show(parentFragmentManager, "error")
    }
}
