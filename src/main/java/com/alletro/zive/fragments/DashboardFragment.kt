/*
 * Drives the dashboard screen: it shows live sensor readings pushed by the Bluetooth driver, a
 * data-transfer status refreshed every second, and heart statistics for the last hour fetched from
 * the server, and it manages a reconnection bar. Each reading or statistic is first written to a
 * cached field and then to a view if one exists, so onCreateView can replay the values after the
 * view is rebuilt. onCreate starts two background coroutine loops and a Bluetooth state listener,
 * and these run until onDestroy. onResume registers the driver callbacks and unpauses file
 * download, which the live-ECG button pauses before it navigates away. Each successful statistics
 * fetch is cached and persisted to local storage, and the next onCreate reloads it from there.
 */
package com.alletro.zive.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.auth0.android.callback.Callback
import com.auth0.android.result.Credentials
import com.alletro.zive.DeviceUtils
import com.alletro.zive.R
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.bluetooth.ZiveBluetoothManager
import com.alletro.zive.datastorage.LocalStorageManager
import com.alletro.zive.fragments.utils.ConnectionSnackBarView
import com.alletro.zive.network.ZiveAPIManager
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The only view reference kept is the snack bar; every other UI update looks views up again
 * through view or requireView, so a rebuilt view is picked up without any rebinding.
 */
class DashboardFragment : Fragment() {
    /**
     * These four hold the latest values delivered by the driver callbacks registered in onResume.
     * Each is null until its first delivery, and onCreateView reads them to fill the labels of a
     * newly created view.
     */
    private var _cachedHeartRate: Int? = null
    private var _cachedSensorContactStatus: ZiveBluetoothDriver.SensorContactStatus? = null
    private var _cachedBatteryVoltage: Int? = null
    private var _cachedSignalQuality: ZiveBluetoothDriver.EcgSignalQuality? = null
    /**
     * The last statistics result and the local time window it covers. onCreate fills them from
     * local storage, and each successful fetch replaces them; onCreateView shows the window only
     * when both ends are set.
     */
    private var _cachedAnalysisStatisticsResult: ZiveAPIManager.AnalysisStatisticsResult? = null
    private var _cachedAnalysisStatisticsResultFrom: LocalDateTime? = null
    private var _cachedAnalysisStatisticsResultTo: LocalDateTime? = null
    private var _connectionSnackBar: ConnectionSnackBarView? = null // only valid while the object is present in the view hierarchy.

    /**
     * Handles to the two polling loops started in onCreate. The loops run on their own
     * CoroutineScope rather than lifecycleScope, so they do not stop with the lifecycle and
     * onDestroy must cancel them.
     */
    private var _statisticsFetchJob : Job? = null
    private var _dataStatusUpdateJob : Job? = null
    private val _analysisStatisticsFetchTimer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The empty callback below is bound to this fragment's lifecycle and swallows back presses
        // while the dashboard is shown. The action bar is force-unwrapped, so this throws if the
        // activity has no support action bar.
        super.onCreate(savedInstanceState)

        // Intercept back button.
        requireActivity().onBackPressedDispatcher.addCallback(this) {}

        // Hide action bar.
        (activity as AppCompatActivity).supportActionBar!!.hide()

        // Attempt authentication with Auth0 in background.
        if (!ZiveAPIManager.getInstance().isSignedIn()) {
            // Credentials are requested only when the stored ones are still valid. On success the
            // token gets the Bearer prefix before it is handed to the API manager; on failure
            // nothing is set and the error is only printed.
            val account = Auth0(requireContext())
            val authenticationClient = AuthenticationAPIClient(account)
            val storage = SharedPreferencesStorage(requireContext())
            val credentialsManager = CredentialsManager(authenticationClient, storage)

            if(credentialsManager.hasValidCredentials())
                credentialsManager.getCredentials(object : Callback<Credentials, CredentialsManagerException> {
                    override fun onSuccess(result: Credentials) {
                        ZiveAPIManager.getInstance().setAccessToken("Bearer " + result.accessToken)
                    }

                    override fun onFailure(error: CredentialsManagerException) {
                        println(error)
                    }
                })
        }

        // Listen for Bluetooth state changes.
        ZiveBluetoothManager.getInstance().onStateChanged = { state ->
            println(state)
            if(state == ZiveBluetoothManager.State.restoringConnection) {
                // The bar is added to the view tree, so the work is posted to the UI thread. The
                // isVisible check keeps a bar from being built when no view is shown, since
                // _showConnectingSnackBar relies on requireView.
                requireActivity().runOnUiThread {
                    if (isVisible) {
                        _showConnectingSnackBar(true)
                        // Show "unpair" button after 12 seconds if we're still attempting to connect.
                        val executor = Executors.newSingleThreadScheduledExecutor()
                        executor.schedule({
                            requireActivity().runOnUiThread {
                                // If the bar was removed within the 12 seconds, this call does
                                // nothing because the field is null by then.
                                _showConnectingSnackBarUnpair()
                            }
                        }, 12, TimeUnit.SECONDS)
                        // The thread ends once the task has run.
                        executor.shutdown()
                    }
                }
            } else if(state == ZiveBluetoothManager.State.connectedAndAuthenticated) {
                // Only this state hides the bar; any other state leaves it as it is.
                requireActivity().runOnUiThread {
                    _showConnectingSnackBar(false)
                }
            }
        }

        // Load stored user information.
        val userInfo = LocalStorageManager.getInstance().localUserInfoStorage?.getLatestStatisticsInformation()
        // Restoring the stored statistics lets the dashboard show the last known numbers before
        // the first fetch completes. The two time strings go through LocalDateTime.parse, so they
        // must be in the ISO form that LocalDateTime.toString produces.
        if(userInfo != null) {
            _cachedAnalysisStatisticsResult = ZiveAPIManager.AnalysisStatisticsResult(
                userInfo.getDouble("avgHeartrate"),
                userInfo.getDouble("beatCount"),
                userInfo.getDouble("minHeartrate"),
                userInfo.getDouble("maxHeartrate"),
                userInfo.getBoolean("isAtrialFibrilationDetected"),
                userInfo.getBoolean("isAbnormalRhythmDetected"))
            val fromString = userInfo.getString("fromLocalDateTime")
            val toString = userInfo.getString("toLocalDateTime")
            _cachedAnalysisStatisticsResultFrom = LocalDateTime.parse(fromString)
            _cachedAnalysisStatisticsResultTo = LocalDateTime.parse(toString)
        }

        // Start data status update job.
        _dataStatusUpdateJob = startDataStatusUpdateJob()

        // Start statistics fetch job.
        _statisticsFetchJob = startStatisticsFetchJob()
    }

    /**
     * Clears the state listener so the manager no longer calls into this fragment, then cancels
     * both loops. Cancellation is cooperative, so each loop stops at its next delay or isActive
     * check.
     */
    override fun onDestroy() {
        super.onDestroy()

        ZiveBluetoothManager.getInstance().onStateChanged = null
        _analysisStatisticsFetchTimer.cancel()
        _dataStatusUpdateJob?.cancel()
        _statisticsFetchJob?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The bar is part of the view: a new view shows a bar of its own, and a later state change
        // has none to remove.
        _connectionSnackBar = null
    }

    /**
     * Builds the view, wires the navigation buttons and fills the labels from the cached fields. A
     * view recreated after returning from another screen therefore shows the last values at once
     * instead of the layout defaults.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dashboard, container, false)

        // Set button listeners.
        view.findViewById<Button>(R.id.buttonSettings).setOnClickListener {
            findNavController().navigate(R.id.action_dashboardFragment_to_settingsFragment)
        }
        view.findViewById<Button>(R.id.buttonShowLiveECG).setOnClickListener {
            // Check if sensor detects skin contact before proceeding (only if we have a valid status to check).
            val lastSensorData = ZiveBluetoothDriver.getInstance().lastReceivedHeartRateData
            // The button's alpha only dims it; it stays clickable, so the click itself checks the
            // driver's last heart-rate packet, whose second element is the contact status. A null
            // packet or any status other than contactDetected leads to the toast.
            if(lastSensorData != null && lastSensorData.second == ZiveBluetoothDriver.SensorContactStatus.contactDetected) {
                // Pause file download.
                ZiveBluetoothManager.getInstance().ecgFileDownloader.pause(true)

                // Navigate to LiveECGFragment.
                findNavController().navigate(R.id.action_dashboardFragment_to_liveECGFragment)
            }
            else { // Attempting to show live ECG without body contact.
                // The file download stays running in this case; it is paused only on the path that
                // leaves for the live ECG.
                Toast.makeText(context, "Live ECG needs body contact.", Toast.LENGTH_LONG).show()
            }
        }
        view.findViewById<Button>(R.id.buttonDataTransferDetails).setOnClickListener {
            // Navigate to "Data transfer details"-tab.
            findNavController().navigate(R.id.action_dashboardFragment_to_dataTransferDetailsFragment)
        }
        view.findViewById<Button>(R.id.buttonGeneratePDF).setOnClickListener {
            // Navigate to "Sequential Recordings"-tab.
            findNavController().navigate(R.id.action_dashboardFragment_to_sequentialRecordingsFragment)
        }

        // Show "ECG Live"-button as disabled by default until we receive a status packet indicating contact is made.
        view.findViewById<Button>(R.id.buttonShowLiveECG).alpha = 0.4f

        // Show "Request Cardiologist Review"-button as disabled.
        view.findViewById<Button>(R.id.buttonRequestCardiologistReview).alpha = 0.4f
        // Unlike the live ECG button, this one is actually disabled and ignores clicks. Nothing in
        // this class enables it again.
        view.findViewById<Button>(R.id.buttonRequestCardiologistReview).isEnabled = false

        // Replay cached values.
        if(_cachedBatteryVoltage != null)
            // The voltage is stored in hundredths of a volt, so a cached 372 is shown as 3.72 V;
            // onResume uses the same conversion.
            view.findViewById<TextView>(R.id.textViewBatteryVoltage).text = "${_cachedBatteryVoltage!!/100.0} V"
        if(_cachedHeartRate != null)
            view.findViewById<TextView>(R.id.textViewHeartRate).text = "Heart rate: $_cachedHeartRate"
        if(_cachedSensorContactStatus != null) {
            // Any status value other than the two named ones is shown as unknown, and the same
            // mapping is repeated in onResume.
            when (_cachedSensorContactStatus) {
                ZiveBluetoothDriver.SensorContactStatus.noContact -> view.findViewById<TextView>(R.id.textViewContactStatus).text =
                    "Status: no contact"
                ZiveBluetoothDriver.SensorContactStatus.contactDetected -> view.findViewById<TextView>(R.id.textViewContactStatus).text =
                    "Status: contact detected"
                else -> view.findViewById<TextView>(R.id.textViewContactStatus).text =
                    "Status: unknown"
            }

            // Only a cached contact status restores full opacity; otherwise the dimmed default set
            // above remains.
            if(_cachedSensorContactStatus == ZiveBluetoothDriver.SensorContactStatus.contactDetected)
                view.findViewById<Button>(R.id.buttonShowLiveECG).alpha = 1.0f
        }
        if(_cachedSignalQuality != null) {
            when (_cachedSignalQuality) {
                ZiveBluetoothDriver.EcgSignalQuality.good -> view.findViewById<TextView>(R.id.textViewSignalQuality).text =
                    "Signal quality: good"
                ZiveBluetoothDriver.EcgSignalQuality.bad -> view.findViewById<TextView>(R.id.textViewSignalQuality).text =
                    "Signal quality: bad"
                else -> view.findViewById<TextView>(R.id.textViewSignalQuality).text =
                    "Signal quality: unknown"
            }
        }
        if(_cachedAnalysisStatisticsResult != null) {
            // Each statistic is a nullable Double that toInt truncates, so 72.9 shows as 72. A
            // null field shows the text null, because toString is then called on a null value.
            view.findViewById<TextView>(R.id.textViewAvgHeartRate).text = _cachedAnalysisStatisticsResult!!.avgHeartrate?.toInt().toString()
            view.findViewById<TextView>(R.id.textViewBeatCount).text = _cachedAnalysisStatisticsResult!!.beatCount?.toInt().toString()
            view.findViewById<TextView>(R.id.textViewMinHeartRate).text = _cachedAnalysisStatisticsResult!!.minHeartrate?.toInt().toString()
            view.findViewById<TextView>(R.id.textViewMaxHeartRate).text = _cachedAnalysisStatisticsResult!!.maxHeartrate?.toInt().toString()

            // "Showing statistics from ..."
            if(_cachedAnalysisStatisticsResultFrom != null && _cachedAnalysisStatisticsResultTo != null) {
                // HH is the 24-hour field, so the window reads as, for example, 13:30:00 to
                // 14:30:00.
                val from = _cachedAnalysisStatisticsResultFrom!!.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                val to = _cachedAnalysisStatisticsResultTo!!.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                view.findViewById<TextView>(R.id.statisticsInfoTextView).text = "Showing statistics from $from to $to."
            }
        }

        return view
    }

    /**
     * Runs right after onCreateView. On an emulator it returns without showing the bar or
     * connecting. If no paired id is stored, the bar is still shown and the unpair prompt still
     * appears, but no connection is attempted.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If not connected, show the connecting popup and attempt to reconnect to the paired device.
        if(ZiveBluetoothManager.getInstance().state != ZiveBluetoothManager.State.connectedAndAuthenticated) {
            if (DeviceUtils.getInstance().isEmulator())
                return

            _showConnectingSnackBar(true)

            // This is the same 12-second unpair prompt used by the state listener. Only one bar
            // exists at a time, because _showConnectingSnackBar returns early when a bar is
            // already present.
            val executor = Executors.newSingleThreadScheduledExecutor()
            executor.schedule({
                requireActivity().runOnUiThread {
                    _showConnectingSnackBarUnpair()
                }
            }, 12, TimeUnit.SECONDS)
            executor.shutdown()

            // Fetch paired device id and attempt to connect.
            val pairedDeviceId =
                LocalStorageManager.getInstance().localUserInfoStorage?.getPairedDeviceId()
            if (pairedDeviceId != null) {
                // The success branch posts its work to the UI thread, while the failure branch
                // navigates directly from within the callback.
                ZiveBluetoothManager.getInstance()
                    .connect(pairedDeviceId, requireActivity()) { result ->
                        if (result == ZiveBluetoothManager.ConnectionResult.successful)
                            requireActivity().runOnUiThread {
                                _showConnectingSnackBar(false)
                            }
                        else {
                            // Popping up to and including the dashboard removes it from the back
                            // stack, so pressing back on the welcome screen does not return here.
                            val builder = NavOptions.Builder().setPopUpTo(R.id.dashboardFragment, true)
                            findNavController().navigate(R.id.welcomeFragment, null, builder.build())
                        }
                    }
            }
        }
    }

    /**
     * Registers the driver callbacks each time the fragment resumes. Each callback writes the
     * cache first, so the value is kept even when no view exists. The label is then updated in
     * lifecycleScope, whose main dispatcher runs the update on the UI thread, and view?. skips it
     * once the view is gone.
     */
    override fun onResume() {
        super.onResume()

        // Commence periodic data callbacks and show latest cached information.
        ZiveBluetoothDriver.getInstance().requestBatteryVoltageData { value ->
            _cachedBatteryVoltage = value
            lifecycleScope.launch {
                view?.findViewById<TextView>(R.id.textViewBatteryVoltage)?.text = "${value / 100.0} V"
            }
        }
        // The callback receives a pair that is destructured into the heart rate and the contact
        // status; the contact status also sets the live ECG button's opacity.
        ZiveBluetoothDriver.getInstance().requestHeartRateData { (heartRate, sensorStatus) ->
            _cachedHeartRate = heartRate
            _cachedSensorContactStatus = sensorStatus
            lifecycleScope.launch {
                view?.let { rootView ->
                    rootView.findViewById<TextView>(R.id.textViewHeartRate).text = "Heart rate: $heartRate"
                    when (sensorStatus) {
                        ZiveBluetoothDriver.SensorContactStatus.noContact -> rootView.findViewById<TextView>(R.id.textViewContactStatus).text =
                            "Status: no contact"
                        ZiveBluetoothDriver.SensorContactStatus.contactDetected -> rootView.findViewById<TextView>(R.id.textViewContactStatus).text =
                            "Status: contact detected"
                        else -> rootView.findViewById<TextView>(R.id.textViewContactStatus).text =
                            "Status: unknown"
                    }
                    // This runs inside view?.let, so the requireView call in _enableLiveECGButton
                    // finds a view.
                    _enableLiveECGButton(sensorStatus == ZiveBluetoothDriver.SensorContactStatus.contactDetected)
                }
            }
        }
        ZiveBluetoothDriver.getInstance().requestSignalQualityData { signalQuality ->
            _cachedSignalQuality = signalQuality
            lifecycleScope.launch {
                view?.let { rootView ->
                    when (signalQuality) {
                        ZiveBluetoothDriver.EcgSignalQuality.good -> rootView.findViewById<TextView>(R.id.textViewSignalQuality).text =
                            "Signal quality: good"
                        ZiveBluetoothDriver.EcgSignalQuality.bad -> rootView.findViewById<TextView>(R.id.textViewSignalQuality).text =
                            "Signal quality: bad"
                        else -> rootView.findViewById<TextView>(R.id.textViewSignalQuality).text =
                            "Signal quality: unknown"
                    }
                }
            }
        }

        // Unpausing file download.
        ZiveBluetoothManager.getInstance().ecgFileDownloader.pause(false)
    }

    /**
     * Only changes the button's opacity; the click handler decides separately whether contact
     * exists. requireView throws if no view exists, so callers must only use this while the view
     * is present.
     */
    fun _enableLiveECGButton(enable: Boolean) {
        requireView().findViewById<Button>(R.id.buttonShowLiveECG).alpha = if(enable) 1.0f else 0.4f
    }

    /**
     * Returns at once when asked to show a bar that already exists, or to hide one that does not.
     * A new bar is pinned to the bottom centre of the root ConstraintLayout by constraining its
     * left, right and bottom edges. Its margins are 60 pixels at each side and 48 at the bottom,
     * given in raw pixels rather than dp.
     */
    private fun _showConnectingSnackBar(show: Boolean) {
        if(show) {
            if(_connectionSnackBar != null)
                return

            val constraintLayout = requireView().findViewById<ConstraintLayout>(R.id.constraintLayout)
            val connectedSnackBarView = ConnectionSnackBarView(requireContext(), constraintLayout)
            val connectedSnackBarLayoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            connectedSnackBarLayoutParams.rightToRight = R.id.constraintLayout
            connectedSnackBarLayoutParams.leftToLeft = R.id.constraintLayout
            connectedSnackBarLayoutParams.bottomToBottom = R.id.constraintLayout
            connectedSnackBarLayoutParams.setMargins(60, 0, 60, 48)
            connectedSnackBarView.layoutParams = connectedSnackBarLayoutParams
            constraintLayout!!.addView(connectedSnackBarView)
            // Unpairing disconnects, clears the stored id so a later onViewCreated makes no
            // connection attempt, and returns to the pairing screen. If that screen is on the back
            // stack, getBackStackEntry succeeds and the stack is popped to it. Otherwise
            // getBackStackEntry throws IllegalArgumentException, which is caught, and pairing is
            // opened fresh with the dashboard removed from the stack.
            connectedSnackBarView.onUnpairClickListener = {
                // Disconnect in the background.
                ZiveBluetoothManager.getInstance().disconnect()

                // Remove paired device from storage.
                LocalStorageManager.getInstance().localUserInfoStorage?.setPairedDeviceId(null)

                try {
                    findNavController().getBackStackEntry(R.id.pairDeviceFragment)
                    findNavController().popBackStack(R.id.pairDeviceFragment, false)
                } catch (e: Exception) {
                    val builder =
                        NavOptions.Builder().setPopUpTo(R.id.dashboardFragment, true)
                    findNavController().navigate(
                        R.id.pairDeviceFragment,
                        null,
                        builder.build()
                    )
                }
            }
            _connectionSnackBar = connectedSnackBarView
        } else {
            if(_connectionSnackBar == null)
                return

            // Remove connection SnackBar if it's still present in the view hierarchy.
            _connectionSnackBar?.also {
                // The bar is notified before it is removed from the layout. The field is cleared
                // last, so the next show call builds a new bar.
                it.notifyWillBeRemoved()
                val constraintLayout = requireView().findViewById<ConstraintLayout>(R.id.constraintLayout)
                constraintLayout.removeView(_connectionSnackBar)
                _connectionSnackBar = null
            }
        }
    }

    /**
     * Does nothing when no bar is shown, for example when the connection completed within the 12
     * seconds.
     */
    private fun _showConnectingSnackBarUnpair() {
        _connectionSnackBar?.showUnpair()
    }

    /**
     * Called on the UI thread by the statistics loop and skipped while not signed in. The window
     * runs from one hour ago to now: at 14:30 the HOUR field is 2 and is set to 1, so from is
     * 13:30 and to is 14:30. The calendar rolls a negative hour back into the previous day.
     */
    private fun _fetchAnalysisStatistics() {
        if(ZiveAPIManager.getInstance().isSignedIn()) {
            val to = Calendar.getInstance().time
            val cal = Calendar.getInstance().apply {
                time = Date()
                this.set(Calendar.HOUR, this.get(Calendar.HOUR) - 1)
            }
            val from = cal.time

            // Debug texts.
            requireActivity().runOnUiThread {
                if(isAdded) {
                    val localDateFrom = from.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
                    val localDateTo = to.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
                    val formatDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    requireView().findViewById<TextView>(R.id.statisticsDebugInfoTextView).text =
                        "Requesting statistics from server for date range ${localDateFrom.format(formatDateTime)} to ${localDateTo.format(formatDateTime)}..."
                }
            }

            // Fetch statistics for the last hour.
            ZiveAPIManager.getInstance().getAnalysisStatisticsByInterval(from, to) { error, analysisStatisticsResult ->
                // Debug. The answer may arrive after the fragment is detached, when requireActivity
                // would throw before the cache and storage below are updated.
                if(isAdded) requireActivity().runOnUiThread {
                    if(isAdded) {
                        val localDateFrom = from.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
                        val localDateTo = to.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
                        val formatDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

                        if (error == null) {
                            requireView().findViewById<TextView>(R.id.statisticsDebugInfoTextView).text =
                                "Statistics from server for date range ${localDateFrom.format(formatDateTime)} to ${localDateTo.format(formatDateTime)} responded with ($analysisStatisticsResult)."
                        } else {
                            requireView().findViewById<TextView>(R.id.statisticsDebugInfoTextView).text =
                                "Statistics from server for date range ${localDateFrom.format(formatDateTime)} to ${localDateTo.format(formatDateTime)} responded with error ($error)."
                        }
                    }
                }

                // The cache and storage are written whether or not the fragment is still added, so
                // the next onCreate restores this result. If the fragment is detached,
                // requireActivity then throws IllegalStateException, which is caught and printed
                // after those writes.
                if(analysisStatisticsResult != null) {
                    // Cache values.
                    _cachedAnalysisStatisticsResult = analysisStatisticsResult
                    // The window is converted to local date-time with the device zone; this is the
                    // form that is stored and later parsed in onCreate.
                    val localFromDate = from.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
                    val localToDate = to.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
                    _cachedAnalysisStatisticsResultFrom = localFromDate
                    _cachedAnalysisStatisticsResultTo = localToDate
                    LocalStorageManager.getInstance().localUserInfoStorage?.setLatestStatisticsInformation(analysisStatisticsResult, localFromDate, localToDate)

                    try {
                        // Update UI.
                        requireActivity().runOnUiThread {
                            if(isAdded) {
                                val rootView = requireView()
                                val localDateTimeFrom = from.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
                                val localDateTimeTo = to.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
                                val formatterDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                                rootView.findViewById<TextView>(R.id.statisticsInfoTextView).text =
                                        "Showing statistics from ${localDateTimeFrom.format(formatterDateTime)} to ${localDateTimeTo.format(formatterDateTime)}."
                                rootView.findViewById<TextView>(R.id.textViewAvgHeartRate).text = analysisStatisticsResult.avgHeartrate?.toInt().toString()
                                rootView.findViewById<TextView>(R.id.textViewBeatCount).text = analysisStatisticsResult.beatCount?.toInt().toString()
                                rootView.findViewById<TextView>(R.id.textViewMinHeartRate).text = analysisStatisticsResult.minHeartrate?.toInt().toString()
                                rootView.findViewById<TextView>(R.id.textViewMaxHeartRate).text = analysisStatisticsResult.maxHeartrate?.toInt().toString()
                            }
                        }
                    } catch(e: java.lang.IllegalStateException) {
                        println(e)
                    }
                }
            }
        }
    }

    /**
     * Runs on Dispatchers.Default but posts each tick to the UI thread, where
     * _fetchAnalysisStatistics and its requireView calls run. The first fetch starts at once and
     * later ones follow every 10 seconds. Once the fragment is detached, requireActivity throws
     * IllegalStateException; the exception is caught, so the loop continues until onDestroy
     * cancels it.
     */
    private fun startStatisticsFetchJob() : Job {
        return CoroutineScope(Dispatchers.Default).launch {
            while (isActive) {
                try {
                    requireActivity().runOnUiThread {
                        if(isAdded) _fetchAnalysisStatistics()
                    }
                } catch(e: java.lang.IllegalStateException) {
                    println(e)
                }

                delay(10000) // 10 seconds
            }
        }
    }

    /**
     * Refreshes the data status and last activity labels every second on the UI thread. It uses
     * the same detach handling as the statistics loop.
     */
    private fun startDataStatusUpdateJob() : Job {
        return CoroutineScope(Dispatchers.Default).launch {
            while (isActive) {
                try {
                    requireActivity().runOnUiThread {
                        if(isAdded) {
                            // Update data status labels.
                            val fileCountOnDevice = ZiveBluetoothManager.getInstance().ecgFileDownloader.status.fileCountOnDevice

                            if (ZiveBluetoothDriver.getInstance().connectedDeviceId != null && ZiveBluetoothDriver.getInstance().isConnected()) {
                                // More than one file on the device counts as downloading. With one
                                // or zero files, or a null count, the label depends on the ECG
                                // files stored locally for this device. For example, 3 files on
                                // the device shows downloading; 1 file with 2 local files shows
                                // uploading; 1 file with no local files shows fully uploaded.
                                if (fileCountOnDevice != null && fileCountOnDevice > 1) // fully uploaded: only final recording file or zero files on device
                                    requireView().findViewById<TextView>(R.id.textViewDataStatus).text = "Data status: downloading from Zive device..."
                                else {
                                    val upload = LocalStorageManager.getInstance()
                                        .getStoredECGDatFileList(ZiveBluetoothDriver.getInstance().connectedDeviceId!!)

                                    if (upload.count() > 0)
                                        requireView().findViewById<TextView>(R.id.textViewDataStatus).text = "Data status: uploading to Cloud..."
                                    else
                                        requireView().findViewById<TextView>(R.id.textViewDataStatus).text = "Data status: fully uploaded to the Cloud."
                                }
                            } else
                                requireView().findViewById<TextView>(R.id.textViewDataStatus).text =
                                    "Data status: unknown (connection to Zive device required)."

                            // Update last activity label.
                            val lastModifiedUTC = LocalStorageManager.getInstance().localUserInfoStorage?.getLastActivityDate()
                            // atZoneSameInstant keeps the instant and moves it into the device
                            // zone, so a stored 12:00 at offset +00:00 shows as 14:00 on a device
                            // in a +02:00 zone.
                            if (lastModifiedUTC != null) {
                                val lastModified = lastModifiedUTC
                                    .atZoneSameInstant(ZoneId.systemDefault())
                                    .toLocalDateTime()
                                val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                                requireView().findViewById<TextView>(R.id.lastActivityTextView).text =
                                    "Last activity: ${formatter.format(lastModified)}"
                            } else
                                requireView().findViewById<TextView>(R.id.lastActivityTextView).text =
                                    "Last activity: n/a"
                        }
                    }
                } catch(e: java.lang.IllegalStateException) {
                    println(e)
                }

                delay(1000) // 1 second
            }
        }
    }
}
