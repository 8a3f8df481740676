package com.galnoro.mome.util

import android.content.Context
import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * A property kept in the app's SharedPreferences under [name]: every read and write goes to the
 * preferences, so all holders of the same name see one value. [init] must run first (the
 * application does it in onCreate).
 */
class Preference<T>(private val name: String, private val default: T) {

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        @Suppress("UNCHECKED_CAST")
        return with(preferences) {
            when (default) {
                is Boolean -> getBoolean(name, default)
                is Int -> getInt(name, default)
                is Long -> getLong(name, default)
                is Float -> getFloat(name, default)
                is String -> getString(name, default)
                else -> throw IllegalArgumentException("Preference $name: unsupported type")
            } as T
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        with(preferences.edit()) {
            when (value) {
                is Boolean -> putBoolean(name, value)
                is Int -> putInt(name, value)
                is Long -> putLong(name, value)
                is Float -> putFloat(name, value)
                is String -> putString(name, value)
                else -> throw IllegalArgumentException("Preference $name: unsupported type")
            }.apply()
        }
    }

    companion object {
        private lateinit var preferences: SharedPreferences

        fun init(context: Context) {
            preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        }
    }
}
