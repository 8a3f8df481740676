/*
 * Holds the single current activity for the app and keeps it in the application's shared
 * preferences. Every assignment to currentActivity writes all fields through saveActivity and
 * refreshes the upload prefix. loadActivity rebuilds the activity from those same keys.
 * appContextRef must point to the MyApplication instance before either happens.
 */
package com.galnoro.model

import android.content.Context

import com.galnoro.cognition.CognitionService
import com.galnoro.common.MyApplication

import java.lang.ref.WeakReference
import java.util.ArrayList

object ActivityManager {
    private val KEY_ACT_ID = "curr_activity_id"
    private val KEY_ACT_NAME = "curr_activity_name"
    private val KEY_ACT_SITEIDS = "curr_activity_siteIDs"
    private val KEY_ACT_ADDR = "curr_activity_address"
    private val KEY_ACT_MARK = "curr_activity_mark"
    private val KEY_ACT_IS_PARTNER = "curr_activity_is_partner"
    private val KEY_ACT_TYPE = "curr_activity_type"
    private val KEY_ACT_TIME = "curr_activity_time"

    /**
     * Assigning null also saves, storing null strings and false for the partner flag.
     */
    var currentActivity: Activity? = null
        set(value) {
            field = value
            saveActivity()
        }
    var appContextRef: WeakReference<Context>? = null

    var mCamPosition: Int? = null
    var mCamAmount: Int? = null

    /**
     * True only when an activity is set and its id has a non-blank character.
     */
    fun currentExist(): Boolean {
        return (currentActivity != null && currentActivity!!.id.isNotBlank())
    }

    private fun saveActivity() {
        val editor = (appContextRef!!.get() as MyApplication).pref!!.edit()
        editor.putString(KEY_ACT_ID, currentActivity?.id)
        editor.putString(KEY_ACT_NAME, currentActivity?.name)
        // joinToString uses ", " as its separator, which loadActivity splits on: ["a","b"] is
        // stored as "a, b" and read back as ["a","b"].
        editor.putString(KEY_ACT_SITEIDS, currentActivity?.siteIDs?.joinToString())
        editor.putString(KEY_ACT_ADDR, currentActivity?.address)
        editor.putString(KEY_ACT_MARK, currentActivity?.mark)
        editor.putBoolean(KEY_ACT_IS_PARTNER, currentActivity?.isPartner ?: false)
        editor.putString(KEY_ACT_TYPE, currentActivity?.type?.value)
        editor.putString(KEY_ACT_TIME, currentActivity?.time)

        editor.apply()

        // For id "42" and name "Run" the prefix is "42_Run"; with no activity it is "NoId_NoName".
        CognitionService.uploadPrefix = "${currentActivity?.id ?: "NoId"}_${currentActivity?.name ?: "NoName"}"
    }

    fun loadActivity() {
        val pref = (appContextRef!!.get() as MyApplication).pref!!
        val actId = pref.getString(KEY_ACT_ID, null)

        // No stored id means no saved activity.
        if (actId == null) {
            currentActivity = null
            return
        }

        // A missing or empty list string comes back as one empty entry.
        val siteIDs = pref.getString(KEY_ACT_SITEIDS, "")!!.split(", ")
        val listSiteIDs = ArrayList<String>()
        for (s in siteIDs) {
            listSiteIDs.add(s)
        }

        // Stored lowercase, then uppercased here so valueOf finds the constant.
        var typeStr = pref.getString(KEY_ACT_TYPE, Activity.Types.MOMENT.value)?.toUpperCase()
        if (typeStr.isNullOrBlank()) typeStr = "MOMENT"

        // This assignment goes through the setter, so loading writes the same values back and
        // resets the upload prefix.
        currentActivity = Activity(actId,
                pref.getString(KEY_ACT_NAME, null),
                listSiteIDs,
                pref.getString(KEY_ACT_ADDR, null),
                pref.getString(KEY_ACT_MARK, null),
                pref.getBoolean(KEY_ACT_IS_PARTNER, false),
                Activity.Types.valueOf(typeStr),
                pref.getString(KEY_ACT_TIME, null)
        )
    }
}
