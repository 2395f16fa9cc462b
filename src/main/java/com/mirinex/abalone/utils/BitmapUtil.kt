/*
 * One call creates the folder and a time-stamped file name, writes the PNG, then broadcasts the
 * file's uri.
 */
package com.mirinex.abalone.utils

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import com.mirinex.abalone.base.BaseApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BitmapUtil {

    /** Writes Pictures/Screenshots/Screenshot_<time>.png and tells the media scanner. */
    fun saveBitmap(bitmap: Bitmap) {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots")
        dir.mkdirs()
        // Milliseconds in the name keep two saves within the same second apart; Locale.US keeps
        // the digits ASCII.
        val file = File(dir, "Screenshot_" + SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date()) + ".png")
        // use closes the stream even when compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        BaseApplication.mContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
    }
}
