/*
 * Keeps a few per-user values in private SharedPreferences named after the user id, reached
 * through the Activity given to initialize. Each value is stored as a string: the paired device id
 * as is, the last activity date in ISO offset form, and the latest statistics as JSON text.
 * Getters turn the strings back into their types. Until initialize runs, getters return null and
 * setters do nothing.
 */
package com.alletro.zive.datastorage

import android.app.Activity
import android.content.Context
import com.alletro.zive.network.ZiveAPIManager
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONException
import org.json.JSONObject

class LocalUserInfoStorage() {

    /**
     * Set only by initialize; userId picks the preferences file, so each user sees only their own
     * values.
     */
    private var userId: String? = null
    private var savedApplicationActivity: Activity? = null

    fun initialize(userId: String, activity: Activity) {
        this.userId = userId
        this.savedApplicationActivity = activity
    }

    fun setPairedDeviceId(deviceId: String?) {
        if (deviceId != null) {
            _write("device_id", deviceId)
        } else {
            // A null id removes the key instead of storing anything, so getPairedDeviceId returns
            // null afterwards.
            val sharedPref = savedApplicationActivity?.getSharedPreferences(
                "userinfo_${userId}", Context.MODE_PRIVATE
            ) ?: return
            with(sharedPref.edit()) {
                remove("device_id")
                apply()
            }
        }

    }

    fun getPairedDeviceId(): String? {
        return _read("device_id")
    }

    fun setLastActivityDate(date: OffsetDateTime) {
        val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val dateStr = date.format(formatter)
        println("setLastActivityDate ${dateStr}")
        _write("last_activity_date", dateStr)
    }

    fun getLastActivityDate(): OffsetDateTime? {
        val dateStr = _read("last_activity_date")
        if(dateStr != null) {
            val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

            // Throws if the stored text is not in ISO offset form; the offset written by
            // setLastActivityDate comes back unchanged.
            return OffsetDateTime.from(formatter.parse(dateStr))
        }
        return null
    }

    fun setLatestStatisticsInformation(statisticsResult: ZiveAPIManager.AnalysisStatisticsResult, fromLocalDateTime: LocalDateTime, toLocalDateTime: LocalDateTime) {
        val obj = JSONObject()
        obj.put("avgHeartrate", statisticsResult.avgHeartrate)
        obj.put("maxHeartrate", statisticsResult.maxHeartrate)
        obj.put("minHeartrate", statisticsResult.minHeartrate)
        obj.put("beatCount", statisticsResult.beatCount)
        obj.put("isAbnormalRhythmDetected", statisticsResult.isAbnormalRhythmDetected)
        obj.put("isAtrialFibrilationDetected", statisticsResult.isAtrialFibrilationDetected)
        // LocalDateTime.toString gives ISO text without an offset, so readers must parse these as
        // local times.
        obj.put("fromLocalDateTime", fromLocalDateTime.toString())
        obj.put("toLocalDateTime", toLocalDateTime.toString())

        _write("latest_statistics_information", obj.toString())
    }

    /**
     * Returns the object with the keys written by setLatestStatisticsInformation; malformed stored
     * text raises JSONException.
     */
    @Throws(JSONException::class)
    fun getLatestStatisticsInformation(): JSONObject? {
        val str = _read("latest_statistics_information")
        if(str != null) {
            return JSONObject(str)
        }
        return null
    }

    private fun _read(key: String): String? {
        val sharedPref = savedApplicationActivity?.getSharedPreferences(
            "userinfo_${userId}", Context.MODE_PRIVATE
        ) ?: return null

        return sharedPref.getString(key, null)
    }

    private fun _write(key: String, value: String) {
        val sharedPref = savedApplicationActivity?.getSharedPreferences(
            "userinfo_${userId}", Context.MODE_PRIVATE
        ) ?: return
        with(sharedPref.edit()) {
            putString(key, value)
            // apply saves in the background, but a following _read already sees the new value.
            apply()
        }
    }

}
