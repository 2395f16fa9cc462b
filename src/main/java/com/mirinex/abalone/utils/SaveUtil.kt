package com.mirinex.abalone.utils

import android.content.Context
import android.content.SharedPreferences
import com.mirinex.abalone.base.BaseApplication

/**
 * The app's settings, kept in SharedPreferences. The preferences are looked up on every access,
 * so a change made elsewhere (or a cleared file) is seen at once.
 */
object SaveUtil {

    private const val FILE = "abalone_settings"

    private val sp: SharedPreferences
        get() = BaseApplication.mContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Video quality: 1 480P, 2 720P, 3 1080P; 0 while never chosen. */
    var video: Int
        get() = sp.getInt("video", 0)
        set(value) = sp.edit().putInt("video", value).apply()

    /** Record the microphone with the screen. */
    var audio: Boolean
        get() = sp.getBoolean("audio", false)
        set(value) = sp.edit().putBoolean("audio", value).apply()

    /** The floating camera window is switched on. */
    var camera: Boolean
        get() = sp.getBoolean("camera", false)
        set(value) = sp.edit().putBoolean("camera", value).apply()

    /** 1 landscape, 2 portrait. */
    var orientation: Int
        get() = sp.getInt("orientation", 0)
        set(value) = sp.edit().putInt("orientation", value).apply()

    /** Seconds of countdown before a recording starts; 0 starts at once. */
    var delayTime: Int
        get() = sp.getInt("delayTime", 0)
        set(value) = sp.edit().putInt("delayTime", value).apply()

    /** Frame rate of the recorded video. */
    var frames: Int
        get() = sp.getInt("frames", 30)
        set(value) = sp.edit().putInt("frames", value).apply()

    /** A shake stops the recording. */
    var shakeStop: Boolean
        get() = sp.getBoolean("shakeStop", false)
        set(value) = sp.edit().putBoolean("shakeStop", value).apply()

    /** Keep recording when the screen goes off. */
    var lockContinue: Boolean
        get() = sp.getBoolean("lockContinue", false)
        set(value) = sp.edit().putBoolean("lockContinue", value).apply()

    /** The signed-in user's token, null when signed out. */
    var token: String?
        @JvmName("tokenValue")
        get() = sp.getString("token", null)
        @JvmName("setTokenValue")
        set(value) = sp.edit().putString("token", value).apply()

    fun getToken(): String? = token

    /** True for portrait recording (orientation 2). */
    fun IsOrientation(): Boolean = orientation == 2
}
