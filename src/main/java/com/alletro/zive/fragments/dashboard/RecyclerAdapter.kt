/*
 * Shows a list of strings as rows and reports the adapter position of a tapped row to one optional
 * listener. Each holder sets its click handler once, when it is created, so binding only changes
 * the row's text. A tap also paints the row in the accent color.
 */
package com.alletro.zive.fragments.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alletro.zive.R

class RecyclerAdapter(private val items: List<String>) : RecyclerView.Adapter<RecyclerAdapter.SequentialRecordingEntryHolder>() {

    /**
     * This is null until set. Only one listener is held, so a later call replaces an earlier one,
     * and with none set a tap only changes the color.
     */
    private var listener: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SequentialRecordingEntryHolder {

        // create a new view
        val v = LayoutInflater.from(parent.context).inflate(R.layout.sequential_recording_list_item, parent, false)

        return SequentialRecordingEntryHolder(v)
    }

    override fun onBindViewHolder(holder: SequentialRecordingEntryHolder, position: Int) {
        holder.setText(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    inner class SequentialRecordingEntryHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val view: View = v

        init {

            v.setOnClickListener {
                itemView.setBackgroundColor(ContextCompat.getColor(v.context, R.color.colorAccent))
                // The position is read at tap time rather than captured at bind, so it stays
                // correct after the holder is rebound to another row.
                listener?.invoke(absoluteAdapterPosition)
            }
        }

        fun setText(text: String) {
            // The text view is looked up again on every bind instead of being kept in a field.
            view.findViewById<TextView>(R.id.textView).text = text
        }
    }
}
