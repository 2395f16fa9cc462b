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
import com.wudao.supersend.utils.Logger
import org.json.JSONObject
import java.io.File

/** Uploads a finished recording with the user's token and shows the server's answer. */
class UploadService : Service() {

    companion object {
        private const val EXTRA_PATH = "path"

        fun upload(context: Context, file: File) {
            val intent = Intent(context, UploadService::class.java)
                .putExtra(EXTRA_PATH, file.absolutePath)
            context.startService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val path = intent?.getStringExtra(EXTRA_PATH)
        val file = path?.let { File(it) }
        if (file == null || !file.exists()) {
            Logger.d("test", "上传视频 文件不存在:$path")
            show("视频文件不存在")
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val params = mapOf("token" to (SaveUtil.getToken() ?: ""))
        Logger.d("test", "上传视频 $file")
        OkHttpUtils.getInstance().uploadFile(
            ApiConfig.requestUploadVideo, params, file,
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "上传视频 data:$data")
                    val response = Gson().fromJson(data.toString(), UploadVideoResponse::class.java)
                    show(response.result ?: response.msg)
                    stopSelf(startId)
                }

                override fun onError(meg: String) {
                    Logger.d("test", "上传视频 meg:$meg")
                    show("上传失败：$meg")
                    stopSelf(startId)
                }
            })
        return START_NOT_STICKY
    }

    private fun show(text: String?) {
        if (text.isNullOrEmpty()) return
        Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
    }
}
