package com.mirinex.abalone.utils

import android.os.Handler
import android.os.Looper
import com.wudao.supersend.utils.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Talks to the server: JSON posts and multipart uploads. Answers come back on the main thread;
 * a failed call, a non-2xx answer or a body that is not a JSON object goes to onError.
 */
class OkHttpUtils private constructor() {

    interface HttpCallBack {
        fun onSuccess(data: JSONObject)
        fun onError(meg: String)
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val mainHandler = Handler(Looper.getMainLooper())

    fun postJson(url: String, json: String, callBack: HttpCallBack) {
        Logger.d("test", "postJson url:$url")
        val request = Request.Builder()
            .url(url)
            .post(json.toRequestBody(JSON_TYPE))
            .build()
        enqueue(request, callBack)
    }

    fun uploadFile(url: String, params: Map<String, String>?, file: File, callBack: HttpCallBack) {
        Logger.d("test", "uploadFile url:$url file:${file.name}")
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        params?.forEach { (key, value) -> builder.addFormDataPart(key, value) }
        builder.addFormDataPart("file", file.name, file.asRequestBody(FILE_TYPE))
        val request = Request.Builder()
            .url(url)
            .post(builder.build())
            .build()
        enqueue(request, callBack)
    }

    private fun enqueue(request: Request, callBack: HttpCallBack) {
        val url = request.url.toString()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.d("test", "request failed url:$url $e")
                mainHandler.post { callBack.onError(e.message ?: e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                var data: JSONObject? = null
                var error: String? = null
                try {
                    response.use {
                        val body = it.body?.string() ?: ""
                        if (!it.isSuccessful) {
                            error = "HTTP " + it.code
                        } else {
                            data = JSONObject(body)
                        }
                    }
                } catch (e: Exception) {
                    error = e.message ?: e.toString()
                }
                Logger.d("test", "response url:$url error:$error")
                val result = data
                mainHandler.post {
                    if (result != null) callBack.onSuccess(result) else callBack.onError(error ?: "")
                }
            }
        })
    }

    companion object {
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
        private val FILE_TYPE = "application/octet-stream".toMediaType()

        private val sInstance: OkHttpUtils by lazy { OkHttpUtils() }

        @JvmStatic
        fun getInstance(): OkHttpUtils = sInstance
    }
}
