/*
 * save writes content to preferences under "setting_" plus key, through a Preference delegate
 * whose default follows type: false for 0, 0 for 1, an empty string for 2, otherwise content
 * itself.
 */
package com.galnoro.mome.model

import com.galnoro.mome.util.Preference

/**
 * 设置界面条目数据模型类
 * @param type: 0 Boolean, 1 Int(radio), 2 String(value), other Object
 */
data class SettingItem(val key: String, val title: String, val type: Int, var content: Any) {

    fun save() {
        val defaultValue: Any
        when (type) {
            0 -> defaultValue = false
            1 -> defaultValue = 0
            2 -> defaultValue = ""
            else -> defaultValue = content
        }
        var value by Preference("setting_${key}", defaultValue)
        value = content
    }
}
