/*
 * Shows progress of downloading ECG files from the Bluetooth device, upload status from
 * ECGFileUploadService, and a summary of files stored locally. Download updates arrive through the
 * downloader's onStatusChange callback, installed in onViewCreated and cleared in onDestroyView.
 * Upload updates arrive as local broadcasts, received from onCreate until onDestroy. Both paths
 * switch to the UI thread and check fragment state before writing to the views. Two buttons
 * navigate to the stored file list and the upload history log.
 */
package com.alletro.zive.fragments.dashboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.alletro.zive.R
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.alletro.zive.bluetooth.ZiveBluetoothECGFileDownloader
import com.alletro.zive.bluetooth.ZiveBluetoothManager
import com.alletro.zive.datastorage.LocalStorageManager
import com.alletro.zive.services.ECGFileUploadService

/**
 * A simple [Fragment] subclass.
 */
class DataTransferDetailsFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get notified when `ECGFileUploadService` status updates.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            mMessageReceiver, IntentFilter("ECGFileUploadServiceStatusUpdate")
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_data_transfer_details, container, false)

        // backButton
        view.findViewById<Button>(R.id.backButton).setOnClickListener {
            findNavController().popBackStack()
        }

        // buttonViewFiles
        view.findViewById<Button>(R.id.buttonViewFiles).setOnClickListener {
            findNavController().navigate(R.id.action_dataTransferDetailsFragment_to_dashboardLocallyStoredFileListFragment)
        }

        // buttonHistoryLog
        view.findViewById<Button>(R.id.buttonHistoryLog).setOnClickListener {
            findNavController().navigate(R.id.action_dataTransferDetailsFragment_to_dashboardHistoryLogFragment)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fills the download fields from the current status at once, so they are not blank until
        // the next change.
        _updateECGFileDownloadedStatus(ZiveBluetoothManager.getInstance().ecgFileDownloader.status)
        // Assignment replaces any handler already set on the shared downloader, so only one screen
        // is told of changes at a time.
        ZiveBluetoothManager.getInstance().ecgFileDownloader.onStatusChange = { status ->
            requireActivity().runOnUiThread {
                // Updates are skipped while the fragment is not visible. Each status change also
                // recomputes the local file summary.
                if (isVisible) {
                    _updateECGFileDownloadedStatus(status)
                    _updateLocallyStoredECGData()
                }
            }
        }
        // _updateLocallyStoredECGData lists nothing without a connectedDeviceId.
        if (ZiveBluetoothDriver.getInstance().connectedDeviceId != null) {
            _updateLocallyStoredECGData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the callback stops the downloader from calling requireView after the view is
        // gone, which would throw.
        ZiveBluetoothManager.getInstance().ecgFileDownloader.onStatusChange = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregister since the fragment is being destroyed.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mMessageReceiver)
    }

    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // If the extra is missing, status is null and the safe calls below make the text show
            // "null".
            val status = intent.getParcelableExtra<ECGFileUploadService.Status>("status")

            requireActivity().runOnUiThread {
                if (isAdded) {
                    requireView().findViewById<TextView>(R.id.textViewUploadToServerStatus).text = "Status: " + status?.state
                    requireView().findViewById<TextView>(R.id.textViewUploadToServerFilenameBeingUploaded).text = "Filename being uploaded: " + status?.filenameBeingUploaded
                    requireView().findViewById<TextView>(R.id.textViewUploadToServerTotalUploadedFileCount).text = "Total uploaded file count: " + status?.totalFilesUploaded

                    var lastFileUploadedOnText = "n/a"
                    // Falls back to "n/a" when there is no last upload time.
                    if (status?.lastFileUploadedOn != null) {
                        lastFileUploadedOnText = status.lastFileUploadedOn.toString()
                    }
                    requireView().findViewById<TextView>(R.id.textViewUploadToServerLastFileUploadedOn).text = "Last file uploaded on: $lastFileUploadedOnText"
                }
            }
        }
    }

    /**
     * Writes each download field, showing "n/a" for any nullable value that is null.
     */
    private fun _updateECGFileDownloadedStatus(status: ZiveBluetoothECGFileDownloader.Status) {
        requireView().findViewById<TextView>(R.id.textViewDownloadStatus).text = "Status: " + status.state
        requireView().findViewById<TextView>(R.id.textViewFileCountOnDevice).text = "File count on device: " + (status.fileCountOnDevice?.toString() ?: "n/a")
        requireView().findViewById<TextView>(R.id.textViewFilenameBeingDownloaded).text = "Filename being downloaded: " + (status.selectedFilename ?: "n/a")
        requireView().findViewById<TextView>(R.id.textViewFileSizeBeingDownloaded).text = "File size being downloaded: " + (status.selectedFileSize?.toString() ?: "n/a")

        var progressStr = "n/a"
        if (status.downloadProgress != null) {
            // The progress is multiplied by 100 and truncated, so 0.427 becomes 42.7 and then
            // "42%".
            progressStr = "${((status.downloadProgress ?: 0f) * 100).toInt()}%"
        }
        requireView().findViewById<TextView>(R.id.textViewProgress).text = "Progress: $progressStr"

        requireView().findViewById<TextView>(R.id.textViewRate).text = "Rate: " + (status.downloadRate?.toString() ?: "n/a")
    }

    private fun _updateLocallyStoredECGData() {
        // Without a connected device there is nothing to list.
        val fileList = LocalStorageManager.getInstance().getStoredECGDatFileList(ZiveBluetoothDriver.getInstance().connectedDeviceId ?: return)

        // The sum is an unsigned 32-bit value, so totals past 4294967295 bytes wrap around.
        var totalStorageUsed: UInt = 0u
        fileList.forEach { file ->
            totalStorageUsed += file.size
        }

        // Counts only files for the connected device, matching the total computed above.
        requireView().findViewById<TextView>(R.id.textViewFilesStoredLocally).text = "Files stored locally: " + fileList.count()
        requireView().findViewById<TextView>(R.id.textViewTotalStorageUsed).text = "Total storage used: $totalStorageUsed bytes"
    }
}
