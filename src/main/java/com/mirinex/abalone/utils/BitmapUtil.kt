package com.mirinex.abalone.utils

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import com.mirinex.abalone.base.BaseApplication
import com.wudao.supersend.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BitmapUtil {

    /**
     * Writes the bitmap as Pictures/Screenshots/Screenshot_<yyyyMMdd-HHmmss-SSS>.png, tells the
     * media scanner, and returns the file.
     */
    fun saveBitmap(bitmap: Bitmap): File {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "Screenshots"
        )
        if (!dir.exists() && !dir.mkdirs()) throw IOException("无法创建目录 $dir")
        val time = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())
        val file = File(dir, "Screenshot_$time.png")
        FileOutputStream(file).use {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IOException("截图保存失败")
        }
        BaseApplication.mContext.sendBroadcast(
            Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
        )
        Logger.d("test", "截图已保存 $file")
        return file
    }
}
