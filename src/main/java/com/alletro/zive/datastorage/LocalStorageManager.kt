/*
 * Keeps the app-private ECG storage for the logged-in user: a streamed session file in the
 * "ECGStreamedData" directory, and .dat files plus a per-device metadata.json in the
 * "ECGDownloadedData" directory. initialize must run first. It resolves both directories, caches
 * the user hash and installs login and logout callbacks. Per-device paths are built as <dir>/<user
 * hash>/<deviceId>/<filename>. metadata.json maps each filename to its size and ecg_mode, and
 * writers create missing directories only after a first write fails.
 */
package com.alletro.zive.datastorage

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import com.alletro.zive.network.ZiveAPIManager
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class LocalStorageManager {

    companion object {
        /**
         * Shared instance that callers reach through getInstance.
         */
        @JvmField val instance = LocalStorageManager()

        public fun getInstance(): LocalStorageManager {
            return instance
        }
    }

    /**
     * These stay null until initialize runs. Path builders concatenate cachedUserId directly, so a
     * null hash becomes the literal segment "null".
     */
    private var ecgDataDir: File? = null
    private var openedSessionDataFile: File? = null
    private var ecgDownloadedDataDir: File? = null
    private var cachedUserId: String? = null

    private var savedApplicationActivity: Activity? = null
    private var savedApplicationContext: Context? = null

    var localUserInfoStorage: LocalUserInfoStorage? = null
    var ecgDataUploadHistoryLog: EcgDataUploadHistoryLog? = null

    fun initialize(context: Context, activity: Activity){
        savedApplicationContext = context
        savedApplicationActivity = activity

        val filesDir = context.filesDir
        ecgDataDir = context.getDir("ECGStreamedData", Context.MODE_PRIVATE)
        ecgDownloadedDataDir = context.getDir("ECGDownloadedData", Context.MODE_PRIVATE)
        // The hash may be null when no credentials are stored; in that case no
        // LocalUserInfoStorage is created.
        cachedUserId = CredentialsStorageManager.getInstance().getUsernameAs128bitHash()

        val loggedApp = savedApplicationActivity
        val loggedUserId = cachedUserId
        if(loggedApp != null && loggedUserId != null){
            localUserInfoStorage = LocalUserInfoStorage()
            localUserInfoStorage?.initialize(loggedUserId, activity = loggedApp)
        }

        // The user hash is read again on each login so that later paths, user info and upload
        // history follow the new account.
        ZiveAPIManager.getInstance().onLoggedIn = {
            cachedUserId = CredentialsStorageManager.getInstance().getUsernameAs128bitHash()

            val loggedApp = savedApplicationActivity
            val loggedUserId = cachedUserId
            if(loggedApp != null && loggedUserId != null){
                localUserInfoStorage = LocalUserInfoStorage()
                localUserInfoStorage?.initialize(loggedUserId, activity = loggedApp)
            }
            ecgDataUploadHistoryLog = EcgDataUploadHistoryLog(cachedUserId + ".dat", context)
        }

        // Logout clears only the user info; cachedUserId and the upload history log keep the
        // previous account's values until the next login.
        ZiveAPIManager.getInstance().onLoggedOut = {
            localUserInfoStorage = null
        }

        // The history file is named after the user hash, for example "<hash>.dat", or "null.dat"
        // when no hash is cached.
        ecgDataUploadHistoryLog = EcgDataUploadHistoryLog(cachedUserId + ".dat", context)
    }

    /**
     * Returns a random UUID persisted in this activity's preferences. Without a saved activity,
     * every call returns a fresh, unsaved UUID.
     */
    fun getUniqueAppId(): String {
        val key = "app_id"
        // Without an activity there are no preferences to persist the id in
        val sharedPref = savedApplicationActivity?.getPreferences(Context.MODE_PRIVATE) ?: return UUID.randomUUID().toString()
        val savedAppId = sharedPref.getString(key, null)

        if(savedAppId == null){
            val newId = UUID.randomUUID().toString()
            val sharedPref = savedApplicationActivity?.getPreferences(Context.MODE_PRIVATE) ?: return newId
            // apply writes asynchronously, but the returned id is already in the in-memory
            // preferences, so a repeated call returns the same value.
            with (sharedPref.edit()) {
                putString(key, newId)
                apply()
            }
            return newId
        } else {
            return savedAppId
        }
    }

    fun startSession(title: String){
        // This only selects the file. It is created by the first append, and if a file with this
        // title already exists, new ticks are appended after its old content.
        openedSessionDataFile = File(ecgDataDir, title)
    }

    /**
     * Array fields make the generated equals compare values by reference, not by content.
     */
    data class ECGTick(val timestamp: Long, val values: Array<Double>)

    /**
     * ByteBuffer defaults to big-endian, so 1L becomes 00 00 00 00 00 00 00 01.
     */
    private fun _longToBytes(x: Long): ByteArray {
        val buffer: ByteBuffer = ByteBuffer.allocate(8)
        buffer.putLong(x)
        return buffer.array()
    }

    // Each tick is stored as: timestamp (8 bytes), value count (1 byte), then each value as 8-byte double bits
    @Throws(IOException::class)
    fun appendDataToCurrentSession(data: Array<ECGTick>){
        // Without a prior startSession, the data is silently dropped.
        if(openedSessionDataFile == null){
            return
        }

        // A tick with 3 values takes 8 + 1 + 3*8 = 33 bytes. The count byte keeps only the low 8
        // bits, so ticks need at most 255 values. Each appendBytes call opens and closes the file
        // again.
        for (item in data){
            openedSessionDataFile!!.appendBytes(_longToBytes(item.timestamp))
            openedSessionDataFile!!.appendBytes(byteArrayOf(item.values.size.toByte()))
            for (value in item.values){
                openedSessionDataFile!!.appendBytes(_longToBytes(value.toBits()))
            }
        }

    }


    @Throws(FileNotFoundException::class)
    fun getTempOutputStreamFromECGDataFile(): OutputStream?{
        if (ecgDownloadedDataDir != null){
            // This is a single shared file outside the per-user tree, and it is truncated on every
            // call.
            return FileOutputStream(ecgDownloadedDataDir!!.path + "/temp.dat")
        } else {
            return null
        }
    }

    @Throws(IOException::class)
    public fun getOutputStreamForECGDataFile(deviceId: String, filename: String, size: UInt, ecgMode: UInt): OutputStream?{
        if (ecgDownloadedDataDir != null){
            Log.d("Zive", ecgDownloadedDataDir!!.path + "/" + cachedUserId + "/" + deviceId + "/" + filename)
            // The first attempt throws FileNotFoundException when the user or device directory
            // does not exist yet. An existing file is truncated.
            try{
                return FileOutputStream(ecgDownloadedDataDir!!.path + "/" + cachedUserId + "/" + deviceId + "/" + filename)
            }
            catch(fnfe: FileNotFoundException){
                val directoryName = ecgDownloadedDataDir!!.path + "/" + cachedUserId + "/" + deviceId + "/"
                // java.nio.file is only available from API 26, so older devices fall back to
                // File.mkdirs.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    val directory = File(directoryName)
                    if(!directory.exists()){
                        directory.mkdirs()
                    }
                } else {
                    val path = Paths.get(directoryName)
                    Files.createDirectories(path)
                }
                // If the directories still cannot be created, this second open throws to the
                // caller.
                return FileOutputStream(ecgDownloadedDataDir!!.path + "/" + cachedUserId + "/" + deviceId + "/" + filename)
            }
        } else {
            return null
        }
    }

    data class ECGDatFileDescription(val filename: String, val size: UInt, val ecgMode: UInt)

    /**
     * Returns an empty list when initialize has not run, metadata.json is absent or the JSON is
     * invalid. Entries come out in JSONObject key order.
     */
    fun getStoredECGDatFileList(deviceId: String): List<ECGDatFileDescription>{
        if (ecgDownloadedDataDir != null){
            if (File(ecgDownloadedDataDir!!.path + "/" + cachedUserId + "/" + deviceId + "/metadata.json").exists()){
                val fileListJSONString = File(ecgDownloadedDataDir!!.path + "/" + cachedUserId + "/" + deviceId + "/metadata.json").readText(Charsets.UTF_8)
                try{
                    val jsonObject: JSONObject = JSONObject(fileListJSONString)
                    val result = ArrayList<ECGDatFileDescription>()
                    for(fileId in jsonObject.keys()){
                        val descriptionJSON = jsonObject.get(fileId) as JSONObject
                        // Values are stored as signed Int and converted back. 3000000000u is saved
                        // as -1294967296, and toUInt restores 3000000000. Only JSONException is
                        // caught, so a non-Int value throws.
                        result.add(ECGDatFileDescription(fileId, (descriptionJSON.get("size") as Int).toUInt(), (descriptionJSON.get("ecg_mode") as Int).toUInt()))
                    }
                    return result
                } catch (ex: JSONException){
                    println("ERROR!!!!!!!!!!!!!!!!!!!!!!\n\n" + fileListJSONString)
                    println(ex.toString())
                }
            }
        }
        return emptyList<ECGDatFileDescription>()
    }

    @Throws(IOException::class, JSONException::class)
    public fun addECGDataFileToFileList(deviceId: String, filename: String, size: UInt, ecgMode: UInt){
        // The !! throws NullPointerException if initialize has not run.
        val fileListFilename = ecgDownloadedDataDir!!.path + "/" + cachedUserId + "/" + deviceId + "/metadata.json"
        var fileListJSONString = "{}"
        try{
            // A missing or unreadable file leaves the list as an empty object.
            fileListJSONString = File(fileListFilename).readText(Charsets.UTF_8)
        }
        catch (e: Exception){
            println(e)
        }

        val jsonObject = JSONObject(fileListJSONString)
        val descriptionJSONObject = JSONObject()
        descriptionJSONObject.put("size", size.toInt())
        descriptionJSONObject.put("ecg_mode", ecgMode.toInt())
        jsonObject.put(filename, descriptionJSONObject)
        try {
            val out = BufferedWriter(
                FileWriter(File(fileListFilename))
            )
            out.write(jsonObject.toString())
            out.flush()
            out.close()
        } catch (e: FileNotFoundException) {

            val directoryName = ecgDownloadedDataDir!!.path + "/" + cachedUserId + "/" + deviceId + "/"
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val directory = File(directoryName)
                if(!directory.exists()){
                    directory.mkdirs()
                }
            } else {
                val path = Paths.get(directoryName)
                Files.createDirectories(path)
            }

            val out = BufferedWriter(
                FileWriter(File(fileListFilename))
            )
            out.write(jsonObject.toString())
            out.flush()
            out.close()
        }
    }

    /**
     * Drops the entry from metadata.json and then deletes the data file. If metadata.json does not
     * exist, nothing is removed, not even the data file.
     */
    public fun removeStoredECGDatFile(deviceId: String, datFilename: String){
        if (ecgDownloadedDataDir != null){
            val fileListFilename = ecgDownloadedDataDir!!.path + "/" + cachedUserId + "/" + deviceId + "/metadata.json"
            if (File(fileListFilename).exists()){
                val fileListJSONString = File(fileListFilename).readText(Charsets.UTF_8)
                val jsonObject = JSONObject(fileListJSONString)
                jsonObject.remove(datFilename)
                try {
                    File(fileListFilename).writeText(jsonObject.toString())
                } catch (e: FileNotFoundException) {
                    println(e)
                }

                // delete returns false for a missing file, and the result is ignored.
                File(ecgDownloadedDataDir!!.path + "/" + cachedUserId + "/" + deviceId + "/" + datFilename).delete()
            }
        }
    }

    /**
     * Removes only the metadata entry and leaves the data file on disk. Unlike
     * removeStoredECGDatFile, it reads metadata.json without checking, so a missing file throws
     * from readText.
     */
    public fun forceRemoveStoredECGDatFile(deviceId: String, datFilename: String){
        if (ecgDownloadedDataDir != null){
            val fileListFilename = ecgDownloadedDataDir!!.path + "/" + cachedUserId + "/" + deviceId + "/metadata.json"
            val fileListJSONString = File(fileListFilename).readText(Charsets.UTF_8)
            val jsonObject = JSONObject(fileListJSONString)
            jsonObject.remove(datFilename)
            try {
                File(fileListFilename).writeText(jsonObject.toString())
            } catch (e: FileNotFoundException) {
                println(e)
            }
        }
    }

    /**
     * Builds the path without checking that the file exists. It is null only before initialize.
     */
    public fun getFullPathForECGDatFile(deviceId: String, datFilename: String): String?{
        if (ecgDownloadedDataDir != null){
            return ecgDownloadedDataDir!!.path + "/" + cachedUserId + "/" + deviceId + "/" + datFilename
        }
        return null
    }

}
