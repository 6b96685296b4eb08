/*
 * Scans for Bluetooth LE devices that advertise one service UUID, lists them, and opens the
 * pairing screen with the device the user taps. When the view is created, both lists are cleared.
 * On an emulator a single placeholder row is added; on other devices permissions are checked for
 * the SDK level before scanning starts. Scan results, with duplicate addresses dropped, are
 * appended to discoveredDevices and to the adapter together, so a row index finds its device.
 * isScanning guards starting and stopping, and scanningTimeoutFuture holds the one pending timeout
 * or restart task, which back press and onDestroyView cancel.
 */
package com.alletro.zive.fragments

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.ParcelUuid
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.alletro.zive.DeviceNameAdapter
import com.alletro.zive.DeviceUtils
import com.alletro.zive.R
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.network.ZiveAPIManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Request code passed with the system prompt that asks the user to turn Bluetooth on.
 */
const val REQUEST_ENABLE_BT = 456
/**
 * Permission request codes matched in onRequestPermissionsResult; only the coarse code is passed
 * to a request in this class.
 */
const val PERMISSION_REQUEST_FINE_LOCATION = 458
const val PERMISSION_REQUEST_COARSE_LOCATION = 457

class PairDeviceFragment : Fragment() {
    /**
     * Built on first use, so it needs the fragment to be attached to an activity. It is null when
     * the device has no Bluetooth adapter. No locking is done because it is read only from
     * main-thread callbacks and tasks.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager =
            requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }
    private fun isDisabled(bluetoothAdapterParam: BluetoothAdapter) = !bluetoothAdapterParam.isEnabled

    /**
     * Registered as a property initializer so that registration happens before the fragment is
     * created. Scanning starts only if every requested permission is granted. An empty result map
     * also starts it, because all() is true on an empty collection.
     */
    private val activityResultLauncher =
        registerForActivityResult(
            ActivityResultContracts
                .RequestMultiplePermissions()
        ) { permissions ->
            val granted = permissions.entries.all { it.value }
            if (granted) {
                startScanning()
            }
        }

    /**
     * Kept so onDestroyView can unregister the back handler.
     */
    private var backCallbackObject: OnBackPressedCallback? = null
    val deviceNameAdapter = DeviceNameAdapter()
    /**
     * Index i here matches row i of deviceNameAdapter, because onScanResult appends to both in the
     * same step and onViewCreated clears both.
     */
    private val discoveredDevices = ArrayList<BluetoothDevice>()
    /**
     * The latest pending task: the 12000 ms timeout, the 500 ms restart, or the 1000 ms retry
     * after error -99. Each task sets it to null before it acts.
     */
    private var scanningTimeoutFuture: ScheduledFuture<*>? = null
    /**
     * Makes startScanning and stopScanning no-ops when repeated, so a second start adds no second
     * timeout.
     */
    private var isScanning: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs a host that is an AppCompatActivity with a support action bar; otherwise the cast
        // or the !! throws.
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        actionBar!!.hide()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_pair_device, container, false)

        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = deviceNameAdapter

        // The listener receives the row index. On a real device the scan is stopped before
        // navigating, so no results are appended after leaving. The chosen BluetoothDevice, which
        // is Parcelable, goes under the key "discoveredDevice". On an emulator discoveredDevices
        // is empty and only the placeholder row exists, so no bundle is sent.
        deviceNameAdapter.setOnItemClickListener {
            if (!DeviceUtils.instance.isEmulator()) {
                Log.d("Zive", "Connecting to " + discoveredDevices[it].address)
                FirebaseCrashlytics.getInstance().log("Connecting to device " + discoveredDevices[it].address)
                stopScanning()
                val bundle = bundleOf("discoveredDevice" to discoveredDevices[it])
                findNavController().navigate(R.id.action_pairDeviceFragment_to_pairingFragment, bundle)
            } else {
                findNavController().navigate(R.id.action_pairDeviceFragment_to_pairingFragment)
            }
        }

        // Added to the activity's dispatcher without a lifecycle owner, so it stays active until
        // remove() is called here or in onDestroyView.
        val callback = object : OnBackPressedCallback(
            true // default to enabled
        ) {
            override fun handleOnBackPressed() {
                stopScanning()
                scanningTimeoutFuture?.cancel(false)
                scanningTimeoutFuture = null

                // Leaving this screen by back ends the session and erases stored credentials
                // before navigating.
                ZiveAPIManager.instance.logout()
                CredentialsStorageManager.instance.clear()

                // getBackStackEntry throws when the destination is not on the back stack. The
                // catch then opens the welcome screen and pops this fragment inclusively, so back
                // cannot return here.
                try {
                    // Go back if the welcome screen is on the back stack, otherwise open it
                    findNavController().getBackStackEntry(R.id.welcomeFragment)
                    findNavController().popBackStack()
                } catch (e: Exception) {
                    val navigationOptions = NavOptions.Builder()
                        .setPopUpTo(R.id.pairDeviceFragment, true)
                        .build()
                    findNavController().navigate(R.id.welcomeFragment, null, navigationOptions)
                }
                // Unregisters itself so later back presses reach the next handler.
                remove()
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(callback)

        backCallbackObject = callback

        return view
    }

    /**
     * Runs on each new view, so a recreated view starts with an empty, aligned list and a fresh
     * scan.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        discoveredDevices.clear()
        deviceNameAdapter.clear()
        if (DeviceUtils.instance.isEmulator()) {
            deviceNameAdapter.add("DUMMY")
        } else {
            startScanningWithCheckingPermissions()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()

        backCallbackObject?.remove()
        // The scan and its restarts end with the view; onViewCreated starts them again.
        stopScanning()
        scanningTimeoutFuture?.cancel(false)
        scanningTimeoutFuture = null
    }

    /**
     * Only the first grant result decides. Each when block reacts to one request code, and both
     * start scanning on a grant.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d("Zive", "onRequestPermissionsResult")
        when (requestCode) {
            PERMISSION_REQUEST_COARSE_LOCATION -> {
                when {
                    grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                        startScanning()
                    }
                    else -> {
                        Log.e("ScanDeviceActivity", "FAILED!!!")
                    }
                }
            }
        }
        when (requestCode) {
            PERMISSION_REQUEST_FINE_LOCATION -> {
                when {
                    grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                        startScanning()
                    }
                    else -> {
                        Log.e("ScanDeviceActivity", "FAILED!!!")
                    }
                }
            }
        }

    }

    /**
     * Linear search by MAC address over all devices found so far.
     */
    private fun isDeviceAddressDiscovered(address: String): Boolean {
        return (discoveredDevices.any { e -> e.address == address })
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            Log.d("ScanDeviceActivity", "onScanResult()")
            // Results without a device or an address are ignored, so the two lists keep their
            // alignment.
            if (result?.device == null ||
                result.device.address == null
            ) {
                Log.e("ScanDeviceActivity", "result?.device?.address is null.")
                return
            }

            // Low-latency scanning reports the same device repeatedly; comparing addresses keeps
            // one row per device.
            if (isDeviceAddressDiscovered(result.device.address)) return

            discoveredDevices.add(result.device)
            // A device with no advertised name shows as "null (address)", because Kotlin string
            // concatenation prints null.
            deviceNameAdapter.add(result.device.name + " (" + result.device.address + ")")

            Log.d("ScanDeviceActivity", "onScanResult(): ${result.device?.address} - ${result.device?.name}")
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e("ScanDeviceActivity", "onScanFailed $errorCode")

            FirebaseCrashlytics.getInstance().log("onScanFailed $errorCode")

            // After a registration failure the scan is marked as stopped, so a later startScanning
            // can try again, and the adapter is turned off. No restart is scheduled on this path.
            if (ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED == errorCode) {
                isScanning = false

                if (bluetoothAdapter != null) {
                    bluetoothAdapter?.disable()
                }
                return
            }
            // On error code -99 the pending timeout is cancelled, the scan is stopped, and a new
            // scan starts 1000 ms later, timed by a fresh single-thread executor and run on the main
            // thread, where the scan results and clicks are handled.
            if (-99 == errorCode) {
                scanningTimeoutFuture?.cancel(false)
                scanningTimeoutFuture = null
                stopScanning()

                val executor = Executors.newSingleThreadScheduledExecutor()
                scanningTimeoutFuture =
                    executor.schedule({ activity?.runOnUiThread {
                        // Cleared before startScanning so the timeout that call schedules is the
                        // one kept. If the fragment is detached, activity is null and the restart
                        // is skipped.
                        scanningTimeoutFuture = null
                        startScanning()
                    } }, 1000, TimeUnit.MILLISECONDS)
                // shutdown() only refuses new tasks; the delayed restart already queued still
                // runs.
                executor.shutdown()
            }

        }
    }

    /**
     * Only devices advertising ZiveBluetoothDriver.ZIVE_SERVICE are reported to scanCallback.
     */
    private fun getScanFilters(): List<ScanFilter> {
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(ZiveBluetoothDriver.ZIVE_SERVICE))
            .build()
        return listOf(filter)
    }

    private fun startScanningWithCheckingPermissions() {
        // Asks the user to enable Bluetooth but does not wait for the answer; the permission
        // checks below run at once.
        if (bluetoothAdapter != null && isDisabled(bluetoothAdapter!!)) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }


        // Each when compares PERMISSION_GRANTED with the check result. S and later need
        // BLUETOOTH_SCAN (CONNECT is requested along with it); Q through R need fine location; M
        // through P need coarse location. A missing permission goes to the launcher, whose
        // callback starts scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (PackageManager.PERMISSION_GRANTED) {
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.BLUETOOTH_SCAN
                ),
                -> {
                    startScanning()
                }
                else -> {
                    activityResultLauncher.launch(
                        arrayOf(
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                        )
                    )
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            when (PackageManager.PERMISSION_GRANTED) {
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                -> {
                    startScanning()
                }
                else -> {
                    activityResultLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    )
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            when (PackageManager.PERMISSION_GRANTED) {
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                -> {
                    startScanning()
                }
                else -> {
                    println("activityResultLauncher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION))")
                    activityResultLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    )
                }
            }
        } else when (ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        )) {
            PackageManager.PERMISSION_GRANTED -> {
                Log.d("Zive", "Manifest.permission.ACCESS_COARSE_LOCATION already granted.")
                startScanning()
            }
            else -> {
                // Below M, the request goes through the host activity's parent with the coarse
                // request code, and it is skipped when a rationale should be shown first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity?.parent!!,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                ) {
                    ActivityCompat.requestPermissions(
                        activity?.parent!!,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        PERMISSION_REQUEST_COARSE_LOCATION
                    )
                }
            }
        }

    }

    /**
     * A report delay of 0 delivers each result as it arrives instead of in batches. For example,
     * if nothing is found in 12000 ms, the scan stops, restarts 500 ms later, and the cycle
     * repeats about every 12.5 s until a device appears.
     */
    private fun startScanning() {
        Log.d("Zive", "_startScanning")
        if (isScanning) return
        // bluetoothLeScanner is null when Bluetooth is off, and then no scan is started.
        val bleScanner = bluetoothAdapter?.bluetoothLeScanner
        bleScanner?.startScan(
            getScanFilters(),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L).build(),
            scanCallback
        )

        isScanning = true

        // Restart the scan after a short pause if nothing was found within the timeout. Each
        // executor's thread ends once its task has run; the tasks run on the main thread, as the
        // scan results and clicks do.
        val executor = Executors.newSingleThreadScheduledExecutor()
        scanningTimeoutFuture =
            executor
                .schedule({ activity?.runOnUiThread {
                    scanningTimeoutFuture = null
                    // Once any device has been found, the timeout does nothing and the scan runs
                    // until stopScanning is called.
                    if (discoveredDevices.size == 0) {
                        stopScanning()

                        val restartExecutor = Executors.newSingleThreadScheduledExecutor()
                        scanningTimeoutFuture =
                            restartExecutor.schedule(
                                { activity?.runOnUiThread {
                                    scanningTimeoutFuture = null
                                    startScanning()
                                } }, 500,
                                TimeUnit.MILLISECONDS
                            )
                        restartExecutor.shutdown()
                    }
                } }, 12000, TimeUnit.MILLISECONDS)
        executor.shutdown()
    }

    /**
     * Uses the same scanCallback instance that was passed to startScan, which is how the platform
     * identifies the scan to stop.
     */
    private fun stopScanning() {
        Log.d("Zive", "_stopScanning")
        if (!isScanning) return
        val bleScanner = bluetoothAdapter?.bluetoothLeScanner
        bleScanner?.stopScan(scanCallback)
        isScanning = false
    }
}
