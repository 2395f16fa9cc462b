/*
 * Thin wrappers over the androidx permission helpers: one tests a single permission as granted,
 * the other starts the system request.
 */
package com.mirinex.abalone.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {

    fun checkPhonePermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The answer arrives later in the activity's onRequestPermissionsResult with this requestCode.
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
}
