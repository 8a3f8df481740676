/*
 * Turns a developer mode on or off from a key=value file under external storage, and gives the
 * rest of the app read access to its settings. init registers lifecycle callbacks, and every
 * activity creation or resume reloads the file into the settings map and recomputes isEnabled.
 * When an ordinary activity is created while enabled, it is replaced by DeveloperActivity. The
 * query methods only read the map last loaded. The verify methods pass the stored Application to
 * CognitionVerification, so init must run first or the lateinit reference throws.
 */
package com.galnoro.developer

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import com.galnoro.cognition.DetectedObject
import com.galnoro.developer.ui.DeveloperActivity
import java.io.File
import java.lang.ref.WeakReference

/**
 * 开发者模式入口
 * 调用 init 方法后, 若固定路径的配置文件启用了开发者模式, 那么拉起 DeveloperActivity
 */
object Developer {
    /**
     * When true, isEnabled becomes true whenever the file is read or found missing, whatever its
     * Enable value.
     */
    private const val FORCE_ENABLE_DEV_MODE = false
    // 开发者模式配置文件的目录
    internal val rootPath = Environment.getExternalStorageDirectory().toString() + "/mome"
    // 开发者模式配置文件路径
    private val developerConfigPath = "$rootPath/developer.conf"
    // 有文件且 Enable 为 1 才能开发者模式被启用
    var isEnabled: Boolean = false
        private set
    private val lifeCallback = DeveloperLifecycleCallbacks()
    /**
     * Weak, so a collected Application makes the verify calls do nothing rather than keep it
     * alive.
     */
    private lateinit var mApp: WeakReference<Application>
    // 开发者模式的配置信息
    private val settings = hashMapOf<String, String>()

    fun init(app: Application) {
        app.registerActivityLifecycleCallbacks(lifeCallback)
        mApp = WeakReference(app)
    }

    /**
     * Without storage permission nothing changes, so settings and isEnabled keep their last loaded
     * values.
     */
    private fun updateConfig(activity: Activity?) {
        if (activity == null) return
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            val config = File(developerConfigPath)
            if (config.exists() && config.isFile) {
                // Cleared before reloading so keys removed from the file do not linger.
                settings.clear()
                config.readLines().forEach {
                    // Splitting does not trim and keeps only two-part lines: "Enable=1" is stored,
                    // while "a=b=c" or a line with no "=" is dropped, and "Enable = 1" stores key
                    // "Enable " with value " 1", which never matches.
                    val configPair = it.split("=")
                    if (configPair.size == 2) {
                        settings[configPair[0]] = configPair[1]
                    }
                }
                isEnabled = if (FORCE_ENABLE_DEV_MODE) true else settings[KEY_ENABLE] == "1"
            } else {
                // The file is gone: its settings go with it.
                settings.clear()
                isEnabled = FORCE_ENABLE_DEV_MODE
            }
        }
    }

    private fun saveConfig(activity: Activity?) {
        if (activity == null) return
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            val config = File(developerConfigPath)
            // The file is rewritten from the map: deleted, then one line appended per entry; an
            // empty map leaves no file.
            config.delete()
            settings.forEach {
                config.appendText(it.key + "=" + it.value + "\n")
            }
        }
    }

    internal fun exitDeveloperMode(activity: DeveloperActivity?) {
        // Stores "0" so that the next load after restart reads the mode as disabled.
        settings[KEY_ENABLE] = 0.toString()
        saveConfig(activity)
        System.exit(0)
    }

    /**
     * 检查开发者配置文件中, 是否有 key=value 这样的配置
     */
    fun check(key: String, value: String): Boolean {
        return settings[key] == value
    }

    /**
     * 是否只做检测
     */
    fun isDetectOnly(): Boolean {
        return settings[KEY_DETECT_ONLY] == "1"
    }

    /**
     * 是否强制禁用闪光灯
     */
    fun isForceNoFlashlight(): Boolean {
        return settings[KEY_NO_FLASHLIGHT] == "1"
    }

    /**
     * 是否打开了更新包开发者选项
     */
    fun isUpdateDev(): Boolean {
        return settings[KEY_UPDATE_DEV] == "1"
    }

    /**
     * 从文件路径快速测试
     */
    fun verifyCognition(path: String? = null,
                        modelPath: String? = null,
                        confidence: Float? = null,
                        isKeep: Boolean = false) {
        // Runs on the caller's thread; nothing happens if the Application has been collected.
        mApp.get()?.apply {
            CognitionVerification.run(this, path, modelPath, confidence, isKeep)
        }
    }

    fun verifyVideo(videoPath: String,
                     modelPath: String? = null,
                     confidence: Float? = null,
                    frameRate: Long) {
        mApp.get()?.apply {
            CognitionVerification.runVideo(this, videoPath, modelPath, confidence, frameRate)
        }
    }

    //从oss数据验证模型的识别结果
    fun verifyFromOss(modelPath: String,
                      onVerified: (dirResultMap : Map<String, List<DetectedObject>>, failed: Int) -> Unit = {_,_-> }) {
        mApp.get()?.apply {
            CognitionVerification.runVerify(this, modelPath, onVerified)
        }
    }

    class DeveloperLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity?) {}

        /**
         * Reloading on resume picks up edits made to the file while the app was in the background.
         */
        override fun onActivityResumed(activity: Activity?) {
            updateConfig(activity)
        }

        override fun onActivityStarted(activity: Activity?) {}

        override fun onActivityDestroyed(activity: Activity?) {}

        override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

        override fun onActivityStopped(activity: Activity?) {}

        override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
            // Loading first lets the redirect below use the file's current state.
            updateConfig(activity)
            // Skipping DeveloperActivity stops it from relaunching itself in a loop.
            if (activity != null && activity !is DeveloperActivity && isEnabled) {
                activity.startActivity(android.content.Intent(activity, DeveloperActivity::class.java))
                activity.finish()
            }
        }
    }
}

/**
 * Keys are matched exactly and case-sensitively against the text before "=".
 */
private const val KEY_ENABLE = "Enable"
private const val KEY_DETECT_ONLY = "DetectOnly"
private const val KEY_NO_FLASHLIGHT = "NoFlashlight"
private const val KEY_UPDATE_DEV = "UpdateDev"
