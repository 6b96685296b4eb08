/*
 * Lists descriptions of locally stored ECG data files, one row per entry. Each row shows the
 * filename in one text view and the size as plain number text in the other. Rows map one-to-one to
 * list indices with no heading row, and the list is read as given.
 */
package com.alletro.zive.fragments.dashboard

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alletro.zive.databinding.FragmentDashboardLocallyStoredFileListBinding
import com.alletro.zive.datastorage.LocalStorageManager

/**
 * [RecyclerView.Adapter] that can display a [LocalStorageManager.ECGDatFileDescription].
 */
class MyLocallyStoredFilenameRecyclerViewAdapter(
    private val values: List<LocalStorageManager.ECGDatFileDescription>
) : RecyclerView.Adapter<MyLocallyStoredFilenameRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(
            FragmentDashboardLocallyStoredFileListBinding.inflate(
                LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        // The view held as idView shows the filename, not an item number.
        holder.idView.text = item.filename
        holder.contentView.text = item.size.toString()
    }

    override fun getItemCount(): Int = values.size

    inner class ViewHolder(binding: FragmentDashboardLocallyStoredFileListBinding) : RecyclerView.ViewHolder(binding.root) {

        val idView: TextView = binding.itemNumber
        val contentView: TextView = binding.content

        override fun toString(): String {
            // Debug text ends with the size, because contentView holds the size.
            return super.toString() + " '" + contentView.text + "'"
        }
    }
}
