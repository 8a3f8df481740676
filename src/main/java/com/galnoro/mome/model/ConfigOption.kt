/*
 * Holds one provider configuration entry and decides whether it shows text, an image, both or
 * nothing. generate builds an entry from JSON. When no drawable is given and url is not blank, the
 * init block downloads and decodes the icon on a new thread, so bitmap and type can change after
 * construction.
 */
package com.galnoro.mome.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import com.google.gson.JsonObject
import java.io.InputStream
import java.net.URL

/**
 * 服务商配置条目数据模型类
 *
 * @param key 唯一标识
 * @param title 条目文本
 * @param url 条目图标网址
 * @param drawable 条目图标
 */
data class ConfigOption(val key: String, val title: String?, val url: String?, val drawable: Drawable?) {

    companion object {

        /**
         * Returns null when the object has no "key" field. "describe" becomes the title, and a
         * missing "describe" or "url" stays null. The drawable is always null here, so any icon
         * comes from url.
         */
        fun generate(jObj: JsonObject): ConfigOption? {
            val key = if (jObj.has("key")) jObj.get("key").asString
            else null

            key?.let{
                val describe = if (jObj.has("describe")) jObj.get("describe").asString
                else null
                val url = if (jObj.has("url")) jObj.get("url").asString
                else null
                return ConfigOption(it, describe, url, null)
            }
            return null
        }
    }

    enum class Type {
        NONE,
        TEXT,
        IMG,
        TEXT_AND_IMG
    }

    var bitmap: Bitmap? = null
    /**
     * Starts from the constructor values: a drawable with a non-blank title gives TEXT_AND_IMG,
     * and no drawable with a blank title gives NONE.
     */
    var type: Type = when {
        drawable != null -> if (title.isNullOrBlank()) Type.IMG else Type.TEXT_AND_IMG
        else -> if (title.isNullOrBlank()) Type.NONE else Type.TEXT
    }
        private set

    init {
        if (drawable == null) {
            url?.let {
                if (it.isNotBlank()) {
                    // 无本地图标时在后台线程下载网络图标
                    Thread {
                        try {
                            val inputStream = URL(url).content as InputStream
                            bitmap = BitmapFactory.decodeStream(inputStream)
                            inputStream.close()
                            if (bitmap != null) type = if (title.isNullOrBlank()) Type.IMG else Type.TEXT_AND_IMG
                        } catch (e: Exception) {
                            bitmap = null
                        }
                    }.start()
                }
            }
        }
    }
}
