package com.mirinex.abalone.utils

import android.content.Context

object APKVersionCodeUtils {

    /**
     * The manifest's versionName, or "" without a context.
     */
    fun getVerName(context: Context?): String {
        if (context == null) return ""
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
