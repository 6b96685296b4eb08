/*
 * Lists the ECG data files stored on the phone for one device, shown in a list or grid whose
 * column count comes from the arguments set by newInstance. The device is the currently connected
 * one, falling back to the paired device id in local user storage. The back button returns to the
 * previous screen.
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
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.datastorage.LocalStorageManager
import kotlin.jvm.JvmStatic

/**
 * A fragment representing a list of locally stored ECG data files.
 */
class DashboardLocallyStoredFileListFragment : Fragment() {

    /**
     * Defaults to one column when the fragment is created without arguments.
     */
    private var columnCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // A missing key yields 0, which the layout choice below handles as a single column.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dashboard_locally_stored_file_list_list, container, false)

        // backButton
        view.findViewById<Button>(R.id.backButton).setOnClickListener {
            findNavController().popBackStack()
        }

        // Set the adapter
        val list = view.findViewById<RecyclerView>(R.id.list)
        if (list != null) {
            list.layoutManager = when {
                // Any count of 1 or less gives a linear list, while a count of 2 gives a
                // two-column grid.
                columnCount <= 1 -> LinearLayoutManager(list.context)
                else -> GridLayoutManager(list.context, columnCount)
            }

            // Without a connection the files of the paired device are listed.
            val deviceId = ZiveBluetoothDriver.getInstance().connectedDeviceId ?: LocalStorageManager.getInstance().localUserInfoStorage?.getPairedDeviceId()
            // With neither a connected nor a paired device id, an empty list is used, so an
            // adapter is still set and the list shows no rows.
            val fileList = deviceId?.let { LocalStorageManager.getInstance().getStoredECGDatFileList(it) } ?: emptyList()
            list.adapter = MyLocallyStoredFilenameRecyclerViewAdapter(fileList)
        }
        return view
    }

    companion object {

        /**
         * Key shared by newInstance and onCreate.
         */
        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            DashboardLocallyStoredFileListFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
