package com.mirinex.abalone.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.mirinex.abalone.base.BaseApplication
import com.wudao.supersend.utils.Logger

object WindowPermissionCheck {

    /**
     * True when the app may draw over other apps. Otherwise opens the system's overlay-permission
     * screen for this package and returns false.
     */
    fun checkPermission(activity: Activity?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        val context: Context = activity ?: BaseApplication.mContext
        if (Settings.canDrawOverlays(context)) return true
        Logger.d("test", "没有悬浮窗权限，打开设置")
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + context.packageName)
        )
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.d("test", "无法打开悬浮窗权限设置: $e")
        }
        return false
    }
}
