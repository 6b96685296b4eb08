/*
 * Shows the app version plus hardware, firmware and serial values read from the Zive device
 * through ZiveBluetoothDriver. It also offers two buttons that open the firmware-install or
 * serial-update screen only when the driver reports the matching characteristic. Each label first
 * reads "Loading..." and is replaced when the driver's callback delivers its value.
 */
package com.alletro.zive

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.bluetooth.dfu.DfuActivity

class AboutDeviceActivity : Activity() {

    // Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_device)
    }

    override fun onResume() {
        super.onResume()
        // Setup runs on every resume, not just on creation, so returning to this screen asks the
        // device for fresh values and attaches the button listeners again.
        _setupInterface()
    }

    // UI Lifecycle
    private fun _setupInterface() {
        Log.d("Zive", "_setupInterface")
        findViewById<TextView>(R.id.textView_appBuild).text = "App version: Loading..."
        try {
            val pInfo = applicationContext.packageManager.getPackageInfo(packageName, 0)
            // If the package lookup throws NameNotFoundException, this line is skipped and the
            // label keeps showing "App version: Loading...".
            findViewById<TextView>(R.id.textView_appBuild).text = "App version: " + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // shouldn't happen...
            e.printStackTrace()
        }
        findViewById<TextView>(R.id.textView_deviceHWVersion).text = "Device HW ver.: Loading..."
        ZiveBluetoothDriver.getInstance().requestDeviceInformation_HardwareRevision {
            // The driver's result is applied through runOnUiThread so the TextView is only touched
            // on the main thread, whatever thread the callback runs on.
            runOnUiThread {
               findViewById<TextView>(R.id.textView_deviceHWVersion).text = "Device HW ver.: $it"
            }
        }
        findViewById<TextView>(R.id.textView_deviceSWVersion).text = "Device FW ver.: Loading..."
        ZiveBluetoothDriver.getInstance().requestDeviceInformation_FirmwareRevision {
            runOnUiThread {
                findViewById<TextView>(R.id.textView_deviceSWVersion).text = "Device FW ver.: $it"
            }
        }
        findViewById<TextView>(R.id.textView_deviceSerial).text = "Device Serial: Loading..."
        ZiveBluetoothDriver.getInstance().requestDeviceInformation_ModelSerial {
            runOnUiThread {
                findViewById<TextView>(R.id.textView_deviceSerial).text = "Device Serial: $it"
            }
        }
        findViewById<Button>(R.id.installLatestFirmwareButton).setOnClickListener {
            // The firmware-install screen opens only when the driver reports the firmware-revision
            // characteristic; otherwise the user gets an alert instead.
            if (ZiveBluetoothDriver.getInstance().isDeviceInformation_FirmwareRevisionCharacteristicAvailable())
            {
                val intent = Intent(this, DfuActivity::class.java)
                startActivity(intent)
            }
            else {
                _showAlert("Not Supported", "OTA firmware installation is not available on this version of Zive device.")
            }
        }
        findViewById<Button>(R.id.updateSerialNumber).setOnClickListener {
            if (ZiveBluetoothDriver.getInstance().isSerialNumberSetCharacteristicAvailable()) {
                val intent = Intent(this, UpdateSerialNumberActivity::class.java)
                startActivity(intent)
            }
            else {
                _showAlert("Not Supported", "Serial number updating is not available on this version of Zive device.")
            }
        }
    }

    private fun _showAlert(title: String, message: String)
    {
        val builder = AlertDialog.Builder(this)
        builder.apply {
            setTitle(title)
            setMessage(message)
            // The empty handler adds no action, so tapping "OK" only triggers the dialog's default
            // dismissal.
            setNeutralButton("OK") { _, _ -> }
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
