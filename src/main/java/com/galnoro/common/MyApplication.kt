/*
 * Holds app-wide state for the process: login fields, site and camera choices kept in
 * SharedPreferences, battery and temperature readings, and the site list received over the event
 * bus. onCreate registers the context and services, sets up crash reporting, the restart-on-crash
 * handler, the temperature sensor and the bus subscription. Only then does it open the preferences
 * and call loadPref, updateBattery and loadWifiSettings. Device status is offered as a text line
 * and as JSON built from the latest readings. When a wifi.json file exists on external storage, it
 * is parsed into wifi_setting and used to add and join a network.
 */
package com.galnoro.common

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.widget.Toast

import com.beust.klaxon.Klaxon
import com.crashlytics.android.Crashlytics
import com.eightbitlab.rxbus.Bus
import com.eightbitlab.rxbus.registerInBus
import com.galnoro.device.StatusCollector
import com.galnoro.model.ActivityManager
import com.galnoro.net.ApiManager
import com.galnoro.net.GrpcApiManager
import com.galnoro.net.OnSitesAvailable
import com.galnoro.net.md5
import com.galnoro.net.GalnoroService.model.SitesResponse

import io.fabric.sdk.android.Fabric

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.NetworkInterface
import java.util.Collections

import org.json.JSONObject

/**
 * Target type for Klaxon when parsing wifi.json; every property has a default, and
 * loadWifiSettings reads ssid and passphrase from it.
 */
public class wifi_setting {
    public var ssid:String = "example-ssid"
    public var passphrase:String ="<wifi-passphrase>"
    public var freq:Int = 2412
    public var device_addr:String="000000000000"
    public var intent:Int  = 2
    public var country_code:String="US"
}
open class MyApplication : Application() {
    public val KEY_SITEID = "site_id"
    /**
     * The getter always reads the stored preference, so callers never see the backing field the
     * setter assigns; reading before onCreate assigns pref throws a NullPointerException.
     */
    public var siteId: String = ""
        get() = pref!!.getString(KEY_SITEID, "")!!

        set(value) {
            field = value
            pref!!.edit().putString(KEY_SITEID, value).apply()
        }

    val KEY_ACCESS_TOKEN = "access_token"
    /**
     * isLogin tests this value, so clearing it in doLogout ends the session.
     */
    var access_token: String = ""
        get() = pref!!.getString(KEY_ACCESS_TOKEN, "")!!

        set(value) {
            field = value
            pref!!.edit().putString(KEY_ACCESS_TOKEN, value).apply()
        }

    val KEY_SITEINDEX = "site_index"
    /**
     * Unlike siteId, the getter returns the in-memory field; commit writes synchronously, and
     * loadPref seeds the field from storage at startup.
     */
    var siteIndex: Int = 0
        set(value) {
            field = value
            pref!!.edit().putInt(KEY_SITEINDEX, value).commit()
        }

    val KEY_CAMINDEX = "cam_index"
    var camIndex: Int = 0
        set(value) {
            field = value
            pref!!.edit().putInt(KEY_CAMINDEX, value).commit()
        }

    val KEY_CAMSOURCE = "cam_source"
    /**
     * The initial 1 is also the fallback loadPref passes when no value is stored.
     */
    var camSource: Int = 1
        set(value) {
            field = value
            pref!!.edit().putInt(KEY_CAMSOURCE, value).commit()
        }

    val KEY_SHSITEID = "shard_siteId"

    /**
     * The setter persists the set with commit, but loadPref does not read this key, so the field
     * starts empty on each launch.
     */
    var sharedSiteId: HashSet<String> = HashSet<String>()
        set(value) {
            field = value
            pref!!.edit().putStringSet(KEY_SHSITEID, value).commit()
        }

    val KEY_ACCOUNT = "account.account"
    var account: String = ""
        set(value) {
            field = value

            // single throws when zero entries or more than one entry of accounts has this name,
            // and the empty catch turns both cases into null; "user1_2" matches one entry, while
            // an unknown name leaves activeAccount null.
            var matchedAccount: MyAccount? = null
            if (value.isNotEmpty()) {
                try {
                    matchedAccount = accounts.single({ x -> x.name == value })
                } catch (ex: java.lang.Exception) {
                }
            }
            activeAccount = matchedAccount

            this.pref!!.edit().putString(KEY_ACCOUNT, value).apply()
        }

    val KEY_PASSWORD = "account.password"
    var password: String = ""
        set(value) {
            field = value
            this.pref!!.edit().putString(KEY_PASSWORD, value).apply()
        }

    val KEY_ACCOUNT_INDEX = "account.account.index"
    var accountIndex: Int = 0
        set(value) {
            field = value
            this.pref!!.edit().putInt(KEY_ACCOUNT_INDEX, value).apply()
        }

    val DEVICE_ID = "deviceId"
    var deviceId: String = ""
        set(value) {
            field = value
            this.pref!!.edit().putString(DEVICE_ID, value).apply()
        }

    /**
     * Searched by name in the account setter; a name must occur exactly once to resolve
     * activeAccount.
     */
    val accounts = arrayListOf<MyAccount>(
            MyAccount("測試", "user0_1", "<password>"),
            MyAccount("測試", "user1_1", "<password>"),
            MyAccount("測試", "user1_2", "<password>"),
            MyAccount("測試", "user1_3", "<password>"),
            MyAccount("測試", "user1_4", "<password>"),
            MyAccount("測試", "user2_1", "<password>"),
            MyAccount("測試", "user2_2", "<password>"),
            MyAccount("測試", "user2_3", "<password>"),
            MyAccount("測試", "user2_4", "<password>"),
            MyAccount("測試", "user2_5", "<password>"),
            MyAccount("測試", "user3_1", "<password>"),
            MyAccount("測試", "user3_2", "<password>"),
            MyAccount("測試", "user3_3", "<password>"),
            MyAccount("測試", "user3_4", "<password>"),
            MyAccount("測試", "user3_5", "<password>")
    )

    val isLogin: Boolean get() = access_token != ""

    fun canDoAutoLogin(): Boolean = account.isNotEmpty() && password.isNotEmpty()

    fun doAutoLogin() {
        // Sends the MD5 of the stored password rather than the password itself, together with the
        // current deviceId.
        ApiManager.doLoginAndFetchSites(account, password.md5(), deviceId)
    }

    /**
     * Clearing account also nulls activeAccount through its setter, and each setter stores the
     * empty value, so canDoAutoLogin returns false afterwards.
     */
    fun doLogout() {
        access_token = ""
        account = ""
        password = ""
    }

    var powerLevel: Int = 0
    var powerIsCharging = false
    var temperatureLevel: Int = 0

    /**
     * Registering a null receiver for the sticky battery broadcast returns its last intent without
     * subscribing; a missing intent gives status -1, so powerIsCharging becomes false.
     */
    fun updateBattery() {
        val batteryStatus = registerReceiver(null, android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        // Are we charging / charged?
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        powerIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL

        // How are we charging?
        batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)

        batteryStatus?.let {

            val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

            // powerLevel keeps the raw EXTRA_LEVEL, not a percentage; only on a device whose scale
            // is 100 does level 57 mean 57 percent.
            powerLevel = level
            val batteryPct = level / scale.toFloat()
        }

        // The thermal zone reports millidegrees, so 45000 becomes 45 and a failed read gives 0;
        // this overwrites whatever the ambient sensor listener last stored.
        temperatureLevel = (currentCPUTemperature / 1000).toInt()
    }

    var activeAccount: MyAccount? = null;
    var pref: SharedPreferences? = null;

    override fun onCreate() {
        super.onCreate()
        // Held through a weak reference, so holders of ActivityManager.appContextRef do not keep
        // this object reachable.
        ActivityManager.appContextRef = WeakReference(this)
        StatusCollector.init(this)
        GrpcApiManager.init(this)

        // Only report crashes from non-debuggable builds
        if (applicationInfo == null || (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            Fabric.with(this, Crashlytics())
        }
        // Runs after Fabric.with, so whatever default handler is installed at this point is the
        // one the new handler chains to.
        initUncaughtExceptionHandler();
        val pInfo = packageManager.getPackageInfo(getPackageName(), 0)
        // Stored in the companion object so other code can read the version without an instance.
        versionCode = pInfo.versionCode
        versionName = pInfo.versionName

        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // getDefaultSensor returns null when the device has no ambient temperature sensor;
        // readings are truncated to whole degrees and overwrite temperatureLevel between battery
        // updates.
        val temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)
        sensorManager.registerListener(object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                temperatureLevel = event!!.values[0].toInt()
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

            }
        }, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL)

        // Every OnSitesAvailable event replaces sites; registerInBus ties the subscription to this
        // object so onTerminate can drop it with Bus.unregister.
        Bus.observe<OnSitesAvailable>().subscribe { it: OnSitesAvailable -> sites= it.sites }.registerInBus(this);

        // Must precede loadPref, because every persisted getter and setter dereferences pref with
        // !!.
        pref = getSharedPreferences(packageName, Context.MODE_PRIVATE)

        loadPref()
        updateBattery()
        loadWifiSettings()
    }

    override fun onTerminate() {
        super.onTerminate()
        Bus.unregister(this)
    }


    /**
     * Each assignment goes through its setter, so the value is written straight back to
     * preferences, and the account assignment also resolves activeAccount.
     */
    public fun loadPref() {
        siteId = pref!!.getString(KEY_SITEID, "")
        siteIndex = pref!!.getInt(KEY_SITEINDEX, 0)
        camIndex = pref!!.getInt(KEY_CAMINDEX, 0)
        camSource = pref!!.getInt(KEY_CAMSOURCE, camSource)

        account = pref!!.getString(KEY_ACCOUNT, "")
        password = pref!!.getString(KEY_PASSWORD, "")
        accountIndex = pref!!.getInt(KEY_ACCOUNT_INDEX, 0)
    }

    var sites: Array<SitesResponse>?=null
    var deviceList: Array<String>? = arrayOf("", "", "")

    /**
     * Refreshes readings on each access; temperature 45, level 80 while charging gives "45°C
     * Power: 80 Charging".
     */
    public val deviceStatus: String
        get() {
            updateBattery()
            return "${temperatureLevel}°C Power: $powerLevel ${if (powerIsCharging) "Charging" else ""}"
        }

    /**
     * Unlike deviceStatus, this does not refresh; it reports values from the last updateBattery
     * call or sensor event.
     */
    val deviceStatusJson: JSONObject
        get() {
            val json = JSONObject()
            json.put("temperature", temperatureLevel)
            json.put("power", powerLevel)
            json.put("charging", powerIsCharging)
            json.put("version", versionName)
            json.put("timestamp", System.currentTimeMillis())
            json.put("isRecording", isRecording)
            return json
        }

    var errMsg: String = ""

    public var isRecording: Boolean = false

    /**
     * Returns activeAccount's toString, or a fixed message when no account name matched.
     */
    public fun getSiteaName(): String {
        if (activeAccount == null) return "沒有名字，請回報問題！！"
        else return activeAccount.toString()
    }

    /**
     * Reused by every readFile call; one read fills at most 4096 bytes.
     */
    private val mBuffer = ByteArray(4096)

    /**
     * A null read yields 0, while text that is not a number makes toLong throw
     * NumberFormatException.
     */
    private val currentCPUTemperature: Long

        get() {
            val temperature = readFile("/sys/devices/virtual/thermal/thermal_zone0/temp", '\n')
            return if (temperature != null) {
                temperature!!.toLong()
            } else {
                0
            }
        }


    /**
     * Returns the bytes before the first endChar, or all bytes read when none occurs, so "45000\n"
     * gives "45000"; a missing, empty or unreadable file gives null.
     */
    private fun readFile(file: String, endChar: Char): String? {

        // Permit disk reads here, as the sysfs file isn't really on disk.
        val savedPolicy = StrictMode.allowThreadDiskReads()
        var stream: FileInputStream? = null
        try {
            stream = java.io.FileInputStream(file)
            val len = stream!!.read(mBuffer)
            stream!!.close()

            // read returns -1 at end of file, so an empty file falls through to null.
            if (len > 0) {
                var i = 0
                while (i < len) {
                    if (mBuffer[i].toChar() == endChar) {
                        break
                    }
                    i++
                }
                return String(mBuffer, 0, i)
            }

        } catch (e: java.io.FileNotFoundException) {
        } catch (e: java.io.IOException) {
        } finally {
            if (stream != null) {
                try {
                    stream!!.close()
                } catch (e: java.io.IOException) {
                }

            }
            // Restores the caller's StrictMode policy on every path, including after an exception.
            StrictMode.setThreadPolicy(savedPolicy)
        }
        return null
    }

    /**
     * Schedules a one-shot relaunch through AlarmManager five seconds ahead, then passes the crash
     * to the previous handler; the exit posted to the main looper runs 100 ms later only if that
     * looper is still processing messages, and without a previous handler the process exits at
     * once.
     */
    private fun initUncaughtExceptionHandler() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
            override fun uncaughtException(t: Thread?, ex: Throwable?) {
                // Schedule a restart of the app in five seconds
                val intent = packageManager.getLaunchIntentForPackage(packageName);
                val mPendingIntent = PendingIntent.getActivity(
                        applicationContext, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT);
                var mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager;
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, mPendingIntent);


                if (defaultHandler != null) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        System.exit(2)
                    }, 100)
                    defaultHandler.uncaughtException(t, ex)


                } else {
                    System.exit(2)
                }
            }
        })
    }

    /**
     * Any failure, including a missing file or a parse error, is caught and logged as no setting.
     */
    private fun loadWifiSettings() {
        val wifiPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mome/config/"
        val configName: String = "wifi.json"
        val file = File(wifiPath, configName)
        try {
            val fIn = FileInputStream(file)
            val isr = InputStreamReader(fIn)
            val bufferedReader = BufferedReader(isr)
            var line = bufferedReader.readLine()
            var sb = StringBuilder()

            while (line != null) {
                sb.append(line + "\n")
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            isr.close()

            val result = Klaxon().parse<wifi_setting>(sb.toString())
            if (result != null) {
                Log.d(TAG, result.ssid)
                val conf = WifiConfiguration()
                // Configured networks report SSIDs in this quoted form, which is why the
                // comparison below adds the same quotes.
                conf.SSID = "\"" + result.ssid + "\""   // Please note the quotes.
                conf.preSharedKey = "\"" + result.passphrase + "\"";

                val wifiManager = getSystemService(Context.WIFI_SERVICE) as WifiManager
                var addedNetworkId = wifiManager.addNetwork(conf)
                var list = wifiManager.getConfiguredNetworks()

                for (network in list) {
                    Log.d(TAG, network.SSID)
                    // Each match is enabled with disableOthers set, between a disconnect and a
                    // reconnect, so the device moves onto the configured network.
                    if (network.SSID != null && network.SSID == "\"" + result.ssid + "\"") {

                        wifiManager.disconnect();
                        wifiManager.enableNetwork(network.networkId, true)
                        wifiManager.reconnect()
                    }
                }

            }
        } catch (e: java.lang.Exception) {
            Log.d(TAG, "No WIFI Setting")

        }
    }


    /**
     * The wlan0 hardware address becomes colon-separated uppercase hex, hashed with md5; the first
     * eight characters are uppercased and stored through the deviceId setter. Without a wlan0
     * interface, the current in-memory deviceId is returned.
     */
    public fun getDeviceId(context: Context): String {
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())

            all.forEach {
                if (it.getName().equals("wlan0")) {
                    // forEach is inline, so this return leaves getDeviceId itself and returns an
                    // empty string when the address is null.
                    val macBytes = it.getHardwareAddress() ?: return ""

                    val sb = StringBuilder()
                    for (b in macBytes) {
                        // Formatter treats a negative Byte as unsigned, so the byte 0xAA prints as
                        // "AA:" rather than a negative value.
                        sb.append(String.format("%02X:", b))
                    }

                    if (sb.length > 0) {
                        // Drops the trailing colon, giving for example AA:BB:CC:DD:EE:FF.
                        sb.deleteCharAt(sb.length - 1)
                    }

                    deviceId = sb.toString().md5()!!.substring(0, 8).toUpperCase()
                }
            }
        } catch (ex: Exception) {
            Toast.makeText(context, "通过mac address获取deviceId失败： " + ex, Toast.LENGTH_LONG).show()
            Log.e(TAG, "通过mac address获取deviceId失败： " + ex)
        }

        return deviceId
    }

    companion object {
        private val TAG = MyApplication::class.java.simpleName!!

        /**
         * Both values are set once in onCreate; the private setters keep other code from changing
         * them.
         */
        var versionCode: Int = 0
            private set
        var versionName: String = "0.0"
            private set
    }
}
