package com.alletro.zive.fragments.utils

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A message with one button; back and taps outside do not close it, only the button does.
 */
class NotCancelableDialogFragment(
    private val message: String,
    private val buttonText: String,
    private val action: () -> Unit
) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(buttonText) { _, _ -> action() }
            .create()
    }
}
