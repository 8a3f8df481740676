/*
 * Wraps this device's HTTP API calls and socket events. Each suspend method awaits a Retrofit call
 * through awaitResult. It either returns the parsed body or throws, except updateTaskStatus and
 * getSiteIds, which return a fallback instead. The @JvmStatic event methods build a JSONObject and
 * hand it to SocketService.doEmit. Shared state is the access token, which lives in
 * MoMeApplication, plus the role index, the goal delay and the last goal time held here.
 * doLoginAndFetchSites drives the normal order: start the socket, log in, store the token, fetch
 * sites, then announce the result on the Bus. Calls that read access_token therefore depend on
 * that login having finished.
 */
package com.galnoro.net

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.content.FileProvider
import android.util.Log
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.eightbitlab.rxbus.Bus
import com.google.gson.JsonObject
import com.galnoro.common.MyApplication
import com.galnoro.mome.MoMeApplication
import com.galnoro.net.GalnoroService.GalnoroApi
import com.galnoro.net.GalnoroService.SocketService
import com.galnoro.net.GalnoroService.model.ApkVersionResponse
import com.galnoro.net.GalnoroService.model.DeviceConfigResponse
import com.galnoro.net.GalnoroService.model.DeviceReconnect
import com.galnoro.net.GalnoroService.model.GetSiteIdsReponse
import com.galnoro.net.GalnoroService.model.LoginResponse
import com.galnoro.net.GalnoroService.model.ObjectResponse
import com.galnoro.net.GalnoroService.model.SitesResponse
import com.galnoro.net.GalnoroService.model.TasksGetStatusResponse
import com.galnoro.net.GalnoroService.model.TasksResponse
import com.galnoro.net.GalnoroService.model.VersionDataResponse
import com.galnoro.net.GalnoroService.model.prebindResponse
import com.galnoro.room.entity.GoalTaskEntity

import java.net.NetworkInterface
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.UI

import org.json.JSONObject

import ru.gildor.coroutines.retrofit.Result
import ru.gildor.coroutines.retrofit.awaitResult

/**
 * Hashes the string's UTF-8 bytes with MD5 and writes each byte as two lower-case hex digits,
 * giving 32 characters; for example "abc" gives 900150983cd24fb0d6963f7d28e17f72.
 */
fun String.md5(): String {
    val digest = MessageDigest.getInstance("MD5")
    val result = digest.digest(this.toByteArray())
    return result.joinToString(separator = "") {
        String.format("%02x", it)
    }
}

object ApiManager {
    val TAG = ApiManager::class.java.simpleName
    /**
     * The single API client used by every suspend call in this object.
     */
    private val api = GalnoroApi()
    /**
     * Holds the coroutine started by the latest doLoginAndFetchSites call; each call overwrites
     * it.
     */
    var job: Job? = null
    /**
     * The logged-in token, kept by the application; read by getSites, event_create_task,
     * event_update_task and several socket events.
     */
    var access_token: String
        get() = MoMeApplication.instance.access_token
        set(value) { MoMeApplication.instance.access_token = value }
    private var sites: Array<SitesResponse>? = null

    /**
     * Role last passed to event_sites_bind or set_index; it stays empty until one of them runs.
     */
    private var mIndex = ""
    /**
     * Value stored by set_goal_delaytime and returned unchanged by get_goal_delaytime.
     */
    private var mDelayTimeFromMaster: Long = 0
    /**
     * Compared with System.currentTimeMillis() in event_goal, which reads it but does not update
     * it.
     */
    var mLastGoalTime: Long = 0

    /**
     * Shared pattern for the throwing calls below: a successful response returns the parsed body,
     * a non-success HTTP status throws an Exception carrying the status message, and a transport
     * or parsing failure rethrows the original exception.
     */
    suspend fun getVersion() : VersionDataResponse =
        when (val result = api.getVersion().awaitResult()) {
            is Result.Ok -> result.value
            is Result.Error -> throw Exception("HTTP error: ${result.response.message()}")
            is Result.Exception -> throw result.exception
            else -> throw Exception("Something went wrong, please try again later.")
        }

    /**
     * Returns the login response; doLoginAndFetchSites copies its access_token into the shared
     * token.
     */
    suspend fun login(uid: String, pwd: String) : LoginResponse =
        when (val result = api.login(uid, pwd).awaitResult()) {
            is Result.Ok -> result.value
            is Result.Error -> throw Exception("HTTP error: ${result.response.message()}")
            is Result.Exception -> throw result.exception
            else -> throw Exception("Something went wrong, please try again later.")
        }

    /**
     * Makes a single reconnect attempt and throws like getVersion; deviceReconnectAgin falls back
     * to it after an HTTP error.
     */
    suspend fun deviceReconnect( deviceId: String) : DeviceReconnect = when (val result = api.deviceReconnect(deviceId).awaitResult()){
        is Result.Ok -> result.value
        is Result.Error -> throw Exception("HTTP error: ${result.response.message()}")
        is Result.Exception -> throw result.exception
        else -> throw Exception("Something went wrong, please try again later.")
    }

    // On an HTTP error the reconnect is tried once more
    suspend fun deviceReconnectAgin( deviceId: String) : DeviceReconnect = when (val result = api.deviceReconnect(deviceId).awaitResult()){
        is Result.Ok -> result.value
        is Result.Error -> deviceReconnect(deviceId)
        is Result.Exception -> throw result.exception
        else -> throw Exception("Something went wrong, please try again later.")
    }


    /**
     * Picks the type sent with the request from the uid prefix, then calls the sites endpoint with
     * the stored token, so login must have set access_token first.
     */
    suspend fun getSites(uid: String): Array<SitesResponse> {
        var type = "basketball"
        if (uid.startsWith("leke")) {
            type = "leke"
        } else if (uid.startsWith("basket")) {
            type = "basketball"
        } else if (uid.startsWith("sina")) {
            // A "sina" prefix maps to basketball, the same as the default.
            type = "basketball"
        } else {
            // split always yields at least one element, so the type is the text before the first
            // underscore: "abc_12" gives "abc", and a uid with no underscore is used whole.
            val uidParts: List<String> = uid.split("_")
            if (uidParts.isNotEmpty()) {
                type = uidParts[0]
            }
        }

        return when (val result = api.getSites(uid, access_token, type).awaitResult()) {
            is Result.Ok -> result.value
            is Result.Error -> throw Exception("HTTP error: ${result.response.message()}")
            is Result.Exception -> throw result.exception
            else -> throw Exception("Something went wrong, please try again later.")
        }
    }

    /**
     * Takes the token as a parameter instead of reading the shared access_token; throws like
     * getVersion.
     */
    suspend fun binding(siteId: String, deviceId: String, role: String, position: String, access_token: String, type: String): ObjectResponse {
        return when (val result = api.binding(siteId, deviceId, role, position, access_token, type).awaitResult()) {
            is Result.Ok -> result.value
            is Result.Error -> throw Exception("HTTP error: ${result.response.message()}")
            is Result.Exception -> throw result.exception
            else -> throw Exception("Something went wrong, please try again later.")
        }
    }
    /**
     * Like binding but without a deviceId; the token is again passed in; throws like getVersion.
     */
    suspend fun prebind(siteId: String, role: String, position: String, access_token: String): prebindResponse {
        return when (val result = api.prebind(siteId, role, position, access_token).awaitResult()) {
            is Result.Ok -> result.value
            is Result.Error -> throw Exception("HTTP error: ${result.response.message()}")
            is Result.Exception -> throw result.exception
            else -> throw Exception("Something went wrong, please try again later.")
        }
    }
        /**
         * Emits the site-match socket event with the stored token, then records the role as the
         * current index for get_index.
         */
        @JvmStatic
    fun event_sites_bind(siteId: String, deviceId: String, role: String, source: String)
    {
        Log.d(TAG, "event_sites_match:")
        val param = JSONObject()
        param.put("siteId",  siteId)
        param.put("deviceId",  deviceId)
        param.put("camera", source)
        param.put("role", role)
        // Events sent before login carry an empty token.
        param.put("accessToken", access_token)
        SocketService.doEmit(SocketService.EVENT_SITES_MATCH, param)
        set_index(role)
    }

    /**
     * Sends only the site and device ids, with no token, unlike event_sites_bind.
     */
    @JvmStatic
    fun event_sites_unbind( siteId: String, deviceId: String ){
        Log.d(TAG, "event_sites_unmatch:")
        val param = JSONObject()
        param.put("siteId",  siteId)
        param.put("deviceId",  deviceId)
        SocketService.doEmit(SocketService.EVENT_SITES_UNMATCH, param)
    }

    @JvmStatic
    fun doJoinSite( siteId: String, deviceId: String ){
        val param = JSONObject()
        param.put("siteId", siteId)
        param.put("deviceId", deviceId)
        SocketService.doEmit(SocketService.EVENT_JOIN_SITE, param)
    }

    /**
     * Emits a goal naming three device ids and starts cloud task creation. It returns the new task
     * id, or "" when throttled.
     */
    @JvmStatic
    fun event_goal( siteId: String, deviceId_0: String, deviceId_1: String, deviceId_2: String, context: Context): String {
        Log.d(TAG, "event_goal")
        // Skips when less than 30 * 500 = 15000 ms have passed since mLastGoalTime; for example, a
        // call 10000 ms after it returns "" and emits nothing.
        if ((System.currentTimeMillis() - mLastGoalTime) < (30 * 500)) {
            Log.d(TAG, "Gap < 30second, skip goal event")
            return ""
        }

        // The task id is siteId + "_" + a 15-character yyyyMMdd-HHmmss stamp in the default time
        // zone; the throttle above keeps goals at least 15000 ms apart.
        val time = SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())
        val taskId = siteId + "_" + time

        val param = JSONObject()
        param.put("siteId", siteId)
        param.put("deviceId_0", deviceId_0)
        param.put("deviceId_1", deviceId_1)
        param.put("deviceId_2", deviceId_2)
        param.put("taskId", taskId)
        // goalTime is sent as the epoch-millisecond value in string form.
        param.put("goalTime", System.currentTimeMillis().toString())
        param.put("accessToken", access_token)

        SocketService.doEmit(SocketService.EVENT_GOAL, param)

        // Task creation runs on the UI dispatcher after the emit. The task id is returned without
        // waiting, and a failure only shows a Toast and writes a log line.
        GlobalScope.launch(UI) {
            try {
                val cutConfigs= JsonObject()
                val versionName = MyApplication.versionName
                // activityId and siteId are both siteId, with one camera and empty triggerBy, mode
                // and fileKey.
                val task = event_create_task(siteId, siteId, taskId, 1, "",  "",  "", cutConfigs, versionName)
                Log.d(TAG, "task= " + task.state)
            } catch (e: Exception) {
                Toast.makeText(context,"send_goal_event=$e",Toast.LENGTH_LONG).show()
                Log.e(TAG, e.toString())
            }
        }
        return taskId
    }

    /**
     * Re-emits EVENT_GOAL from a stored goal task with only site, task id and timestamp: no device
     * ids and no token.
     */
    @JvmStatic
    fun goal(goalTask:GoalTaskEntity) {
        val param = JSONObject()
        param.put("siteId", goalTask.siteId)
        param.put("taskId", goalTask.taskId)
        param.put("timestamp", goalTask.timestamp)
        SocketService.doEmit(SocketService.EVENT_GOAL, param)
    }

    /**
     * Answers a received goal by echoing the goal's site, task id and timestamp plus this device's
     * id.
     */
    @JvmStatic
    fun ackOnReceiveGoal( goalTask:GoalTaskEntity, deviceId:String) {
        val param = JSONObject()
        param.put("siteId", goalTask.siteId)
        param.put("taskId", goalTask.taskId)
        param.put("timestamp", goalTask.timestamp)
        param.put("deviceId",deviceId)
        SocketService.doEmit(SocketService.EVENT_CAM_RECEIVE_GOAL_ACK, param)
    }

    /**
     * Creates a "moment" task using the stored token; throws like getVersion.
     */
    suspend fun event_create_task(activityId:String, siteId:String, taskId: String, cameraNum:Int, triggerBy:String, mode:String, fileKey:String, cutConfigs:JsonObject, version:String): TasksResponse {
        val result = api.createTasks("moment", activityId, siteId, taskId, cameraNum, triggerBy, mode, fileKey, cutConfigs, version, access_token).awaitResult()
        Log.d(TAG, "result: " + result)
        return when (result) {
            is Result.Ok -> result.value
            is Result.Error ->
                throw Exception("HTTP error: ${result.response.message()}")
            is Result.Exception -> throw result.exception
            else -> throw Exception("Something went wrong, please try again later.")
        }
    }

    /**
     * Fire-and-forget wrapper: the update runs on the UI dispatcher, and the taskId key is removed
     * from fileNames only after event_update_task returns.
     */
    @JvmStatic
    fun event_update_task_state(siteId: String, taskId: String, fileNames: MutableMap<String, String>) {
        Log.i(TAG, "event_update_task_state")
        GlobalScope.launch(UI) {
            event_update_task(siteId, taskId, fileNames)
            fileNames.remove(taskId)
        }
    }

    /**
     * Reads up to three file names keyed taskId_0, taskId_1 and taskId_2 and sends them with state
     * "data.ready". For taskId "t9" it looks up "t9_0", "t9_1" and "t9_2", sending "" for any
     * missing key.
     */
    suspend fun event_update_task(siteId: String, taskId: String, fileNames: MutableMap<String, String>): TasksResponse {
        if (api == null) {
            Crashlytics.log("Critical error, api is null!!!")
        }
        val fileName_0 = fileNames.get(taskId + "_" + "0") ?: ""
        val fileName_1 = fileNames.get(taskId + "_" + "1") ?: ""
        val fileName_2 = fileNames.get(taskId + "_" + "2") ?: ""

        val result = api.updateTask("moment", siteId, taskId, fileName_0, fileName_1, fileName_2,
                "data.ready", access_token).awaitResult()

        Log.i(TAG, "result: " + result)

        // These removals run before the result is inspected, so they happen whether or not the
        // update succeeded.
        fileNames.remove(fileName_0);
        fileNames.remove(fileName_1);
        fileNames.remove(fileName_2);

        return when (result) {
            is Result.Ok -> result.value
            is Result.Error -> throw Exception("HTTP error: ${result.response.message()}")
            is Result.Exception -> throw result.exception
            else -> throw Exception("Something went wrong, please try again later.")
        }
    }

    /**
     * Reports one uploaded file for a task, with its index and the stored token.
     */
    @JvmStatic
    fun event_uploaded( siteId: String, taskId: String, fileName: String, index: String )
    {
        Log.d(TAG, "event_uploaded:")
        val param = JSONObject()
        param.put("siteId",  siteId)
        param.put("taskId",  taskId)
        param.put("fileName",  fileName)
        param.put("index",  index)
        param.put("accessToken", access_token)
        SocketService.doEmit(SocketService.EVENT_SINGLE_VIDEO_UPLOADED, param)
    }

    /**
     * Login entry point: the socket is initialised synchronously. A UI coroutine then logs in,
     * stores the token and fetches sites.
     */
    @JvmStatic
    fun doLoginAndFetchSites(uid: String, pwd: String, deviceId: String) {
        SocketService.init(deviceId)

        job = GlobalScope.launch(UI) {
            try {
                val signature = getDeviceSignature()

                Log.i(TAG, "doLoginAndFetchSites " + uid)
                val loginResponse = login(uid, pwd)
                // The token must be stored before getSites, which reads access_token.
                access_token = loginResponse.access_token
                val sites = getSites(uid)

                // Listeners receive OnLoginEvent, OnSitesAvailable and OnLoginSuccess in that
                // order, and only after both calls succeed.
                Bus.send(OnLoginEvent(access_token))
                Bus.send(OnSitesAvailable(sites))
                Bus.send(OnLoginSuccess(access_token))

            } catch (e: Exception) {
                // Any failure in login or getSites lands here: one OnLoginFail carrying the
                // exception text is sent, and the exception is reported to Crashlytics.
                Log.d(TAG, "doLoginAndFetchSites error=" + e.toString())
                Bus.send(OnLoginFail(e.toString()))
                Crashlytics.logException(e)
            }
        }
    }


    @JvmStatic
    fun set_index(index: String)
    {
        mIndex = index
    }

    @JvmStatic
    fun get_index():String
    {
        return mIndex
    }

    @JvmStatic
    fun set_goal_delaytime( delayTime:Long)
    {
        mDelayTimeFromMaster = delayTime
    }

    @JvmStatic
    fun get_goal_delaytime():Long
    {
        return mDelayTimeFromMaster
    }

    /**
     * Looks up the APK version for a type and subtype; throws like getVersion.
     */
    suspend fun getApkVersion( type:String, subType:String) : ApkVersionResponse {
        val result = api.getApkVersion(type, subType).awaitResult()
        Log.i(TAG, "result: " + result)
        return when (result) {
            is Result.Ok -> result.value
            is Result.Error -> throw Exception("HTTP error: ${result.response.message()}")
            is Result.Exception -> throw result.exception
            else -> throw Exception("Something went wrong, please try again later.")
        }
    }

    // Upper-case MD5 of the wlan0 MAC address; "" without a MAC, "0000" without wlan0 or on error
    @JvmStatic
    fun getDeviceSignature():String {
        // Any exception while listing interfaces is swallowed and falls through to "0000".
        try {
            val interfaceList = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (netInterface in interfaceList) {
                if (netInterface.name.equals("wlan0")) {
                    var macAddress = netInterface.getHardwareAddress()
                    if (macAddress == null) return ""
                    val buf = StringBuilder()
                    // Each MAC byte becomes two upper-case hex digits and a colon, and the
                    // trailing colon is dropped. Six bytes therefore give a 17-character string
                    // before hashing.
                    for (aMacAddress in macAddress) buf.append(String.format("%02X:", aMacAddress))
                    if (buf.length > 0) buf.deleteCharAt(buf.length - 1)
                    val addr = buf.toString()
                    // md5 already returns 32 characters, so substring keeps all of them before
                    // upper-casing.
                    return addr.md5().substring(0, 32).toUpperCase()
                }
            }
        } catch (e: Exception) {
        }

        return "0000"
    }

    /**
     * Builds, but does not start, an ACTION_VIEW intent for the APK at apkPath under the external
     * storage root.
     */
    @JvmStatic
    fun callIntentUpdateAPk( context: Context, apkPath : String) : Intent {
        Log.i(TAG, "callIntentUpdateAPk apkPath="+apkPath )
        Log.i(TAG, "Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT )
        val intent = Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(context, context.packageName,
                    Environment.getExternalStoragePublicDirectory(apkPath)), "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(Environment.getExternalStoragePublicDirectory(apkPath)),
                    "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
         return intent

    }

    /**
     * Posts version data as JSON; throws like getVersion.
     */
    suspend fun saveVersionToServer(data: JSONObject) : ApkVersionResponse {
        return when (val result = api.saveApkVersion(data).awaitResult()) {
            is Result.Ok -> result.value
            is Result.Error -> throw Exception("HTTP error: ${result.response.message()}")
            is Result.Exception -> throw result.exception
            else -> throw Exception("Something went wrong, please try again later.")
        }
    }

    /**
     * Emits the remote-shot device request with site, device and index; none of the remote-shot
     * events carry a token.
     */
    @JvmStatic
    fun remoteShotGetDevices( siteId: String,deviceId: String, index: String){
        Log.i(TAG, "remoteShot:")
        val param = JSONObject()
        param.put("siteId",  siteId)
        param.put("deviceId", deviceId)
        param.put("index", index)
        SocketService.doEmit(SocketService.EVENT_REMOTE_SHOT_GETDEVICES, param)
        return
    }

    @JvmStatic
    fun remoteShot( siteId: String, index: String, ratio: String, deviceId: String){
        Log.d(TAG, "remoteShot:")
        val param = JSONObject()
        param.put("siteId",  siteId)
        param.put("index",  index)
        param.put("ratio",  ratio)
        param.put("deviceId", deviceId)
        SocketService.doEmit(SocketService.EVENT_REMOTE_SHOT, param)
        return
    }

    /**
     * Sends picture data to adminDeviceId. step and totalStep go out as integers and imgData as a
     * string.
     */
    @JvmStatic
    fun remoteShotReturnPic( siteId: String, role: String, index: String, step: Int, totalStep: Int, desc: String, imgData: String, adminDeviceId: String) {
        Log.i(TAG, "remoteShotReturnPic:")
        val param = JSONObject()
        param.put("siteId",  siteId)
        param.put("role",  role)
        param.put("index",  index)
        param.put("step",  step)
        param.put("totalStep",  totalStep)
        param.put("desc",  desc)
        param.put("imgData",  imgData)
        param.put("adminDeviceId",  adminDeviceId)

        SocketService.doEmit(SocketService.EVENT_REMOTE_SHOT_GET_PICS, param)
        return
    }

    /**
     * status is nested as a JSON object inside the payload rather than flattened into it.
     */
    @JvmStatic
    fun heartbeat( siteId: String, role: String, position: String, deviceId: String, status: JSONObject) {
        Log.i(TAG, "heartbeat:")
        val param = JSONObject()
        param.put("siteId",  siteId)
        param.put("role",  role)
        param.put("position",  position)
        param.put("deviceId", deviceId)
        param.put("status", status)
        SocketService.doEmit(SocketService.EVENT_HEARTBEAT, param)
    }

    /**
     * This and the two reboot events below each send only the deviceId and differ only in event
     * name.
     */
    @JvmStatic
    fun rebootSuccess( deviceId: String){
        Log.i(TAG, "rebootSuccess: ")
        val param = JSONObject()

        param.put("deviceId", deviceId)
        SocketService.doEmit(SocketService.EVENT_REBOOT_DEVICE_SUCCESS, param)
    }

    @JvmStatic
    fun rebootFail( deviceId: String){
        Log.i(TAG, "rebootFail: ")
        val param = JSONObject()

        param.put("deviceId", deviceId)
        SocketService.doEmit(SocketService.EVENT_REBOOT_DEVICE_FAIL, param)
    }

    @JvmStatic
    fun rebootDevice( deviceId: String){
        Log.i(TAG, "rebootDevice: ")
        val param = JSONObject()

        param.put("deviceId", deviceId)
        SocketService.doEmit(SocketService.EVENT_REBOOT_DEVICE_CLOUD, param)
    }

    /**
     * Socket overload of binding: it emits only the deviceId, unlike the suspend HTTP binding
     * above.
     */
    @JvmStatic
    fun binding(deviceId: String){
        val param = JSONObject()
        param.put("deviceId", deviceId)
        SocketService.doEmit(SocketService.BINDING, param)
        return
    }

    /**
     * position goes out as an integer here, while prebind and the HTTP binding take it as a
     * string.
     */
    @JvmStatic
    fun binding_success(deviceId: String, siteId: String, role: String, position: Int){
        val param = JSONObject()
        param.put("deviceId", deviceId)
        param.put("siteId", siteId)
        param.put("role", role)
        param.put("position", position)
        SocketService.doEmit(SocketService.BINDING_SUCCESS, param)
        return
    }

    /**
     * Saves a camera's rotation and scale for a site, role and position; throws like getVersion.
     */
    suspend fun add_CameraSetting( siteId: String, role: String, position: String, rotation: String, scale: String): ObjectResponse {
        val result = api.add_CameraSetting(siteId, role, position, rotation, scale).awaitResult()
        Log.i(TAG, "result: " + result)
        return when (result) {
            is Result.Ok -> result.value
            is Result.Error -> throw Exception("HTTP error: ${result.response.message()}")
            is Result.Exception -> throw result.exception
            else -> throw Exception("Something went wrong, please try again later.")
        }
    }

    /**
     * Unlike the other calls, every failure is logged and returns null instead of throwing, so
     * callers must handle a null result.
     */
    suspend fun updateTaskStatus( taskId: String,
                                  role: String,
                                  position: String,
                                  shift: String,
                                  msg: String ): TasksResponse? {

        val result = api.updateTaskStatus(taskId, role, position, shift, msg).awaitResult()

        return when (result) {
            is Result.Ok -> result.value
            is Result.Error -> {
                Log.e(TAG, "HTTP error: ${result.response.message()}")
                null
            }
            is Result.Exception -> {
                Log.e(TAG, result.exception.toString())
                null
            }
            else -> {
                Log.d(TAG, "Something went wrong, please try again later.")
                null
            }
        }
    }

    /**
     * Fetches a task's status; throws like getVersion.
     */
    suspend fun getTaskStatus( taskId: String ): TasksGetStatusResponse {

        val result = api.getTaskStatus(taskId).awaitResult()

        return  when (result) {
            is Result.Ok -> result.value
            is Result.Error ->
                throw Exception("HTTP error: ${result.response.message()}")
            is Result.Exception -> throw result.exception
            else -> throw Exception("Something went wrong, please try again later.")
        }
    }

    /**
     * Fetches the device configuration for a site; throws like getVersion.
     */
    suspend fun getDeviceConfig( siteId: String ): DeviceConfigResponse =
        when (val response = api.get_deviceConfig(siteId).awaitResult()) {
            is Result.Ok -> response.value
            is Result.Error -> throw Exception("HTTP error: ${response.response.message()}")
            is Result.Exception -> throw response.exception
            else -> throw Exception("Something went wrong, please try again later.")
        }

    /**
     * Never throws on a failed result: any non-Ok outcome is logged, and an empty
     * GetSiteIdsReponse made with its no-argument constructor is returned.
     */
    suspend fun getSiteIds(accessToken: String): GetSiteIdsReponse {
        val result = api.getSiteIds(accessToken).awaitResult()
        return when (result){
            is Result.Ok -> result.value
            else -> {
                Log.e(TAG,"getSiteIds失败")
                GetSiteIdsReponse()
            }
        }
    }

    @JvmStatic
    fun isAlreadyBind(): Boolean {
        return false
    }

}
