/*
 * Checks a remote JSON version manifest, optionally fetches extra info text, and reports the
 * result to one listener; it also downloads an APK with DownloadManager and starts an install
 * intent when it finishes, and compares dotted version strings. checkVersion stores the listener
 * and starts GetJsonTask with this object as its OnPost callback. onUploadSuccess either reports
 * at once or caches the manifest and starts GetTextTask, whose infoFetched callback finishes the
 * report. Only one listener is kept, so a new check replaces the previous one, and the manifest
 * cache and the download id are shared state.
 */
package com.galnoro.mome

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.widget.Toast
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.galnoro.developer.Developer
import com.galnoro.files.FileUtil
import com.galnoro.mome.server.GetJsonTask
import com.galnoro.mome.server.GetTextTask
import com.galnoro.mome.server.OnPost
import com.galnoro.net.ApiManager
import java.io.File
import kotlin.math.max

object VersionUtil: OnPost {
    /**
     * Each manifest URL comes from a system property, falling back to the built-in default when
     * the property is unset.
     */
    private val VERSION_URL_RELEASE = System.getProperty("mome.version.release", "https://updates.example/apk/mome/release/ver.json")
    private val VERSION_URL_DEV = System.getProperty("mome.version.dev", "https://updates.example/apk/mome/dev/ver.json")
    private val TAG = VersionUtil::class.java.simpleName

    private var mOnCheckVersion: OnCheckVersion? = null

    private var versionMsgCache: JsonObject?=null

    /**
     * Overwrites any earlier listener; the dev manifest is used when isDev is true or
     * Developer.isUpdateDev() returns true.
     */
    fun checkVersion(l: OnCheckVersion, isDev:Boolean = false){
        mOnCheckVersion = l

        val url =
            if (isDev || Developer.isUpdateDev())
                VERSION_URL_DEV
            else
                VERSION_URL_RELEASE

        // The outcome arrives later through onUploadSuccess, onUploadError or onUploadFailed
        // below.
        GetJsonTask(this, url).execute()
    }

    /**
     * A manifest with "info_url" takes two steps, fetching that text first; otherwise "version"
     * and "url" are reported at once with an empty info string. Both keys must be present as
     * strings in either case.
     */
    override fun onUploadSuccess(result: JsonElement) {
        val jobj: JsonObject = result.asJsonObject
        if (jobj.has("info_url")) {
            val task = GetTextTask(infoFetched)
            val jInfo = jobj.get("info_url")
            task.execute(jInfo.asString)

            // Kept so infoFetched can read "version" and "url" once the info text arrives.
            versionMsgCache = jobj
        } else {
            mOnCheckVersion?.apply {
                val jver = jobj.get("version")
                val juri = jobj.get("url")
                versionChecked(jver.asString, juri.asString, "")
            }
        }
    }

    /**
     * The error's info string becomes the failure message, while onUploadFailed passes an empty
     * one.
     */
    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        mOnCheckVersion?.apply {
            versionCheckFailed(info)
        }
    }

    override fun onUploadFailed(result: JsonElement) {
        mOnCheckVersion?.apply {
            versionCheckFailed("")
        }
    }

    override fun onUploadFinished() {

    }

    /**
     * Id of the most recently enqueued APK download; the receiver ignores completion broadcasts
     * carrying any other id.
     */
    private var downloadApkId:Long = 0
    fun doDownloadLatestApk(context: Context, apkUrl: String){
        val fileName = "mome.apk"
        // An earlier mome.apk under FileUtil.rootPath is deleted before the new request is made.
        val file = File(FileUtil.rootPath, fileName)
        if (file.isFile){
            file.delete()
        }

        val request = DownloadManager.Request(Uri.parse(apkUrl))
            .setDestinationInExternalPublicDir("mome",fileName)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // Registered before enqueueing so the completion broadcast cannot be missed; the receiver
        // unregisters itself after handling its download.
        context.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        val dm: DownloadManager = context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadApkId = dm.enqueue(request)
    }

    private val downloadReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                // Defaults to -1 when the extra is absent, which never equals an id from enqueue
                // or the initial 0.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (downloadId == downloadApkId){
                    val query = DownloadManager.Query()
                    query.setFilterById(downloadId)
                    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val cursor: Cursor? = manager.query(query)
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                                var path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                                if (path.contains("file:///")){
                                    path = path.removePrefix("file:///")
                                        .substringAfterLast("/")
                                }
                                Toast.makeText(context, "Download finish: $path", Toast.LENGTH_LONG).show()
                                if (downloadId == downloadApkId){
                                    context.startActivity(
                                        ApiManager.callIntentUpdateAPk(context, "mome/$path")
                                    )

                                }
                            }
                        }
                        // Closed whether or not the download succeeded.
                        cursor.close()
                    }

                    // Unregistered after any matching completion, successful or not, so each
                    // register in doDownloadLatestApk is paired with one unregister.
                    context.unregisterReceiver(this)
                }

            }
        }

    }

    /**
     * Completes the two-step check by combining the cached manifest with the fetched text s, which
     * may be null.
     */
    private val infoFetched = object : GetTextTask.OnTextFetched{
        override fun onTextFetched(s: String?) {
            mOnCheckVersion?.apply {
                val jver = versionMsgCache!!.get("version")
                val juri = versionMsgCache!!.get("url")
                versionChecked(jver.asString, juri.asString, s)
            }
            // Cleared even when no listener is set, so a stale manifest never leaks into a later
            // check.
            versionMsgCache = null
        }
    }

    /**
     * Compares segment by segment as integers, and a missing or non-numeric segment counts as 0.
     * Against this build, "2.9.124.1711" is newer because 0124 and 124 are equal and 1710 < 1711,
     * while an identical string returns false.
     */
    fun isNewVersion(targetVersion:String):Boolean {
        // version of this build
        val curVer ="2.9.0124.1710".split(".")
        val newVer = targetVersion.split(".")

        for (i : Int in 0 until max(curVer.size, newVer.size)){

            val curV = curVer.getOrNull(i)?.toIntOrNull() ?: 0
            val newV = newVer.getOrNull(i)?.toIntOrNull() ?: 0;

            if (curV < newV){
                return true
            } else if (curV > newV){
                return false
            }
        }

        return false
    }

    /**
     * info is empty when the manifest had no "info_url", otherwise it is the fetched text.
     */
    interface OnCheckVersion{
        fun versionChecked(ver:String, url:String, info:String?=null)
        fun versionCheckFailed(msg:String)
    }
}
