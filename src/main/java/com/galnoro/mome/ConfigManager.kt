/*
 * Holds two kinds of configuration: server-supplied items built from a JSON array, and two locally
 * built multiple-choice items that choose which cognition gestures are enabled at start and at
 * stop. init must run before the selected-index getters, which look the local items up with !!.
 * Each local item's options follow the order of KEYS, so option index i means KEYS[i]. Its change
 * listener turns the chosen indexes into a key-to-Boolean map, saves that map's text through a
 * Preference-backed property and reports the map to the one registered OnLocalConfigListener; the
 * next init parses the saved text back.
 */
package com.galnoro.mome

import android.content.res.Resources
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.galnoro.mome.model.ConfigItem
import com.galnoro.mome.model.ConfigOption
import com.galnoro.mome.util.Preference

object ConfigManager {

    interface OnLocalConfigListener {
        /**
         * Receives the whole start map or the whole stop map after a change, not the merged map
         * from getConfigCognitionTypeUsingMap.
         */
        fun onCognitionChange(types: HashMap<String, Boolean>)
    }

    var selectedItem: ConfigItem? = null

    private val ITEMS: MutableList<ConfigItem> = mutableListOf()
    /**
     * Keyed by item key, so a second item with the same key replaces the first.
     */
    private val LOCAL_ITEMS: MutableMap<String, ConfigItem> = hashMapOf()

    private fun addLocalItem(item: ConfigItem) {
        LOCAL_ITEMS.put(item.key, item)
    }

    fun addItem(item: ConfigItem) {
        ITEMS.add(item)
    }

    /**
     * Clears the list first, then drops elements that ConfigItem.generate turns into null; a
     * non-object element makes asJsonObject throw after the list is already cleared.
     */
    fun setItems(jArr: JsonArray) {
        ITEMS.clear()
        for (element in jArr) {
            val item = ConfigItem.generate(element.asJsonObject)
            if (item != null)
                ITEMS.add(item)
        }
    }

    /**
     * Clears and rebuilds the local items, so their options and listeners are recreated and the
     * saved cognition maps are read again.
     */
    fun init(resources: Resources) {
        selectedItem = null
        LOCAL_ITEMS.clear()
        addCognitionConfig(resources)
    }

    fun localItems(): List<ConfigItem> {
        return LOCAL_ITEMS.values.toList()
    }

    /**
     * Returns the live backing list, so later setItems or addItem calls are visible to the caller.
     */
    fun items(): List<ConfigItem> {
        return ITEMS
    }

    /**
     * Only SINGLE items whose content is a list contribute, using the list's first element as an
     * option index. Example: an item with key "theme" and content [2] adds "theme": {"key":
     * options[2].key, "url": options[2].url}. An empty list or a non-Int first element adds
     * nothing.
     */
    fun getConfigs(): JsonObject {
        val jsonObject = JsonObject()
        for (item in ITEMS) {
            when (item.type()) {
                ConfigItem.Type.SINGLE -> {
                    if (item.content is List<*>) {
                        val index = (item.content as List<*>).firstOrNull() as? Int
                        val obj = JsonObject()
                        if (index != null) {
                            obj.addProperty("key", item.options[index].key)
                            obj.addProperty("url", item.options[index].url)
                            jsonObject.add(item.key, obj)
                        }
                    }
                }
                else -> {}
            }
        }
        return jsonObject
    }

    ////////////////
    //COGNITION//
    ////////////////
    private var mCognitionStartTypeMap = HashMap<String, Boolean>()
    /**
     * Saved text of the start map in the "{key=value, ...}" form that HashMap.toString produces;
     * the empty default parses to an all-false map.
     */
    private var cognitionConfigStartPref by Preference("setting_config_cognition_start", "")

    private var mCognitionStopTypeMap = HashMap<String, Boolean>()
    private var cognitionConfigStopPref by Preference("setting_config_cognition_stop", "")

    const val CONF_TYPE_COGNITION_START = "cognition_start"
    const val CONF_OPT_COGNITION_THUMB = "thumb"
    const val CONF_OPT_COGNITION_HANDSHAKE = "handshake"
    const val CONF_OPT_COGNITION_WAVE = "wave"
    const val CONF_OPT_COGNITION_BASKETBALL = "basketball"
    const val CONF_OPT_COGNITION_CAR = "car"
    const val CONF_TYPE_COGNITION_STOP = "cognition_stop"
    /**
     * Order matters: options are built in this order, so selected indexes and
     * getConfigCognitionKeyByIndex map back to these keys.
     */
    private val KEYS = listOf(
        CONF_OPT_COGNITION_THUMB,
        CONF_OPT_COGNITION_HANDSHAKE,
        CONF_OPT_COGNITION_WAVE,
        CONF_OPT_COGNITION_BASKETBALL,
        CONF_OPT_COGNITION_CAR
    )

    // Callback for any changes of the cognition config maps
    private var mOnLocalConfigListener: OnLocalConfigListener? = null
    fun setOnLocalConfigListener(l: OnLocalConfigListener?) {
        mOnLocalConfigListener = l
    }


    // Callback for any changes release of the cognition config start map
    private val mCognitionStartChangeListener = object : ConfigItem.OnOptionChangeListener {
        // Rebuilds the start map from the item's selected indexes, e.g. content [0, 2] sets thumb
        // and wave true and the other three keys false, then saves its text and notifies. Returns
        // early if init has not added the start item.
        override fun onChange() {
            val mapText = (LOCAL_ITEMS[CONF_TYPE_COGNITION_START] ?: return).run {
                mCognitionStartTypeMap.clear()
                val indexes = content as List<Int>
                for (i in options.indices) {
                    this@ConfigManager.mCognitionStartTypeMap.put(options[i].key, indexes.contains(i))
                }
                mCognitionStartTypeMap.toString()
            }
            cognitionConfigStartPref = mapText
            mOnLocalConfigListener?.onCognitionChange(mCognitionStartTypeMap)
        }
    }

    // Callback for any changes release of the cognition config stop map
        private val mCognitionStopChangeListener = object : ConfigItem.OnOptionChangeListener {
        // Same steps as the start listener, applied to the stop item, stop map and stop
        // preference.
        override fun onChange() {
            val mapText = (LOCAL_ITEMS[CONF_TYPE_COGNITION_STOP] ?: return).run {
                mCognitionStopTypeMap.clear()
                val indexes = content as List<Int>
                for (i in options.indices) {
                    this@ConfigManager.mCognitionStopTypeMap.put(options[i].key, indexes.contains(i))
                }
                mCognitionStopTypeMap.toString()
            }
            cognitionConfigStopPref = mapText
            mOnLocalConfigListener?.onCognitionChange(mCognitionStopTypeMap)
        }
    }


    /**
     * COGNITION start
     */

    private fun addCognitionConfig(resources: Resources) {
        // Stored map string converted into a hashmap
        mCognitionStartTypeMap = try {
            // Reverses toString: "{thumb=true, car=false}" loses its braces, splits into
            // "thumb=true" and "car=false", and each becomes a key and a toBoolean value. The
            // empty default slices to "", whose single entry has no "=", so keyValue[1] throws and
            // the catch yields an empty map; one malformed entry discards the whole map.
            cognitionConfigStartPref.slice(1..(cognitionConfigStartPref.length - 2))
                .split(", ").associate { // braces stripped, entries separated by ", "
                    val keyValue = it.split("=")
                    keyValue[0] to keyValue[1].toBoolean()
                }
        } catch (e: Exception) {
            hashMapOf()
        } as HashMap<String, Boolean>

        // Sets the rest in false if is broken
        for (key in KEYS)
            // Gives every key in KEYS an entry, even after a parse failure.
            if (!mCognitionStartTypeMap.containsKey(key))
                mCognitionStartTypeMap[key] = false


        // Stored map string converted into a hashmap
        mCognitionStopTypeMap = try {
            cognitionConfigStopPref.slice(1..(cognitionConfigStopPref.length - 2))
                .split(", ").associate { // braces stripped, entries separated by ", "
                    val keyValue = it.split("=")
                    keyValue[0] to keyValue[1].toBoolean()
                }
        } catch (e: Exception) {
            hashMapOf()
        } as HashMap<String, Boolean>

        // Sets the rest in false if is broken
        for (key in KEYS)
            if (!mCognitionStopTypeMap.containsKey(key))
                mCognitionStopTypeMap[key] = false

        // Starting cognition config
        addLocalItem(
            ConfigItem(
                key = CONF_TYPE_COGNITION_START,
                internal = true,
                title = resources.getString(R.string.label_config_cognition_start),
                typeInt = ConfigItem.Type.MULTIPLE.ordinal,
                options = getCognitionConfig(resources),
                defaultContent = mCognitionStartTypeMap,
                listener = mCognitionStartChangeListener
            )
        )

        // Stopping cognition config
        addLocalItem(
            ConfigItem(
                key = CONF_TYPE_COGNITION_STOP,
                internal = true,
                title = resources.getString(R.string.label_config_cognition_stop),
                typeInt = ConfigItem.Type.MULTIPLE.ordinal,
                options = getCognitionConfig(resources),
                defaultContent = mCognitionStopTypeMap,
                listener = mCognitionStopChangeListener
            )
        )
    }

    /**
     * Finds each key's label and picture by reflection on the generated R classes, so every key
     * needs a string label_config_cognition_<key> and a drawable ic_cognition_pic_<key>, or
     * getDeclaredField throws. The fields are static, so getInt ignores the object passed to it.
     */
    private fun getCognitionConfig(resources: Resources): List<ConfigOption> {
        val mutableList = mutableListOf<ConfigOption>()
        for (key in KEYS) {
            val fieldString = R.string::class.java.getDeclaredField("label_config_cognition_$key")
            val fieldDrawable = R.drawable::class.java.getDeclaredField("ic_cognition_pic_$key")
            mutableList.add(
                ConfigOption(
                    key = key,
                    title = resources.getString(fieldString.getInt(fieldString)),
                    url = null,
                    drawable = resources.getDrawable(
                        fieldDrawable.getInt(
                            fieldDrawable
                        ), null
                    )
                )
            )
        }

        return mutableList
    }

    /**
     * Returns false both for unknown keys and for disabled ones.
     */
    fun getConfigCognitionStart(key: String): Boolean {
        return mCognitionStartTypeMap[key] ?: false
    }

    /**
     * Lists the option indexes whose key is true in the start map, e.g. thumb and car enabled
     * gives [0, 4].
     */
    fun getConfigCognitionStartSelected(): List<Int> {
        val selected = mutableListOf<Int>()
        LOCAL_ITEMS[CONF_TYPE_COGNITION_START]!!.run {
            options.forEachIndexed { index, config ->
                if (mCognitionStartTypeMap[config.key] == true)
                    selected.add(index)
            }
        }
        return selected
    }

    fun getConfigCognitionStop(key: String): Boolean {
        return mCognitionStopTypeMap[key] ?: false
    }

    fun getConfigCognitionStopSelected(): List<Int> {
        val selected = mutableListOf<Int>()
        LOCAL_ITEMS[CONF_TYPE_COGNITION_STOP]!!.run {
            options.forEachIndexed { index, config ->
                if (mCognitionStopTypeMap[config.key] == true)
                    selected.add(index)
            }
        }
        return selected
    }

    /**
     * Elvis binds tighter than ||, so a key is true if either map enables it; e.g. wave false at
     * start and true at stop gives wave=true.
     */
    fun getConfigCognitionTypeUsingMap(): HashMap<String, Boolean> {
        val map = hashMapOf<String, Boolean>()
        for (key in KEYS) {
            map[key] = mCognitionStartTypeMap[key] ?: false || mCognitionStopTypeMap[key] ?: false
        }
        return map
    }

    /**
     * Throws IndexOutOfBoundsException for indexes outside 0 to 4.
     */
    fun getConfigCognitionKeyByIndex(index: Int): String {
        return KEYS[index]
    }

}
