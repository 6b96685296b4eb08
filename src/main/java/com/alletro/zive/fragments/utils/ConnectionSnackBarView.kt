/*
 * A FrameLayout around the inflated menu layout that starts with a progress bar and a connecting
 * message. showUnpair replaces this with a failure message and makes the whole bar tappable.
 * notifyWillBeRemoved drops the tap handler and the callback, so a late tap does nothing.
 */
package com.alletro.zive.fragments.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alletro.zive.databinding.CustMenuBinding

/**
 * The bar shown while the app connects to the paired device. After showUnpair() a tap on it
 * calls onUnpairClickListener.
 */
class ConnectionSnackBarView(context: Context, parent: ViewGroup?) : FrameLayout(context) {
    /**
     * The parent is passed only for layout parameters; the inflated root is added to this view in
     * init.
     */
    private val binding = CustMenuBinding.inflate(LayoutInflater.from(context), parent, false)
    var onUnpairClickListener: (() -> Unit)? = null

    init {
        addView(binding.root)
        binding.menuTextView.text = "Connecting to your Zive device..."
    }

    fun showUnpair() {
        binding.menuProgressBar.visibility = View.GONE
        binding.menuTextView.text = "Unable to connect. Tap here to unpair the device."
        binding.root.setOnClickListener { onUnpairClickListener?.invoke() }
    }

    fun notifyWillBeRemoved() {
        binding.root.setOnClickListener(null)
        onUnpairClickListener = null
    }
}
