/*
 * Keeps one socket.io connection to GalnoroServer.server for this device and turns incoming server
 * events into typed messages on the RxBus. init stores the device id, builds the socket, attaches
 * every listener and then connects. Each listener parses its first argument with Gson into one of
 * the nested data classes and either forwards it on the bus or acts on it directly: it answers
 * isAlive pings, works out goal delay, and counts uploaded videos per task in a shared map. doEmit
 * sends on the same socket, and exit tears it down until init is called again.
 */
package com.galnoro.net.GalnoroService

import android.util.Log
import com.eightbitlab.rxbus.Bus
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.Gson
import com.galnoro.net.ApiManager
import com.galnoro.net.GoalSuccess
import com.galnoro.net.HeartBeatStatus
import com.galnoro.net.OnBindingSuccess
import com.galnoro.net.OnGoalEvent
import com.galnoro.net.OnHeartBeat
import com.galnoro.net.OnLoginDenied
import com.galnoro.net.OnRebootDevice
import com.galnoro.net.OnRemoteShot
import com.galnoro.net.OnRemoteShotGetDevices
import com.galnoro.net.OnRemoteShotReturnPic
import com.galnoro.net.OnSiteConfigChange
import com.galnoro.net.OnSocketReconnect
import org.json.JSONObject

object SocketService {

    private var TAG = "SocketService"
    /**
     * Null until init succeeds and again after exit. doEmit dereferences it with !!, so an emit in
     * either state throws a NullPointerException that doEmit catches.
     */
    private var mSocket: Socket? = null

    // goal
    private val waitTimeOnGoal = 2000L

    /**
     * Holds two kinds of keys: taskId maps to an upload counter made of "1" characters, and
     * "taskId_index" maps to the uploaded file name. The whole map is handed to
     * ApiManager.event_update_task_state. exit does not clear it, so entries survive a reconnect.
     */
    private var uploadedVideoHashMap: MutableMap<String, String> = LinkedHashMap()

    private var prepareUpload = 0

    /**
     * Set by init. isAlive payloads are matched against it, and it is sent back in the imAlive
     * reply.
     */
    var deviceId = ""

    /**
     * These event names can be read anywhere in the module but only assigned inside this object.
     * The listeners in init are keyed on them, and callers can pass them to doEmit.
     */
    internal var EVENT_SITES_MATCH         : String = "sites_match"; private set
    internal var EVENT_SITES_UNMATCH       : String = "sites_unmatch"; private set
    internal var EVENT_GOAL                : String = "goal"; private set
    internal var EVENT_PREPARE_UPLOAD      : String = "prepare_upload"; private set
    internal var EVENT_SINGLE_VIDEO_UPLOADED: String = "single_video_upload"; private set
    internal var EVENT_SITES_CONFIG        : String = "sites_config"; private set
    internal var EVENT_REMOTE_SHOT_GETDEVICES: String = "remote_shot_getdevices"; private set
    internal var EVENT_REMOTE_SHOT          : String = "remote_shot"; private set
    internal var EVENT_REMOTE_SHOT_GET_PICS : String = "remote_shot_get_pics"; private set
    internal var EVENT_HEARTBEAT            : String = "heartbeat"; private set
    internal var EVENT_ISALIVE              : String = "isAlive"; private set
    internal var EVENT_IMALIVE              : String = "imAlive"; private set
    internal var EVENT_JOIN_SITE            : String = "join_site"; private set
    internal var EVENT_LEAVE_SITE           : String = "leave_site"; private set
    internal var EVENT_REBOOT_DEVICE        : String = "reboot_device_edge"; private set
    internal var EVENT_REBOOT_DEVICE_CLOUD  : String = "reboot_device_cloud"; private set
    internal var EVENT_REBOOT_DEVICE_FAIL   : String = "reboot_device_fail_edge"; private set
    internal var EVENT_REBOOT_DEVICE_SUCCESS: String = "reboot_device_success_edge"; private set
    internal var EVENT_LOGIN_DENIED         : String = "login_denied"; private set
    internal var BINDING                    : String = "binding"; private set
    internal var BINDING_SUCCESS            : String = "binding_success"; private set
    internal var EVENT_SERVER_RECEIVE_GOAL_ACK: String = "event_server_receive_goal_ack"; private set
    internal var EVENT_CAM_RECEIVE_GOAL_ACK : String = "event_cam_receive_goal_ack"; private set

    /**
     * Listeners are registered before connect(), so no server event can arrive unhandled.
     * Exceptions thrown while building the socket, such as a bad server URI, are printed and leave
     * mSocket unset.
     */
    fun init(_deviceId: String) {

        deviceId = _deviceId

        try {
            val opts = IO.Options()
            // forceNew gives a fresh manager instead of reusing a cached one for the same URL.
            // reconnection lets the client retry on its own, and each successful retry raises the
            // EVENT_RECONNECT handler below.
            opts.forceNew = true
            opts.reconnection = true
            mSocket = IO.socket(GalnoroServer.server, opts)
            mSocket!!.on(Socket.EVENT_CONNECT, Emitter.Listener{ args ->
                Log.i(TAG, "Socket.onConnect ${args.size}")
            })
            .on(EVENT_PREPARE_UPLOAD, Emitter.Listener { args->

                if (args.isNotEmpty()) {
                    prepareUpload = 0

                    Log.i(TAG, "PrepareUpload=" + args[0].toString())
                    val gson = Gson()
                    // Gson builds the object through its no-argument constructor, so fields
                    // missing from the JSON keep their "" defaults.
                    val data: GoalSocketData = gson.fromJson(args[0].toString(), GoalSocketData::class.java)
                    val siteId = data.siteId
                    val deviceId_0 = data.deviceId_0
                    val deviceId_1 = data.deviceId_1
                    val deviceId_2 = data.deviceId_2
                    val taskId = data.taskId
                    val goalTime = data.timestamp

                    Log.i(TAG, "Prepare onGoal, siteId: "+siteId+", taskId: "+taskId)

                    var goalTimeDelay = 0L
                    // An empty timestamp skips the whole block, so no delay is recorded and no
                    // OnGoalEvent is sent for that payload.
                    if (goalTime != "") {
                        //計算進球時間差
                        val strTs = data.timestamp
                         // A non-numeric timestamp throws NumberFormatException here, and nothing
                         // in this listener catches it.
                         var goalTimeLong = strTs.toLong()

                        val currentTimsStamp = System.currentTimeMillis()
                        Log.i(TAG, "onPrepareUpload goalTime=" + goalTimeLong)
                        Log.i(TAG, "onPrepareUpload currentTime=" + currentTimsStamp)

                        // For example, a goal stamped 1000 and received at 3500 gives a delay of
                        // 2500 ms. If the device clock is behind the sender's, the delay is
                        // negative.
                        goalTimeDelay = currentTimsStamp - goalTimeLong

                        Log.i(TAG, "onPrepareUpload currentTime - goalTime=" + goalTimeDelay)
                            ApiManager.set_goal_delaytime(
                                goalTimeDelay
                            )

                            // The timestamp is sent as the parsed long turned back into text, so
                            // "0042" would go out as "42".
                            Bus.send(OnGoalEvent(siteId, deviceId_0, deviceId_1, deviceId_2, taskId, goalTimeLong.toString()))

                    }
                }
            })
            .on(EVENT_SINGLE_VIDEO_UPLOADED, Emitter.Listener { args->
                synchronized(SocketService){
                    if (args.isNotEmpty()) {
                        Log.i(TAG, "onSingleVideoUploaded: " + args[0].toString())
                        var data: UploadSocketData = Gson().fromJson(args[0].toString(), UploadSocketData::class.java)

                        // The field is declared non-null, but Gson can still store null when the
                        // JSON has an explicit null. Only uploads that carry a file name are
                        // counted and recorded.
                        if (data.fileName!=null){
                            Log.i(TAG, "uploadedVideoHashMap["+data.taskId+"]="+ uploadedVideoHashMap[data.taskId])
                            if (uploadedVideoHashMap.containsKey(data.taskId)){
                                // The counter grows by one "1" per upload, "1" then "11" then
                                // "111", and stops there. Any further upload for the same task
                                // leaves it at "111".
                                if (uploadedVideoHashMap[data.taskId]=="111"){
                                } else {
                                    var number = uploadedVideoHashMap[data.taskId]
                                    number = number?.plus("1")
                                    uploadedVideoHashMap.put(data.taskId, number!!)
                                }
                            } else {
                                Log.i(TAG, "uploadedVideoHashMap has no value")
                                uploadedVideoHashMap.put(data.taskId, "1")
                            }

                            // For example, taskId "t9" and index "2" store the file name under
                            // "t9_2". A repeated index overwrites the name but still advances the
                            // counter.
                            uploadedVideoHashMap.put(data.taskId+"_"+data.index, data.fileName)
                        }

                        Log.i(TAG, "ApiManager.get_index(): " + ApiManager.get_index())
                        Log.i(TAG, "uploadedVideoHashMap="+uploadedVideoHashMap.toString())
                        // The task state is reported only on an admin device and only once the
                        // counter reads "111". Because the counter stays at "111", every later
                        // upload for that task reports again.
                        if (ApiManager.get_index() == "admin") {
                            if (uploadedVideoHashMap[data.taskId] == "111") {
                                Log.i(TAG, "start event_update_task_state")
                                val siteId = data.siteId
                                val taskId = data.taskId

                                Log.i(TAG, "siteId="+siteId+", taskId="+taskId)
                                ApiManager.event_update_task_state(
                                    siteId,
                                    taskId,
                                    uploadedVideoHashMap
                                )
                            }
                        }
                    }
                }
            })
            .on(EVENT_SITES_CONFIG, Emitter.Listener { args->

                if (args.isNotEmpty()) {

                    // The raw JSON text is forwarded unparsed, and subscribers decode it
                    // themselves.
                    Bus.send(OnSiteConfigChange(args[0].toString()))
                }

            })
            .on(Socket.EVENT_RECONNECT, Emitter.Listener{ args ->
                Log.i(TAG, "Socket.onConnect ${args.size}")

                // Subscribers are notified of the reconnect. This handler does not re-send
                // anything itself.
                Bus.send(OnSocketReconnect())
            })
            .on(EVENT_REMOTE_SHOT_GETDEVICES, Emitter.Listener { args->

                if (args.isNotEmpty()) {
                    Log.i(TAG, "onRemoteShotGetDevices: " + args[0].toString())
                    var data: remoteShotGetDevicesData = Gson().fromJson(args[0].toString(), remoteShotGetDevicesData::class.java)
                    var siteId = data.siteId
                    // This local deviceId shadows the object's field and holds the id from the
                    // payload.
                    var deviceId = data.deviceId
                    var index = data.index
                    Bus.send(OnRemoteShotGetDevices(siteId, deviceId, index))

                }

            })
            .on(EVENT_REMOTE_SHOT, Emitter.Listener { args->

                if (args.isNotEmpty()) {
                    Log.i(TAG, "onRemoteShot: " + args[0].toString())
                    var data: remoteShotData = Gson().fromJson(args[0].toString(), remoteShotData::class.java)
                    var siteId = data.siteId
                    var index = data.index
                    var ratio = data.ratio
                    var deviceId = data.deviceId
                    Bus.send(OnRemoteShot(siteId, index, ratio, deviceId))

                }

            })
            .on(EVENT_REMOTE_SHOT_GET_PICS, Emitter.Listener { args->

                if (args.isNotEmpty()) {
                    Log.i(TAG, "onRemoteShotGetPics: " + args[0].toString())
                    var data: remoteShotGetPicsData = Gson().fromJson(args[0].toString(), remoteShotGetPicsData::class.java)
                    var siteId = data.siteId
                    var role = data.role
                    var index = data.index
                    var step = data.step
                    var totalStep = data.totalStep
                    var desc = data.desc
                    var imgData = data.imgData
                    var adminDeviceId = data.adminDeviceId

                    Bus.send(OnRemoteShotReturnPic(siteId,role,index,step,totalStep,desc,imgData,adminDeviceId))
                }

            })
            .on(EVENT_LOGIN_DENIED, Emitter.Listener { args->

                if (args.isNotEmpty()) {
                    Log.i(TAG, "onLoginDenied: " + args[0].toString())
                    Bus.send(OnLoginDenied(args[0].toString()))
                }
            }).on(EVENT_ISALIVE, Emitter.Listener { args->
                if (args.isNotEmpty()) {
                    // The log text is a label only; this handler deals with isAlive pings.
                    Log.i(TAG, "onBasketballSuccess: " + args[0].toString())

                    val gson = Gson()
                    val data: IsAliveData = gson.fromJson(args[0].toString(), IsAliveData::class.java)

                    // Only a ping addressed to this device's id gets a reply, which is
                    // {"deviceId": <this id>} sent on EVENT_IMALIVE through doEmit.
                    if (data.deviceId == deviceId) {
                        val obj = JSONObject()
                        obj.put("deviceId", deviceId)
                        doEmit(EVENT_IMALIVE, obj)
                    }
                }
            })
            .on(BINDING_SUCCESS, Emitter.Listener { args->
                if (args.isNotEmpty()) {
                    Log.i(TAG, "onBasketballSuccess: " + args[0].toString())

                    val gson = Gson()
                    val data: GetBindingData = gson.fromJson(args[0].toString(), GetBindingData::class.java)

                    var deviceID = data.deviceId
                    var siteId = data.siteId
                    var role = data.role
                    var position = data.position

                    // position is an Int in GetBindingData, so a non-numeric position in the
                    // payload makes Gson throw.
                    Bus.send(OnBindingSuccess(deviceID, siteId, role, position))

                }
            })
            .on(EVENT_HEARTBEAT, Emitter.Listener { args->

                if (args.isNotEmpty()) {

                    // Gson also fills in the nested HeartBeatStatus from the payload's "status"
                    // object.
                    var data: HeartBeatData = Gson().fromJson(args[0].toString(), HeartBeatData::class.java)

                    var siteId = data.siteId
                    var role = data.role
                    var position = data.position
                    var deviceId = data.deviceId
                    var status = data.status

                    Bus.send(OnHeartBeat(siteId,role,position,deviceId,status))


                }
            })
            .on(EVENT_REBOOT_DEVICE, Emitter.Listener { args->

                if (args.isNotEmpty()) {
                    val gson = Gson()
                    val data: RebootDevice = gson.fromJson(args[0].toString(), RebootDevice::class.java)
                    Bus.send(OnRebootDevice(data.deviceId))
                }
            })
            .on(EVENT_SERVER_RECEIVE_GOAL_ACK, Emitter.Listener { args->

                if (args.isNotEmpty()) {
                    Log.i(TAG, "Socket.onReceiveGoalSuccess")
                    val gson = Gson()
                    val data: GoalSuccess = gson.fromJson(args[0].toString(), GoalSuccess::class.java)

                    var timestamp = ""
                    // If the parsed GoalSuccess has no timestamp, the code falls back to the raw
                    // "goalTime" field, or "" when that field is absent. For example,
                    // {"taskId":"t1","siteId":"s1","goalTime":"123"} yields "123". The cast throws
                    // ClassCastException if the argument is not a JSONObject.
                    if (data.timestamp == null) {
                        var p: JSONObject = args[0] as JSONObject
                        timestamp = p.optString("goalTime","")
                    } else {
                        timestamp = data.timestamp
                    }

                    var taskId = data.taskId
                    var siteId = data.siteId
                    // A new GoalSuccess is built so that subscribers receive the resolved
                    // timestamp rather than a possibly null one.
                    Bus.send(GoalSuccess(taskId, siteId, timestamp))
                }
            })
            // Connecting happens last, after the whole listener chain is attached.
            mSocket!!.connect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Exceptions, including the null socket before init or after exit, are printed and not
     * rethrown, so a failed emit is dropped without telling the caller.
     */
    fun doEmit(event: String, data: JSONObject) {
        try {
            mSocket!!.emit(event, data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Disconnecting drops the socket along with all its listeners. A new init call is needed to
     * connect again and re-register them.
     */
    fun exit() {
        mSocket?.disconnect()
        mSocket = null
    }

    /**
     * Gson target for prepare_upload. Its timestamp field is expected to hold epoch milliseconds
     * as text, because the listener subtracts it from System.currentTimeMillis().
     */
    class GoalSocketData {
        var siteId     = ""
        var deviceId_0 = ""
        var deviceId_1 = ""
        var deviceId_2 = ""
        var taskId     = ""
        var goalTime   = ""
        var accessToken = ""
        var timestamp   = ""
    }

    /**
     * Gson target for single_video_upload. taskId and index together form the file-name key in
     * uploadedVideoHashMap.
     */
    class UploadSocketData {
        var siteId      = ""
        var taskId      = ""
        var fileName    = ""
        var index       = ""
        var accessToken = ""
    }

    /**
     * Gson target for remote_shot_getdevices, forwarded field for field.
     */
    class remoteShotGetDevicesData {
        var siteId      = ""
        var deviceId    = ""
        var index       = ""
    }

    /**
     * Gson target for remote_shot.
     */
    class remoteShotData {
        var siteId      = ""
        var index       = ""
        var ratio       = ""
        var deviceId    = ""
    }

    /**
     * Gson target for remote_shot_get_pics. step and totalStep are numbers, so non-numeric JSON
     * values for them make parsing fail.
     */
    class remoteShotGetPicsData {
        var step        = 0
        var totalStep   = 0
        var siteId      = ""
        var role        = ""
        var index       = ""
        var desc        = ""
        var imgData     = ""
        var adminDeviceId = ""
    }

    /**
     * Gson target for heartbeat. The placeholder status of seven empty strings stays in place only
     * when the payload has no status.
     */
    class HeartBeatData {
        var siteId      = ""
        var role        = ""
        var position    = ""
        var deviceId    = ""
        var status      = HeartBeatStatus("","","","","","","")
    }

    /**
     * Gson target for isAlive. Only the id is compared.
     */
    class IsAliveData {
        var deviceId    = ""
    }

    /**
     * Gson target for reboot_device_edge.
     */
    class RebootDevice {
        var deviceId    = ""
    }

    /**
     * Gson target for binding_success. position is numeric, unlike in HeartBeatData.
     */
    class GetBindingData {
        var siteId      = ""
        var role        = ""
        var position    = 0
        var deviceId    = ""
    }
}
