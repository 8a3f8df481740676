/*
 * Builds a typed configuration entry from a JSON object and notifies a listener whenever its
 * content changes. generate requires "key", "title" and an in-range "type", keeps "default" only
 * when its JSON kind matches that type, and collects every option ConfigOption.generate accepts.
 * Items built this way are never internal and start without a listener. For single-choice items,
 * init turns the default option key into a one-element list holding that option's index.
 */
package com.galnoro.mome.model

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * type() indexes Type.values() with typeInt, so only 0 to 4 are usable; generate enforces this
 * range.
 */
data class ConfigItem(val key:String,
                      val internal:Boolean,
                      val title:String, val typeInt:Int, val options:List<ConfigOption>, private val defaultContent:Any?, var listener : OnOptionChangeListener?=null){

    companion object{
        fun generate(jObj:JsonObject):ConfigItem?{
            // Returns null as soon as key, title or type is missing.
            val key = if (jObj.has("key")) jObj.get("key").asString else return null
            val title = if (jObj.has("title")) jObj.get("title").asString else return null
            val typeInt = if (jObj.has("type")) jObj.get("type").asInt else return null
            if (typeInt < 0 || typeInt >= Type.values().size){
                return null
            }

            var content : Any? = null
            // A default of the wrong kind is dropped, so a NUMBER item with "default":"3" ends up
            // with null content.
            if (jObj.has("default") && !jObj.get("default").isJsonNull){
                when(typeInt){
                    Type.BOOL.ordinal ->{
                        val jp = jObj.get("default") as JsonPrimitive
                        if (jp.isBoolean) content = jp.asBoolean
                    }
                    Type.NUMBER.ordinal ->{
                        val jp = jObj.get("default") as JsonPrimitive
                        if (jp.isNumber) content = jp.asInt
                    }
                    Type.SINGLE.ordinal ->{
                        val jp = jObj.get("default") as JsonPrimitive
                        if (jp.isString) content = jp.asString
                    }
                    Type.MULTIPLE.ordinal ->{
                        val jp = jObj.get("default") as JsonPrimitive
                        if (jp.isString) content = jp.asString
                    }
                    Type.TEXT.ordinal ->{
                        val jp = jObj.get("default") as JsonPrimitive
                        if (jp.isString) content = jp.asString
                    }
                    else ->{

                    }
                }
            }

            // An absent or non-array "options" gives an empty list, and options rejected by
            // ConfigOption.generate are skipped.
            val options = ArrayList<ConfigOption>()
            if (jObj.has("options") && jObj.get("options").isJsonArray){
                jObj.get("options").asJsonArray.forEach {
                    val opt = ConfigOption.generate(it.asJsonObject)
                    if (opt != null) options.add(opt)
                }
            }

            return ConfigItem(key, false, title, typeInt, options, content)
        }
    }

    enum class Type{
        BOOL, NUMBER, SINGLE, MULTIPLE, TEXT
    }

    /**
     * Every assignment calls the listener, including the one in init when a listener is passed to
     * the constructor.
     */
    var content:Any? = null
        set(value) {
            field = value
            listener?.onChange()
        }

    /**
     * With option keys ["a","b"] and default "b", content becomes listOf(1); with default "c", no
     * option matches, indexOf gets null and returns -1, and content is null.
     */
    init {
        // single-choice items keep the index of the default option
        content = if (type() == Type.SINGLE){
            val sIndex = options.indexOf(options.firstOrNull { it.key == defaultContent })
            if (sIndex >= 0){
                listOf(sIndex)
            } else null
        } else defaultContent
    }

    fun type() = Type.values()[typeInt]
    /**
     * True only for SINGLE and MULTIPLE items.
     */
    fun isSupported() = type() == Type.SINGLE || type() == Type.MULTIPLE


    interface OnOptionChangeListener{
        fun onChange()
    }
}
