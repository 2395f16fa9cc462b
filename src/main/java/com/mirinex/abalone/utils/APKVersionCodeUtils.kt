/*
 * Gives this package's installed versionName, or an empty string when context or name is null.
 */
package com.mirinex.abalone.utils

import android.content.Context

object APKVersionCodeUtils {

    fun getVerName(context: Context?): String =
        context?.run { packageManager.getPackageInfo(packageName, 0).versionName } ?: ""
}
