package com.alletro.zive.bluetooth

import android.util.Log
import com.alletro.zive.datastorage.LocalStorageManager
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Runs a self-repeating callback chain: reset, count, name, size, ECG mode, download, delete, then
 * start over. Each step sets _state.
 */
class ZiveBluetoothECGFileDownloader {
    enum class State {
        waitingForInitializedConnection,
        resettingFile,
        gettingFileCount,
        gettingSelectedFilename,
        gettingSelectedFileSize,
        downloadingSelectedFile,
        deletingSelectedFile,
        resting,
    }
    
    data class Status(val state: State) {
        var fileCountOnDevice: Int? = null
        var selectedFilename: String? = null
        var selectedFileSize: UInt? = null
        var downloadProgress: Float? = null
        var downloadRate: Int? = null
    }
    
    /**
     * Every setter pushes a fresh Status snapshot, so listeners get one notification per field
     * change, including intermediate ones.
     */
    private var _state: State = State.waitingForInitializedConnection
        set(value) {
            field = value;
            onStatusChange?.invoke(status)
        }
    private var _fileCountOnDevice: Int? = null
        set(value) {
            field = value;
            onStatusChange?.invoke(status)
        }
    private var _selectedFilename: String? = null
        set(value) {
            field = value;
            onStatusChange?.invoke(status)
        }
    private var _selectedFileSize: UInt? = null
        set(value) {
            field = value;
            onStatusChange?.invoke(status)
        }
    private var _downloadProgress: Float? = null
        set(value) {
            field = value;
            onStatusChange?.invoke(status)
        }
    private var _downloadRate: Int? = null
        set(value) {
            field = value;
            onStatusChange?.invoke(status)
        }
    
    // this flag is checked in between steps in the data download process so the download can be paused
    @Volatile var _isPaused: Boolean = true
    // Numbers the chains: one that is no longer the latest, as after a pause and a resume, ends at
    // its next check.
    @Volatile private var _chain = 0
    var onStatusChange: ((Status) -> Unit)? = null
    
    /**
     * Builds a new Status on each read. Status equality compares only state, because the other
     * fields are body vars outside the data class constructor.
     */
    val status: Status
        get() {
            val status = Status(this._state)
            status.fileCountOnDevice = this._fileCountOnDevice;
            status.selectedFilename = this._selectedFilename;
            status.selectedFileSize = this._selectedFileSize;
            status.downloadProgress = this._downloadProgress;
            status.downloadRate = this._downloadRate;
            return status;
        }
    
    private fun _performECGFileDownload(chain: Int = _chain) {
        // Pause is checked only here and in the progress callback, so a request already sent still
        // completes.
        if (_isPaused || chain != _chain) return
        
        _state = State.resettingFile
        ZiveBluetoothDriver.instance.resetOnDeviceStoredSelectedFile {
            // Step 1: get number of files stored on device.
            _state = State.gettingFileCount
            ZiveBluetoothDriver.instance.getOnDeviceStoredFileCount { fileCount: Int ->
                _fileCountOnDevice = fileCount
                // Only a count above 1 proceeds. A count of 0 or 1 takes the resting branch.
                if (fileCount > 1) {
                    // Step 2: get name of currently selected file on device for download.
                    _state = State.gettingSelectedFilename
                    ZiveBluetoothDriver.instance.getOnDeviceStoredSelectedFileName { selectedFilename ->
                        _selectedFilename = selectedFilename
                        if (selectedFilename != null) {
                            // update the last ecg activity date based on the name of this file
                            // first strip the dots from the file name before converting it to a Unix timestamp
                            val lastActivityDate = selectedFilename.replace(".", "")
                            // "12.34" becomes "1234", read as 1234 seconds after the epoch. A name
                            // that is not numeric leaves the date unchanged but does not stop the
                            // download.
                            val lastActivityTimestamp = try {
                                 lastActivityDate.toLong()
                            } catch (e: NumberFormatException) { // unable to convert to number
                                println(e)
                                null
                            }
                            
                            if(lastActivityTimestamp != null) {
                                val lastActivityDateTime: OffsetDateTime = OffsetDateTime.of(
                                    LocalDateTime.ofEpochSecond(lastActivityTimestamp, 0, ZoneOffset.UTC),
                                    ZoneOffset.UTC
                                )
                                println(lastActivityDateTime)
                                // Skipped when localUserInfoStorage is null.
                                LocalStorageManager.instance.localUserInfoStorage?.setLastActivityDate(lastActivityDateTime)
                            }
                            
                            // Step 3: get size of currently selected file on device for download.
                            _state = State.gettingSelectedFileSize
                            ZiveBluetoothDriver.instance.getOnDeviceStoredSelectedFileSize { fileSize ->
                                _selectedFileSize = fileSize
                                if (fileSize != null) {
                                    // Step 4: get ecg mode of selected file stored on device for download.
                                    ZiveBluetoothDriver.instance.requestECGModeValue {ecgMode: UInt ->
                                        if (ZiveBluetoothDriver.instance.connectedDeviceId != null) {
                                            // Step 5: this is where downloading of the file is actually performed; the ecg data
                                            // is written to a local file as it downloads
                                            _state = State.downloadingSelectedFile
                                            try {
                                                // The !! operators rely on the check above and on
                                                // the name and size stored earlier in this chain.
                                                // Any exception is logged, and the loop stops,
                                                // paused, until the next pause(false).
                                                val outputStream = LocalStorageManager.instance.getOutputStreamForECGDataFile(ZiveBluetoothDriver.instance.connectedDeviceId!!, _selectedFilename!!, _selectedFileSize!!, ecgMode)
                                                if (outputStream == null) {
                                                    // we failed to create the ecg data file
                                                    Log.e("Zive", "LocalStorageManager.instance.getOutputStreamForECGDataFile returned null!")
                                                    if (chain == _chain) _isPaused = true
                                                }
                                                else {
                                                    ZiveBluetoothDriver.instance.downloadOnDeviceStoredSelectedFile(fileSize, outputStream) { downloadProgress ->
                                                        if (_isPaused || chain != _chain) {
                                                            // The loop ends here with state left at
                                                            // downloadingSelectedFile. pause(false) restarts
                                                            // from the reset step.
                                                            ZiveBluetoothDriver.instance.stopDownloadingOnDeviceStoredSelectedFile()
                                                        }
                                                        else {
                                                            _downloadProgress = downloadProgress
                                                            // Progress is a fraction, and 1 or more means
                                                            // complete. The stream is closed before the file is
                                                            // listed.
                                                            if (downloadProgress >= 1) {
                                                                outputStream.close()
                                                                
                                                                // Update file list in disk file to reflect the new ecg
                                                                LocalStorageManager.instance.addECGDataFileToFileList(ZiveBluetoothDriver.instance.connectedDeviceId!!, _selectedFilename as String, _selectedFileSize as UInt, ecgMode)
                                                                
                                                                // Step 6: the file has finished downloading so it's deleted from the ecg device
                                                                _state = State.deletingSelectedFile
                                                                // This sleep, and the ones below, block whichever
                                                                // thread delivers the driver callback.
                                                                Thread.sleep(2000) // wait before performing deletion
                                                                ZiveBluetoothDriver.instance.deleteOnDeviceStoredSelectedFile {
                                                                _state = State.resting
                                                                    Thread.sleep(2000) // wait for the monitor to start making a new file
                                                                    // Each file nests another call inside this callback
                                                                    // chain, and the pause check on entry ends it.
                                                                    _performECGFileDownload(chain) // repeat the process for the next file
                                                                }
                                                            }
                                                        } // if (_isPaused)
                                                    } // downloadOnDeviceStoredSelectedFile
                                                } // else downloadOnDeviceStoredSelectedFile
                                            } // try
                                            catch (e: Exception) {
                                                Log.e("Zive", e.toString())
                                                if (chain == _chain) _isPaused = true
                                            } // catch
                                        } // connectedDeviceId != null
                                        else if (chain == _chain) _isPaused = true
                                    } // requestECGModeValue
                                } else {
                                    Log.e("Zive", "ZiveBluetoothDriver.instance.getOnDeviceStoredSelectedFileSize returned null!")
                                    if (chain == _chain) _isPaused = true
                                }
                            }// getOnDeviceStoredSelectedFileSize
                        } else {
                            Log.e("Zive", "ZiveBluetoothDriver.instance.getOnDeviceStoredSelectedFileName returned null!")
                            if (chain == _chain) _isPaused = true
                        }
                    }// getOnDeviceStoredSelectedFileName
                } // fileCount > 1
                else {
                    // no file is available for download on the device yet, so wait and check again
                    _state = State.resting
                    Log.e("Zive", "ZiveBluetoothDriver.instance.getOnDeviceStoredFileCount fileCount <= 1!")
                    Thread.sleep(30 * 1000) // wait for 30 seconds before checking again
                    // Polling repeats every 30 seconds until a pause is seen on entry.
                    _performECGFileDownload(chain) // check for new files...
                }
            }// getOnDeviceStoredFileCount
        }// resetOnDeviceStoredSelectedFile
    }// _performECGFileDownload
    
    fun pause(shouldPause: Boolean) {
        // Does nothing when the flag is unchanged, so repeated pause(false) calls cannot start a
        // second chain, and a chain still waiting from before the pause ends once it goes on.
        if (_isPaused != shouldPause) {
            _isPaused = shouldPause;
            
            // resume operation
            if (! shouldPause) {
                // Always starts from the reset step, not from the state that was interrupted.
                _chain++
                _performECGFileDownload();
            }
        }
    }
}
