package com.galnoro.mome

import com.galnoro.common.MyApplication
import com.galnoro.developer.Developer
import com.galnoro.files.DBManager
import com.galnoro.mome.util.Preference

/**
 * The application the manifest names. MyApplication keeps the token, the preferences and the
 * device status; this adds the app's preferences, the task database and developer mode.
 */
class MoMeApplication : MyApplication() {

    /** The device id put in every photo and clip file name. */
    val currentDeviceId: String
        get() = getDeviceId(this)

    override fun onCreate() {
        instance = this
        Preference.init(this)
        super.onCreate()
        DBManager.init(this)
        Developer.init(this)
    }

    companion object {
        lateinit var instance: MoMeApplication
    }
}
