/*
 * Each start uploads the file at the "path" extra with a token parameter. When the answer arrives,
 * it toasts the server's result, falling back to msg, or the error text. It then stops itself with
 * that start's id, so an older upload finishing does not stop the service while a newer start is
 * pending.
 */
package com.mirinex.abalone.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.widget.Toast
import com.google.gson.Gson
import com.mirinex.abalone.bean.UploadVideoResponse
import com.mirinex.abalone.constant.ApiConfig
import com.mirinex.abalone.utils.OkHttpUtils
import com.mirinex.abalone.utils.SaveUtil
import org.json.JSONObject
import java.io.File

/** Uploads a recording with the user's token, shows the answer and stops. */
class UploadService : Service() {

    companion object {
        fun upload(context: Context, file: File) {
            context.startService(Intent(context, UploadService::class.java).putExtra("path", file.absolutePath))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or path throws here; START_NOT_STICKY keeps the system from restarting the
        // service with a null intent.
        val file = File(intent!!.getStringExtra("path")!!)
        // With no saved token, an empty string is sent.
        val params = mapOf("token" to (SaveUtil.getToken() ?: ""))
        OkHttpUtils.getInstance().uploadFile(ApiConfig.requestUploadVideo, params, file, object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val response = Gson().fromJson(data.toString(), UploadVideoResponse::class.java)
                show(response.result ?: response.msg, startId)
            }

            override fun onError(meg: String) = show("上传失败：$meg", startId)
        })
        return START_NOT_STICKY
    }

    private fun show(text: String?, startId: Int) {
        // Null or empty text shows nothing, but the service still stops.
        if (!text.isNullOrEmpty()) Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
        stopSelf(startId)
    }
}
