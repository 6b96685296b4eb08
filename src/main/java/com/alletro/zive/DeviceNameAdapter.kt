/*
 * Keeps an in-memory list of device names for a RecyclerView and reports row taps to one listener
 * by position. add appends a name and announces a single insertion at the new last index; clear
 * empties the list and redraws every row.
 */
package com.alletro.zive

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alletro.zive.databinding.DeviceNameListItemBinding

/**
 * Lists the names of discovered devices; a tap reports the row position.
 */
class DeviceNameAdapter : RecyclerView.Adapter<DeviceNameAdapter.ViewHolder>() {
    private val names = arrayListOf<String>()
    private var listener: ((Int) -> Unit)? = null

    fun add(name: String) {
        names.add(name)
        notifyItemInserted(names.size - 1)
    }

    fun clear() {
        names.clear()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(DeviceNameListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.deviceNameTextView.text = names[position]
    }

    override fun getItemCount(): Int = names.size

    inner class ViewHolder(val binding: DeviceNameListItemBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // The listener is read at tap time, so it can be set after rows exist; during a
            // removal the position passed can be RecyclerView.NO_POSITION (-1).
            binding.root.setOnClickListener { listener?.invoke(absoluteAdapterPosition) }
        }
    }
}
