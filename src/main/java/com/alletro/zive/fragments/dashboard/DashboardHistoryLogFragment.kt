/*
 * Shows the ECG upload history log as a scrolling list, taking its rows from the entries of the
 * upload history log held by the LocalStorageManager singleton. A column count passed through
 * newInstance is read back in onCreate and picks either a single-column or a grid layout in
 * onCreateView. The back button pops the navigation back stack.
 */
package com.alletro.zive.fragments.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alletro.zive.R
import com.alletro.zive.datastorage.LocalStorageManager
import kotlin.jvm.JvmStatic

/**
 * A fragment representing a list of ECG data upload history log entries.
 */
class DashboardHistoryLogFragment : Fragment() {

    private var columnCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // getInt returns 0 when the key is absent, and the layout choice below treats 0 like
            // 1.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dashboard_history_log_list, container, false)

        // backButton
        view.findViewById<Button>(R.id.backButton).setOnClickListener {
            findNavController().popBackStack()
        }

        // Set the adapter
        val list = view.findViewById<RecyclerView>(R.id.list)
        if (list != null) {
            // A count of 1, 0 or less gives a plain vertical list, while for example 3 gives a
            // grid three columns wide.
            list.layoutManager = when {
                columnCount <= 1 -> LinearLayoutManager(list.context)
                else -> GridLayoutManager(list.context, columnCount)
            }

            // If the log or its entries are null, no adapter is set and the list stays empty.
            val history = LocalStorageManager.getInstance().ecgDataUploadHistoryLog?.entries
            if (history != null) {
                list.adapter = MyHistoryLogEntryRecyclerViewAdapter(history)
            }
        }
        return view
    }

    companion object {

        /**
         * The same key is written by newInstance and read back in onCreate.
         */
        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            DashboardHistoryLogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
