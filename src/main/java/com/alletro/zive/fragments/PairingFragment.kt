/*
 * Connects the phone to a Bluetooth device chosen on an earlier screen, then routes the user by
 * the outcome. newInstance puts the device into the arguments, and onCreate starts the connection
 * at once, before any view exists. On success the connection callback saves the device address as
 * the paired id and opens the dashboard. A pairedWithDifferentAppId result offers a dialog to
 * re-pair or disconnect, and any other result shows a one-button error. A back-press callback
 * added in onCreateView cancels a pending connection, and onDestroyView removes it.
 */
package com.alletro.zive.fragments

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.alletro.zive.DeviceUtils
import com.alletro.zive.R
import com.alletro.zive.bluetooth.ZiveBluetoothManager
import com.alletro.zive.datastorage.LocalStorageManager
import com.alletro.zive.fragments.utils.NotCancelableDialogFragment
import com.alletro.zive.fragments.utils.NotCancelableTwoButtonDialogFragment

// the fragment initialization parameters
private const val ARG_DISCOVEREDDEVICE = "discoveredDevice"

class PairingFragment : Fragment() {

    /**
     * Set only from the arguments in onCreate; the connect call and the success handlers use it
     * with !!, so a fragment created without the argument throws when it tries to connect.
     */
    var paramSelectedDevice: BluetoothDevice? = null
    /**
     * Held so onDestroyView can remove the callback, which is registered with the activity's
     * dispatcher rather than the view lifecycle.
     */
    private var _backCallbackObject: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Yields null when the key is absent, which leaves paramSelectedDevice null.
            paramSelectedDevice = it.getParcelable(ARG_DISCOVEREDDEVICE)
        }

        // On the emulator there is no device to connect to, so go straight to the dashboard.
        if (DeviceUtils.getInstance().isEmulator) {
            requireActivity().runOnUiThread { findNavController().navigate(R.id.action_pairingFragment_to_dashboardFragment) }
        }
        else {
            // onCreate already runs on the main thread, so runOnUiThread runs this block
            // immediately rather than queueing it.
            requireActivity().runOnUiThread {
                ZiveBluetoothManager.getInstance().connect(paramSelectedDevice!!.address, requireActivity()) { connectionResult ->
                    // A fragment already removed has no activity, and the result is dropped.
                    val activity = activity ?: return@connect
                    // The result may arrive on another thread, and the visibility check and
                    // navigation must run on the main thread.
                    activity.runOnUiThread {
                        if(!isVisible) {  // If we disconnect before we pair, this fragment is removed before the asynchronous result is returned, in case of which we don't need to update the UI.
                            return@runOnUiThread
                        }

                        // Results are compared by identity, and any value other than the two named
                        // ones falls through to the generic error.
                        if(connectionResult === ZiveBluetoothManager.ConnectionResult.successful) {
                            // If localUserInfoStorage is null the address is not saved, but
                            // navigation still goes ahead.
                            LocalStorageManager.getInstance().localUserInfoStorage?.setPairedDeviceId(paramSelectedDevice!!.address)
                            findNavController().navigate(R.id.action_pairingFragment_to_dashboardFragment)
                        }
                        else if(connectionResult === ZiveBluetoothManager.ConnectionResult.pairedWithDifferentAppId) {
                            _showAppIdPairingError()
                        }
                        else {
                            _showPairingError()
                        }
                    }

                }
            }
        }




    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val result = inflater.inflate(R.layout.fragment_pairing, container, false)

        // We intercept back pressed called from the user clicking the back button while the pairing is ongoing,
        // cancel the connection and then remove the callback.
        val backCallbackObject = object : OnBackPressedCallback(true) {
            // Cancelling before popping means a connection result that arrives later finds the
            // fragment no longer visible and returns early.
            override fun handleOnBackPressed() {
                println("[PairingFragment] handleOnBackPressed")

                    ZiveBluetoothManager.getInstance().cancelConnection()
                    findNavController().popBackStack()


                // Removing itself after one use lets later back presses reach the dispatcher's
                // other callbacks or the default behaviour.
                remove()
            }
        }

        // Added without a LifecycleOwner, so the dispatcher keeps it until remove() is called;
        // this is why both handleOnBackPressed and onDestroyView remove it.
        requireActivity().onBackPressedDispatcher.addCallback(backCallbackObject)
        _backCallbackObject = backCallbackObject


        return result
    }






    override fun onDestroyView() {
        super.onDestroyView()
        // Also runs after the callback has already removed itself on a back press, in which case
        // there is nothing left to remove.
        _backCallbackObject?.remove()
    }


    /**
     * Continue re-pairs the device that is already connected with the current user and app, while
     * Disconnect drops the connection and leaves the screen.
     */
    private fun _showAppIdPairingError() {
        val dialogFragment = NotCancelableTwoButtonDialogFragment("Pairing Failed\n\nThis Zive Device is paired with another smartphone. You can continue pairing, but the ECG data stored on the Zive Device will be deleted and will not be recoverable.",
                                                                    "Continue pairing and remove existing data",
                                                                    "Disconnect",
                                                                    {   // positive => continue
                                                                        ZiveBluetoothManager.getInstance().pairConnectedDeviceWithCurrentUserAndApp {
                                                                            if(it === ZiveBluetoothManager.PairingResult.successful) {
                                                                                // The address is saved before the navigation is
                                                                                // posted, so it is stored even when the activity is
                                                                                // gone and the navigation is skipped.
                                                                                LocalStorageManager.getInstance().localUserInfoStorage?.setPairedDeviceId(paramSelectedDevice!!.address)
                                                                                // The pairing result may arrive off the UI thread,
                                                                                // so navigation is posted to it, unless the screen
                                                                                // is gone by then.
                                                                                activity?.runOnUiThread {
                                                                                    findNavController().navigate(R.id.action_pairingFragment_to_dashboardFragment)
                                                                                }
                                                                            }
                                                                            else {
                                                                                activity?.runOnUiThread {
                                                                                    _showPairingError()
                                                                                }
                                                                            }
                                                                        }
                                                                    },
                                                                    {   // negative => disconnect
                                                                        println("DISCONNECT")
                                                                        ZiveBluetoothManager.getInstance().disconnect()
                                                                        // Disconnecting before popping back leaves no
                                                                        // connection open once the user has left this
                                                                        // screen.
                                                                        findNavController().popBackStack()
                                                                    })

        dialogFragment.show(parentFragmentManager, "error")
    }


    /**
     * The only button disconnects and returns to the previous destination, so the user has to
     * start the connection again from there.
     */
    private fun _showPairingError() {
        val dialogFragment = NotCancelableDialogFragment("Pairing Failed\n\nPlease try connecting to this device again.",
                                                                    "OK",
                                                                    {   ZiveBluetoothManager.getInstance().disconnect()
                                                                        findNavController().popBackStack()
                                                                    })

        dialogFragment.show(parentFragmentManager, "error")
    }


    companion object {

        /**
         * Lets Java callers call newInstance as a static method on PairingFragment.
         */
        @JvmStatic
        fun newInstance(discoveredDevice: BluetoothDevice) =
            PairingFragment().apply {
                arguments = Bundle().apply {
                    // Stored under the same key that onCreate reads, which is the only place
                    // paramSelectedDevice gets its value.
                    putParcelable(ARG_DISCOVEREDDEVICE, discoveredDevice)
                }
            }
    }
}
