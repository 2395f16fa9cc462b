/*
 * Sends POST requests through one shared OkHttpClient: postJson and uploadFile only build a body
 * and hand it to send, which enqueues the call and moves its outcome to the main looper as a
 * JSONObject or an error text.
 */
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
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException

// Answers come back on the main thread; a failure, a non-2xx answer or a body that is not JSON goes to onError.
class OkHttpUtils {

    interface HttpCallBack {
        fun onSuccess(data: JSONObject)
        fun onError(meg: String)
    }

    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())

    fun postJson(url: String, json: String, callBack: HttpCallBack) =
        send(url, json.toRequestBody("application/json".toMediaType()), callBack)

    fun uploadFile(url: String, params: Map<String, String>?, file: File, callBack: HttpCallBack) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Extra fields go before the file part, which is always named file and keeps the file's
        // own name.
        params?.forEach { (key, value) -> body.addFormDataPart(key, value) }
        body.addFormDataPart("file", file.name, file.asRequestBody())
        send(url, body.build(), callBack)
    }

    private fun send(url: String, body: RequestBody, callBack: HttpCallBack) {
        Logger.d("test", "request $url")
        client.newCall(Request.Builder().url(url).post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { callBack.onError(e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body or one that is not a JSON object throws inside runCatching and
                // becomes null, just as a non-2xx answer does.
                val data = runCatching { response.use { if (it.isSuccessful) JSONObject(it.body!!.string()) else null } }.getOrNull()
                // The error text ends with the status, so a 200 with an unreadable body reads as
                // HTTP 200.
                handler.post { if (data != null) callBack.onSuccess(data) else callBack.onError("应答无效 HTTP ${response.code}") }
            }
        })
    }

    companion object {
        /**
         * lazy is synchronized by default, so callers on any thread share one instance.
         */
        private val sInstance by lazy { OkHttpUtils() }

        fun getInstance() = sInstance
    }
}
