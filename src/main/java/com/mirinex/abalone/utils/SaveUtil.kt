package com.mirinex.abalone.utils

import android.content.Context
import com.mirinex.abalone.base.BaseApplication
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The app's settings, each kept in SharedPreferences under its property's name. */
object SaveUtil {

    /**
     * Looked up on every access, so BaseApplication.mContext must be set before the first read.
     */
    private val sp get() = BaseApplication.mContext.getSharedPreferences("abalone_settings", Context.MODE_PRIVATE)

    private class Pref<T>(val default: T) : ReadWriteProperty<Any, T> {
        // Reading through getAll gives the default for an unset key; a value of another type fails
        // the cast where it is used.
        override fun getValue(thisRef: Any, property: KProperty<*>) = (sp.all[property.name] ?: default) as T

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            val editor = sp.edit()
            // Null falls to putString, which removes the key, so the getter returns the default
            // again.
            when (value) {
                is Int -> editor.putInt(property.name, value)
                is Boolean -> editor.putBoolean(property.name, value)
                else -> editor.putString(property.name, value as String?)
            }
            // apply writes in the background; a read right after already sees the new value.
            editor.apply()
        }
    }

    /** 1 480P, 2 720P, 3 1080P; 0 while never chosen. */
    var video: Int by Pref(0)
    var audio: Boolean by Pref(false)
    var camera: Boolean by Pref(false)
    /** 1 landscape, 2 portrait. */
    var orientation: Int by Pref(0)
    /** Countdown seconds before a recording starts. */
    var delayTime: Int by Pref(0)
    var frames: Int by Pref(30)
    var shakeStop: Boolean by Pref(false)
    var lockContinue: Boolean by Pref(false)
    /** Null when signed out. The JVM names leave getToken() free. */
    @get:JvmName("tokenValue")
    @set:JvmName("setTokenValue")
    var token: String? by Pref(null)

    fun getToken(): String? = token

    /**
     * Both 0 (never chosen) and 1 give false.
     */
    fun isPortrait(): Boolean = orientation == 2
}
