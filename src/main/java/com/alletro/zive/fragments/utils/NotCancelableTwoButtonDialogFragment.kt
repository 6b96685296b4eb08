package com.alletro.zive.fragments.utils

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A message with a positive and a negative button; back and taps outside do not close it.
 */
class NotCancelableTwoButtonDialogFragment(
    private val message: String,
    private val positiveButtonText: String,
    private val negativeButtonText: String,
    private val positiveAction: () -> Unit,
    private val negativeAction: () -> Unit
) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(positiveButtonText) { _, _ -> positiveAction() }
            .setNegativeButton(negativeButtonText) { _, _ -> negativeAction() }
            .create()
    }
}
