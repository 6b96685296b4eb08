package com.alletro.zive

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.datastorage.serverstorage.ServerECGValueEntry
import com.alletro.zive.datastorage.serverstorage.ServerStorageManager
import com.alletro.zive.graph.GraphPoint
import com.alletro.zive.graph.GraphViewContainer
import java.util.Timer
import java.util.TimerTask

class ConnectedDeviceActivity : AppCompatActivity() {

    private var _ecgData: ArrayList<ArrayList<GraphPoint>> = ArrayList()

    private var totalDataEntriesReceived: ULong = 0U   // Number of data entries received on subset 0
    private var newDataEntriesSinceLastDump: Int = 0


    // Whether the data of this session is sent to the server storage manager
    private var isDataUploadRequired: Boolean = false


    private var reconnectionTimeoutTimer: Timer? = null

    private var reconnectionAlertDialog: AlertDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connected_device)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar!!.title = "Zive" + " (" + ZiveBluetoothDriver.instance.getConnectedDeviceMacAddressString() + ")"

        // Keeps the display on for as long as this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            _disconnectFromBluetoothDevice()
            finish()
        }

        //The "isDataUploadRequired" boolean extra can be optionally passed from the intent starting this activity
        //It indicates whether data received through this activity's session will be sent to the server storage manager
        isDataUploadRequired = intent.getBooleanExtra("isDataUploadRequired", false)

        // Start by requesting the device's ECG mode, which must be known before setting up data listeners.
        // Data listeners for the specific ECG mode will be established upon receipt.
        ZiveBluetoothDriver.instance.requestECGModeValue {
            // it is the ECG mode. The session is started on the driver's callback thread, before
            // the graphs exist.
            if (isDataUploadRequired) {
                // Start a server storage session for this device with the received ECG mode
                ServerStorageManager.instance.startSession(
                    ZiveBluetoothDriver.instance.getConnectedDeviceMacAddressString(),
                    it
                )
            }

            // Once ECG mode value is received, return to the UI thread to set up the graphs
            runOnUiThread {
                // Subscribing happens from here, after the mode is known, so ECG data only arrives
                // once _ecgData has its lists.
                _initializeGraphs(it)
            }
        }

        _setupDisconnectionHandler()
    }

    override fun onBackPressed() {
        // Clears the listener and disconnects before leaving, so no reconnect dialog appears after
        // back.
        _disconnectFromBluetoothDevice()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A reconnect still polling, or waiting for its time-out, ends with the activity.
        reconnectionTimeoutTimer?.cancel()
    }

    private fun _initializeGraphs(ecgMode: UInt) {
        Log.d("Zive", "ecgMode $ecgMode")

        // Depending on received ECG mode value (and resulting number of ECG traces), set up
        // storage for the ECG values.
        when (ecgMode) {
            // Modes 0 and 1 both use one trace and mode 3 uses three. Any other mode adds no list.
            // _ecgData is never cleared, so this must run only once per activity.
            0U, 1U -> _ecgData.add(ArrayList()) // 1 ECG trace
            3U -> {                             // 3 ECG traces
                _ecgData.add(ArrayList())
                _ecgData.add(ArrayList())
                _ecgData.add(ArrayList())
            }
        }

        // Initializes the graph container according to the ECG mode reported by the device.
        findViewById<GraphViewContainer>(R.id.graphViewContainer).initializeForECGMode(ecgMode)


        _subscribeToDataListeners()
    }

    private fun _initiateBluetoothReconnect(bluetoothDevice: BluetoothDevice, isSilent: Boolean) {
        // A silent reconnect (after a disconnection due to firmware update) polls every second
        // until the driver reports a connection again, without showing a dialog.
        if (isSilent) {
            // Starts at once and repeats every 1000 ms with no timeout. It stops when the driver
            // reports a connection or the activity ends. It runs on the Timer thread, so the
            // re-registration below happens off the UI thread.
            reconnectionTimeoutTimer = Timer()
            reconnectionTimeoutTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    if (ZiveBluetoothDriver.instance.isConnected()) {
                        // Done with silent reconnect attempts once connected
                        reconnectionTimeoutTimer?.cancel()
                        // Nulling the field lets the non-silent branch test whether a timer is
                        // still pending.
                        reconnectionTimeoutTimer = null
                        _setupDisconnectionHandler()
                        _subscribeToDataListeners()
                    }
                }
            }, 0, 1000)

            // Otherwise make a single reconnect attempt with a timeout
        } else {
            // Registered before connect() so that a connection reported during the call still
            // reaches this listener. Only the listeners are re-registered: _ecgData keeps the
            // samples from before the disconnection.
            ZiveBluetoothDriver.instance.setOnConnectedListener {
                _setupDisconnectionHandler()

                // Cancel the currently-displayed reconnection progress dialog
                _cancelReconnectionDialog()

                // Cancel and nullify the timer that cancels the reconnect attempt if it lasts for too long
                if (reconnectionTimeoutTimer != null) {
                    reconnectionTimeoutTimer?.cancel()
                    reconnectionTimeoutTimer = null
                }

                // Re-register the data listeners
                _subscribeToDataListeners()
            }
            ZiveBluetoothDriver.instance.connect(bluetoothDevice)

            // Called from the UI thread, because _setupDisconnectionHandler posts
            // _initiateBluetoothReconnect there.
            _displayReconnectionAlertDialog()
            // Give up the reconnect attempt after 15 seconds and close this activity
            reconnectionTimeoutTimer = Timer()
            // A one-shot 15000 ms task on the Timer thread, which is why the dialog and finish()
            // go through runOnUiThread. The connected listener cancels it on success.
            reconnectionTimeoutTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    // Return to UI thread for display operations
                    runOnUiThread {
                        ZiveBluetoothDriver.instance.cancelConnectionRequest()

                        // Cancel the currently-displayed reconnection progress dialog.  This must be called
                        // in the UI thread context as it involves updating widgets
                        _cancelReconnectionDialog()

                        finish()
                    }
                }
            }, 15000)
        }

    }

    private fun _displayReconnectionAlertDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Device disconnected.\n\nReconnecting...")
        reconnectionAlertDialog = builder.create()
        reconnectionAlertDialog?.show()
    }

    private fun _cancelReconnectionDialog() {
        if (reconnectionAlertDialog != null) {
            reconnectionAlertDialog?.cancel()
        }
    }

    private fun _setupDisconnectionHandler() {
        ZiveBluetoothDriver.instance.onDisconnected { bluetoothDevice ->
            // With no firmware update status known, show a dialog and make a single reconnect attempt;
            // otherwise the disconnection is due to a firmware update, so reconnect silently.
            if (ZiveBluetoothDriver.FirmwareUpdateStatus.unknown == ZiveBluetoothDriver.instance.firmwareUpdateStatus) {
                Log.d("Zive", "onDisconnected event")
                runOnUiThread {
                    _initiateBluetoothReconnect(bluetoothDevice, false)
                }
            } else {
                Log.d("Zive", "onDisconnected event (due to firmware update)")
                runOnUiThread {
                    _initiateBluetoothReconnect(bluetoothDevice, true)
                }
            }
        }
    }

    private fun _disconnectFromBluetoothDevice() {
        // Clear the disconnection listener so that the intentional disconnection does not trigger a reconnect
        ZiveBluetoothDriver.instance.onDisconnected(null)
        // Disconnect from the currently connected Bluetooth device
        ZiveBluetoothDriver.instance.disconnect()
    }

    private fun _subscribeToDataListeners() {

        // Heart rate value (bpm) paired with the sensor contact status
        ZiveBluetoothDriver.instance.requestHeartRateData { heartRateValue ->
            runOnUiThread {
                val heartRateString = heartRateValue.first.toString()

                var heartRateTextViewText = "Heart Rate: --"
                var sensorContactStatusViewTintColor = Color.GRAY

                // No contact shows red with "--". Detected contact shows green with the value. Any
                // other status leaves gray with "--".
                if (heartRateValue.second == ZiveBluetoothDriver.SensorContactStatus.noContact) {
                    sensorContactStatusViewTintColor = Color.RED
                } else if (heartRateValue.second == ZiveBluetoothDriver.SensorContactStatus.contactDetected) {
                    heartRateTextViewText = "Heart Rate: $heartRateString bpm"
                    sensorContactStatusViewTintColor = Color.GREEN
                }

                findViewById<TextView>(R.id.heartRateTextView).text = heartRateTextViewText
                findViewById<ImageView>(R.id.sensorContactStatusView).setColorFilter(sensorContactStatusViewTintColor, PorterDuff.Mode.SRC)
            }
        }

        ZiveBluetoothDriver.instance.requestBatteryVoltageData { batteryVoltageValue ->
            runOnUiThread {
                // Raw voltage value is in hundredths of a volt, e.g. 345 represents 3.45 V
                val batteryVoltageString = (batteryVoltageValue.toDouble() / 100.0).toString()

                // Below 3.40 V show the low battery icon
                if (batteryVoltageValue < 340) {
                    // The threshold is exclusive: 339 shows the low icon, while 340 shows the
                    // normal icon.
                    findViewById<TextView>(R.id.batteryVoltageTextView).setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(this, R.drawable.battery_low_icon_xml),
                        null,
                        null,
                        null
                    )
                } else {
                    findViewById<TextView>(R.id.batteryVoltageTextView).setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(this, R.drawable.battery_icon_xml),
                        null,
                        null,
                        null
                    )
                }

                // Double.toString drops trailing zeros, so 340 reads "3.4 V" and 345 reads "3.45
                // V".
                findViewById<TextView>(R.id.batteryVoltageTextView).text = "Battery Voltage: $batteryVoltageString V"
            }
        }

        ZiveBluetoothDriver.instance.requestECGData { ecgValue, ecgSubset, timeInterval ->
            // Note: We are NOT necessarily on the main thread here. The lists are shared with the
            // graph container, which draws them on the UI thread, so they change only there.
            runOnUiThread {

                // Walk back over the stored entries of this subset whose timestamps are too close to (or past)
                // the new timestamp, shifting each one back by one data period so the timestamps stay increasing.
                val maxDataEntryLifespan = ZiveBluetoothDriver.ecgDataRate - 1
                // An empty list gives -1 here, so the loop is skipped and the new point is simply
                // appended. ecgSubset must index a list created in _initializeGraphs.
                var dataIndex = _ecgData[ecgSubset].size - 1
                var dateToOverwriteTimestamp = timeInterval
                // Worked example with a lifespan of 4, stored timestamps 100 and 103, and a new
                // timestamp 105: 103+4 > 105, so that entry becomes 101. Then 100+4 > 101, so that
                // entry becomes 97. The loop stops at the start of the list or at the first entry
                // already far enough back. Each entry takes the walked-back timestamp, not its own
                // minus the lifespan.
                while ((dataIndex > -1) && (_ecgData[ecgSubset][dataIndex].timestamp + maxDataEntryLifespan > dateToOverwriteTimestamp)) {
                    dateToOverwriteTimestamp -= maxDataEntryLifespan
                    _ecgData[ecgSubset][dataIndex] = GraphPoint(_ecgData[ecgSubset][dataIndex].value, dateToOverwriteTimestamp)
                    --dataIndex
                }

                // Convert the raw 24-bit ECG value to the displayed scale
                val unshiftedEcgValue: Double = (ecgValue.toDouble() - 8388608 / 2.0) * 2.0 * 2.5 / 8388608.0 / 3.5 * 1000.0

                // Worked example: a raw value of 4194304 (half of 8388608) gives 0. A raw value of
                // 8388608 gives 4194304 * 5 / 8388608 / 3.5 * 1000 ≈ 714.29.
                val entryToAppend = GraphPoint(unshiftedEcgValue, timeInterval)
                _ecgData[ecgSubset].add(entryToAppend)


                if (isDataUploadRequired) {
                    ServerStorageManager.instance.appendValueToCurrentSession(
                        ServerECGValueEntry(unshiftedEcgValue, timeInterval, ecgSubset)
                    )
                }

                // Only subset 0 is counted, so in three-trace mode this counts sample sets rather than
                // individual values.
                if (0 == ecgSubset) {
                    ++totalDataEntriesReceived
                }

                // With one trace, only subset 0 is handed to the graph container, at index 0. With
                // three traces, each subset goes to the index matching its own number.
                if (1 == _ecgData.size) {
                    if (0 == ecgSubset) {
                        // Passes a reference to this array directly to the graph container
                        findViewById<GraphViewContainer>(R.id.graphViewContainer)?.passGraphDataset(_ecgData[ecgSubset], 0)
                    }
                } else if (3 == _ecgData.size) {
                    // Passes a reference to this array directly to the graph container
                    findViewById<GraphViewContainer>(R.id.graphViewContainer)?.passGraphDataset(_ecgData[ecgSubset], ecgSubset)
                }
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.connected_device_menu, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about -> {
                val viewDeviceIntent = Intent(this, AboutDeviceActivity::class.java)
                startActivity(viewDeviceIntent)

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
