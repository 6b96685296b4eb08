/*
 * Lets the user type a serial number and send it to the Bluetooth driver singleton, or cancel;
 * either button closes the screen.
 */
package com.alletro.zive

import android.app.Activity
import android.os.Bundle
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.databinding.ActivityUpdateSerialNumberBinding

class UpdateSerialNumberActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityUpdateSerialNumberBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.update.setOnClickListener {
            // The text is passed on exactly as typed, and the screen closes without waiting for
            // any result.
            ZiveBluetoothDriver.getInstance().updateSerialNumber(binding.editText.text.toString())
            finish()
        }
        binding.cancel.setOnClickListener { finish() }
    }
}
