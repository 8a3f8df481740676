/*
 * Gathers device identity and health readings in a singleton and packs them into a protobuf status
 * message. The object's init block computes the device id once, on first access. init(context) has
 * to run before buildStatus so that appName is set. fetchStatus refreshes the battery, temperature
 * and free-disk fields. buildStatus reads those fields as they stand and sends zero or false for
 * any that fetchStatus has not yet filled.
 */
package com.galnoro.device

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.StatFs
import com.galnoro.common.MyApplication
import com.galnoro.files.FileUtil
import com.galnoro.model.ActivityManager
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections
import ws.galnoro.device.GrpcWsDevice

object StatusCollector {
    var deviceId: String? = null
    private var appName: String? = null
    var ttl: Int? = null
    var powerLevel: Int? = null
    var isCharging: Boolean? = null
    var temperature: Int? = null
    var freeDisk: Long? = null

    init {
        fetchDeviceId()
    }

    /**
     * Uses the label string resource when there is one; a labelRes of 0 means there is none, so
     * the raw nonLocalizedLabel is used instead.
     */
    fun init(context: Context) {
        val appInfo = context.applicationInfo
        val stringId = appInfo.labelRes
        appName =
            if (stringId == 0) appInfo.nonLocalizedLabel.toString()
            else context.getString(stringId)
    }

    // The device id is the first 8 hex digits of the MD5 of the wlan0 MAC address.
    private fun fetchDeviceId() {
        // The id is cleared first, so it stays null when there is no wlan0 interface, when that
        // interface has no hardware address, or when the lookup throws.
        deviceId = null
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (i in interfaces) {
                if (i.name != "wlan0")
                    continue
                val macBytes = i.hardwareAddress ?: return
                val result = StringBuilder()
                for (b in macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon; the colon after the
                    // last byte is removed next, which gives the familiar colon-separated MAC form
                    // that then gets hashed.
                    result.append(String.format("%02X:", b))
                }
                if (result.isNotEmpty()) {
                    result.deleteCharAt(result.length - 1)
                }
                val mac = result.toString()
                // md5 returns 32 lowercase hex characters, so this keeps the first 8 and
                // uppercases them.
                deviceId = md5(mac).substring(0, 8).toUpperCase()
            }
        } catch (exception: Exception) {
        }
    }

    fun fetchStatus(context: Context) {
        val BATTERY_STATUS_CHARGING = 2
        val BATTERY_STATUS_FULL = 5
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last battery intent without subscribing, or null if there is none.
        val intent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val status = intent?.getIntExtra("status", -1) ?: -1
        // Both BatteryManager's charging (2) and full (5) states count as charging; a missing
        // intent gives -1, which counts as not charging.
        isCharging = status == BATTERY_STATUS_CHARGING || status == BATTERY_STATUS_FULL
        if (intent != null) {
            val level = intent.getIntExtra("level", -1)
            val scale = intent.getIntExtra("scale", -1)
            // The raw level extra is stored as is, without scale.
            powerLevel = level
        }
        // The thermal zone reports millidegrees, so 45000 becomes 45; a read that is not a number
        // makes toLong throw out of fetchStatus.
        temperature = (getCurrentCPUTemperature() / 1000).toInt()

        val stat = StatFs(FileUtil.rootPath)
        // For example, 4096-byte blocks with 1000 available blocks give 4,096,000 bytes.
        val bytesAvailable = stat.blockSizeLong * stat.availableBlocksLong
        freeDisk = bytesAvailable
    }

    fun buildStatus(): GrpcWsDevice.DeviceStatus {
        val currentActivity = ActivityManager.currentActivity
        // With no current activity the literal "None" is sent.
        val activityId = currentActivity?.id ?: "None"
        // Protobuf string setters reject null: a device id never found is sent empty. appName is
        // set by init, which the application runs first.
        return GrpcWsDevice.DeviceStatus.newBuilder()
            .setDeviceId(deviceId ?: "")
            .setActivityId(activityId)
            .setAppName(appName)
            .setAppVersion(MyApplication.versionName)
            .setPower(powerLevel ?: 0)
            .setIsCharging(isCharging ?: false)
            .setTemperature(temperature ?: 0)
            .setFreeDisk(freeDisk ?: 0L)
            .setTimestamp(System.currentTimeMillis())
            .build()
    }

    private fun getCurrentCPUTemperature(): Long {
        val filePath = "/sys/devices/virtual/thermal/thermal_zone0/temp"
        val str = FileUtil.readFileToStr(filePath, '\n')
        return str?.toLong() ?: 0
    }

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(input.toByteArray()).joinToString("") {
            "%02x".format(it)
        }
    }
}
