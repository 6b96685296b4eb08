/*
 * Shows a list of upload records, each a map with "timestamp", "filename" and "size" keys, in
 * three text columns under a fixed heading row. Adapter position 0 always binds the heading, so
 * each later position reads the record one index earlier. The item count is therefore one more
 * than the list size.
 */
package com.alletro.zive.fragments.dashboard

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alletro.zive.databinding.FragmentDashboardHistoryLogBinding
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * [RecyclerView.Adapter] that can display a [Map<String, String>].
 */
class MyHistoryLogEntryRecyclerViewAdapter(
    private val values: List<Map<String, String>>
)
    : RecyclerView.Adapter<MyHistoryLogEntryRecyclerViewAdapter.ViewHolder>()
{

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(
            FragmentDashboardHistoryLogBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if(position == 0)
        {
            holder.timestampView.text = "Upload\nTime"
            holder.filenameView.text = "Filename"
            holder.sizeView.text = "Size"
        }
        else
        {
            // Position 1 reads record 0, because position 0 is the heading.
            val item = values[position - 1]
            var date: OffsetDateTime? = null
            try {
                // The timestamp must be ISO-8601 text with an offset. Unparsable text is caught
                // and leaves date null, so the cell shows a fallback instead of failing the bind.
                date = OffsetDateTime.parse(item["timestamp"]);
            }
            catch(e: DateTimeParseException) {
                println(e.toString())
            }

            if(date != null)
            {
                val formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                val formatterTime = DateTimeFormatter.ofPattern("HH:mm:ss")
                // Date and time go on separate lines to match the two-line heading. Both are
                // printed in the offset of the parsed text, not the device's zone.
                holder.timestampView.text = date.format(formatterDate) + "\n" + date.format(formatterTime)
            }
            else
            {
                holder.timestampView.text = "invalid date\nformat"
            }

            holder.filenameView.text = item["filename"]
            // The size text is shown as stored, with a unit appended.
            holder.sizeView.text = "${item["size"]} bytes"
        }
    }

    override fun getItemCount(): Int = values.size + 1 //added 1 for heading

    inner class ViewHolder(binding: FragmentDashboardHistoryLogBinding) : RecyclerView.ViewHolder(binding.root) {

        val timestampView: TextView = binding.timestamp
        val filenameView: TextView = binding.filename
        val sizeView: TextView = binding.size

        override fun toString(): String {
            return super.toString() + " '" + filenameView.text + "'"
        }
    }
}
