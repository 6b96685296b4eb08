/*
 * Runs a background loop that uploads one stored ECG recording per pass and reports progress to
 * the app by local broadcast. onCreate starts the loop thread. Each pass runs the inner runnable's
 * single-file routine under runBlocking, and suspendCoroutine turns the callback-based
 * createRecording and uploadRecording calls into one returned result. The service and its loop
 * share only the volatile running flag and the LocalStorageManager and ZiveAPIManager singletons.
 * Every broadcast recomputes the upload count and the last-upload time from the history log, so a
 * new log entry must exist before the success broadcast for that broadcast to count the file.
 */
package com.alletro.zive.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Parcelable
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alletro.zive.datastorage.EcgDataUploadHistoryLog
import com.alletro.zive.datastorage.LocalStorageManager
import com.alletro.zive.network.ZiveAPIManager
import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import kotlinx.parcelize.Parcelize

/*
 Background service that starts a thread on creation. The thread loops until the service is
 destroyed, once a second trying to upload the oldest stored ECG .dat file of the paired device:
    creates a recording through ZiveAPIManager.instance.createRecording,
    uploads the file to the returned upload url,
    on success logs the upload in the history log and removes the local file.
 Status changes are broadcast locally as "ECGFileUploadServiceStatusUpdate".
 */
class ECGFileUploadService: Service() {

    /**
     * Receivers see these values only as their toString() names inside Status.state. This code
     * sends idle, creatingRecord, uploadingFile, fileUploadError and fileUploadSuccess.
     */
    enum class State {
        idle,
        creatingRecord,

        createRecordError,

        uploadingFile,
        fileUploadError,
        fileUploadSuccess,

        error,

        nothingToUpload,
        notLoggedIn,

        deletedLocallyStoredRecord,
    }

    /**
     * Each pass returns one of these, but the loop ignores it and sleeps one second either way.
     */
    enum class SingleFileUploadResult {
        success,
        failure
    }

    /**
     * Payload of the "status" extra. The two upload-history fields are filled in at send time, and
     * default to 0 and null when the log is missing or empty.
     */
    @Parcelize
    data class Status(val state: String, val filenameBeingUploaded: String, val totalFilesUploaded: UInt, val lastFileUploadedOn: OffsetDateTime?): Parcelable

    /**
     * Returning null means clients cannot bind to this service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    // Cleared when the service is destroyed, which ends its upload loop.
    @Volatile private var isUploadLoopRunning = true

    /**
     * Each onCreate starts a new thread, so the loop begins before any start command arrives.
     */
    override fun onCreate() {
        val uploadThread = Thread(UploadLoopRunnable())
        uploadThread.priority = Thread.MAX_PRIORITY
        uploadThread.start()
    }

    /**
     * With START_NOT_STICKY, the system does not recreate the service after killing it unless it
     * is started again.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return START_NOT_STICKY
    }

    private inner class UploadLoopRunnable : Runnable {
        override fun run() {
            // The flag is checked only between passes. After onDestroy, a pass already in
            // progress, including one waiting on network callbacks, still runs to its end.
            while (isUploadLoopRunning) {
                // runBlocking holds this thread until the pass returns, so at most one upload is
                // in flight at a time.
                runBlocking {
                    _performSingleFileUpload()
                 }
                Thread.sleep(1000)
            }
        }

        /**
         * Handles at most the first entry of the stored file list. It returns success only when
         * the server accepted the file, and failure on every other path.
         */
        suspend fun _performSingleFileUpload(): SingleFileUploadResult {
            //return success/failure

            val localUserInfoStorage = LocalStorageManager.instance.localUserInfoStorage
            val pairedDeviceId = localUserInfoStorage?.getPairedDeviceId()

            // When not signed in or no device is paired, it returns without broadcasting, so
            // receivers keep the last state they saw.
            if (!ZiveAPIManager.instance.isSignedIn() || pairedDeviceId == null){
                return SingleFileUploadResult.failure
            }

            val fileList = LocalStorageManager.instance.getStoredECGDatFileList(pairedDeviceId)
            if (fileList.size > 0){

                sendStatusUpdateToActivity(State.creatingRecord.toString(), "-")

                val datPath = LocalStorageManager.instance.getFullPathForECGDatFile(pairedDeviceId, fileList[0].filename)
                if (datPath != null) {

                    if (File(datPath).exists()) {
                        // The coroutine stays suspended until a branch calls cont.resume. Every
                        // branch below resumes exactly once: a branch that never resumed would
                        // stall runBlocking and the whole loop, and a second resume would throw.
                        return suspendCoroutine { cont ->
                            ZiveAPIManager.instance.createRecording( fileList[0].ecgMode.toInt(), {error, recordingId, recordingUploadUrl ->
                                if (error == null) {

                                    sendStatusUpdateToActivity(State.uploadingFile.toString(), fileList[0].filename)

                                    // If there is no error but the id or url is null, it logs,
                                    // resumes with failure and sends no broadcast. The file stays
                                    // stored for the next pass.
                                    if (recordingId != null && recordingUploadUrl != null) {
                                        ZiveAPIManager.instance.uploadRecording(recordingUploadUrl, datPath) { result ->

                                            Log.d("Zive", "ECGFileUploadService ${result}.toString()")

                                            // The history entry is added before the success
                                            // broadcast, so that broadcast counts this file. For
                                            // example, with 3 earlier entries it reports 4.
                                            if (result == ZiveAPIManager.UploadRecordingResult.success) {

                                                //load up history log
                                                LocalStorageManager.instance.ecgDataUploadHistoryLog?.addEntry(
                                                    EcgDataUploadHistoryLog.Entry(OffsetDateTime.now(), fileList[0].filename, fileList[0].size)
                                                )
                                                LocalStorageManager.instance.removeStoredECGDatFile(
                                                    pairedDeviceId,
                                                    fileList[0].filename
                                                )
                                                sendStatusUpdateToActivity(
                                                    State.fileUploadSuccess.toString(),
                                                    fileList[0].filename
                                                )

                                                cont.resume(SingleFileUploadResult.success)

                                            } else if (result == ZiveAPIManager.UploadRecordingResult.recordingAlreadyExists) {
                                                //the recording already exists: drop the local file and report an upload error
                                                LocalStorageManager.instance.removeStoredECGDatFile(
                                                    pairedDeviceId,
                                                    fileList[0].filename
                                                )
                                                // The local file has already been removed, so the
                                                // next pass moves to another file. No history entry
                                                // is added, so the totals do not count this
                                                // recording.
                                                sendStatusUpdateToActivity(
                                                    State.fileUploadError.toString(),
                                                    fileList[0].filename
                                                )

                                                cont.resume(SingleFileUploadResult.failure)
                                            } else {
                                                // The local file is kept, so the same file is
                                                // retried on the next pass about one second later.
                                                sendStatusUpdateToActivity(
                                                    State.fileUploadError.toString(),
                                                    fileList[0].filename
                                                )
                                                cont.resume(SingleFileUploadResult.failure)
                                            }
                                        }
                                    } else {
                                        Log.e(
                                            "Zive",
                                            "ECGFileUploadService ZiveAPIManager.instance.createRecording return invalid values ${recordingId}, ${recordingUploadUrl}"
                                        )
                                        cont.resume(SingleFileUploadResult.failure)
                                    }
                                } else {
                                    Log.e("Zive", "ECGFileUploadService ZiveAPIManager.instance.createRecording return an error ${error}")
                                    cont.resume(SingleFileUploadResult.failure)
                                }
                            })
                        }

                    } else {
                        Log.e("Zive", "ECGFileUploadService file still in metadata.json, but does not exist in storage ${fileList[0].filename}")

                        // Dropping the listed-but-missing entry lets later passes move on. This
                        // path sends no broadcast and ends in failure.
                        LocalStorageManager.instance.forceRemoveStoredECGDatFile(pairedDeviceId, fileList[0].filename)
                    }

                }

            }
            else {

                // An empty list is the only case that broadcasts idle.
                sendStatusUpdateToActivity(State.idle.toString(), "-")

            }

            return SingleFileUploadResult.failure
        }

    }//inner class

    override fun onDestroy() {
        isUploadLoopRunning = false
    }

    /**
     * Builds each status from the passed state and filename plus values read fresh from the upload
     * history log.
     */
    private fun sendStatusUpdateToActivity(state: String, filenameBeingUploaded: String) {
        val intent = Intent("ECGFileUploadServiceStatusUpdate")
        var totalCount:UInt = 0u
        var lastFileUploadedOn:OffsetDateTime? = null
        // If the log is null, or its entries are null or empty, the count stays 0 and the time
        // stays null.
        if (LocalStorageManager.instance.ecgDataUploadHistoryLog?.entries != null && LocalStorageManager.instance.ecgDataUploadHistoryLog?.entries?.size!! > 0) {

            totalCount =
                LocalStorageManager.instance.ecgDataUploadHistoryLog?.entries!!.size.toUInt()

            try {
                // The last entry's "timestamp" is taken as the most recent upload. With 5 entries
                // it reads index 4.
                lastFileUploadedOn =
                    OffsetDateTime.parse(
                        LocalStorageManager.instance.ecgDataUploadHistoryLog?.entries!![
                            LocalStorageManager.instance.ecgDataUploadHistoryLog?.entries!!.size - 1
                        ].get("timestamp")
                    )
            } catch (e: DateTimeParseException) {
                // If parsing fails, lastFileUploadedOn stays null, but the count is still sent.
                System.out.println(e.toString())
            }
        }
        intent.putExtra("status", Status(state, filenameBeingUploaded, totalCount, lastFileUploadedOn))
        // LocalBroadcastManager delivers the intent only to receivers registered in this app's
        // process.
        LocalBroadcastManager.getInstance(this /* context */).sendBroadcast(intent);
    }
}
