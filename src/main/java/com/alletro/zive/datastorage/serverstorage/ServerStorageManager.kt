package com.alletro.zive.datastorage.serverstorage

import android.util.Log
import com.alletro.zive.BuildConfig
import com.example.zive.network.HttpHelper
import java.util.ArrayList
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * One shared instance from getInstance. Values are buffered only between startSession and
 * closeSession.
 */
class ServerStorageManager {

    private var _sessionDeviceId: String? = null
    private var _sessionDeviceChannelCount: UInt? = null
    internal var _valuesAreBeingSent: Boolean = false
    internal var _valuesPendingForUpload: ArrayList<String>? = null
    private val _sendingBufferSize = 256

    companion object {
        @JvmField val instance = ServerStorageManager()
        fun getInstance(): ServerStorageManager {
            return instance
        }
    }


    @Synchronized
    fun startSession(forDevice: String, withChannelCount: UInt) {
        _sessionDeviceId = forDevice
        _sessionDeviceChannelCount = withChannelCount
        _valuesPendingForUpload = ArrayList()
    }

    @Synchronized
    fun closeSession() {
        // Readings still pending go out with one last upload, unless an upload is running.
        if (!_valuesAreBeingSent && !_valuesPendingForUpload.isNullOrEmpty()) {
            _valuesAreBeingSent = true
            _sendPendingValues()
        }
        _sessionDeviceId = null
        _sessionDeviceChannelCount = null
        _valuesPendingForUpload = null
    }

    @DelicateCoroutinesApi
    @Synchronized
    fun appendValueToCurrentSession(value: ServerECGValueEntry) {

        // Values appended before startSession or after closeSession are dropped, with a log entry.
        if(_valuesPendingForUpload == null) {
            Log.e("Zive", "valuesPendingForUpload is null! Please start the session before appending new values!")
            return
        }

        var formattedString = "{"
        formattedString += "\"t\":" + value.timestamp
        formattedString += ","
        formattedString += "\"v\":" + value.value
        formattedString += ","
        formattedString += "\"s\":" + value.subset
        formattedString += "}"

        _valuesPendingForUpload!!.add(formattedString)

        // An upload starts once 256 entries are pending and none is running. The flag stops a
        // second upload from starting meanwhile.
        if (_valuesPendingForUpload!!.size >= _sendingBufferSize && !_valuesAreBeingSent) {
            _valuesAreBeingSent = true
            // The session is taken now, as it may be closed before the upload starts.
            val valuesPendingForUpload = _valuesPendingForUpload!!
            val sessionDeviceId = _sessionDeviceId
            val sessionDeviceChannelCount = _sessionDeviceChannelCount
            GlobalScope.launch {
                _sendPendingValues(valuesPendingForUpload, sessionDeviceId, sessionDeviceChannelCount)
            }
        }

    }

    @Synchronized
    private fun _sendPendingValues(valuesPendingForUpload: ArrayList<String> = _valuesPendingForUpload!!,
                                   sessionDeviceId: String? = _sessionDeviceId,
                                   sessionDeviceChannelCount: UInt? = _sessionDeviceChannelCount) {
        // The count is fixed here, so success removes only the entries in this request. Entries
        // appended during the upload stay queued. The list is this session's, even if the session
        // is closed or another one started before the answer.
        var valuesToSendCount = valuesPendingForUpload.size

        var readingsString = ""
        for(index in 0..valuesToSendCount-1) {
            readingsString += valuesPendingForUpload[index] + ","
        }
        readingsString  = readingsString.removeSuffix(",")


        HttpHelper.sendPostRequest(BuildConfig.READINGS_UPLOAD_URL, "{\"id\": \"" + sessionDeviceId + "\", \"readings\": [" + readingsString + "], \"channels\": " + sessionDeviceChannelCount + "}") { success -> synchronized(this) {
            if(success) {
                // de-queue all values that have now been sent
                for(index in 0..valuesToSendCount-1) {
                    valuesPendingForUpload.removeAt(0)
                }
            } else {
                // Nothing is removed, so these entries go out with a later upload, which starts
                // only on a later append.
                Log.e("Zive", "post request failed!");
            }

            // The flag is reset on success and failure alike, so the next append can start another
            // upload.
            _valuesAreBeingSent = false
        } }
    }

}
