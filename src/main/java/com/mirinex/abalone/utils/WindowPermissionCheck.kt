package com.mirinex.abalone.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.mirinex.abalone.base.BaseApplication

object WindowPermissionCheck {

    /** True when the app may draw overlays; otherwise opens the system's screen for that and is false. */
    fun checkPermission(activity: Activity?): Boolean {
        // Below API 23 the overlay permission comes with the install.
        if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(BaseApplication.mContext)) return true
        // With a null activity no screen opens, and the result is still false.
        val uri = Uri.parse("package:" + activity?.packageName)
        activity?.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri))
        return false
    }
}
