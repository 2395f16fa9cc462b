/*
 * Reads the type and release extras, titles the page when filtering, and posts token, type and the
 * optional release to the video list call. The parsed VideoListBean fills a vertical list through
 * VideoListAdapter, and an empty or missing list reveals video_empty. A status other than 1 toasts
 * msg, but whatever data arrived is still shown.
 */
package com.mirinex.abalone.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.mirinex.abalone.R
import com.mirinex.abalone.bean.VideoListBean
import com.mirinex.abalone.constant.ApiConfig
import com.mirinex.abalone.ui.adapter.VideoListAdapter
import com.mirinex.abalone.utils.OkHttpUtils
import com.mirinex.abalone.utils.SaveUtil
import com.wudao.supersend.utils.Logger
import kotlinx.android.synthetic.main.activity_video_list.*
import org.json.JSONObject

// Extras: "type" (3 all, 2 published, 1 under review, -1 deleted), "release" ("1" to filter by type; absent for all).
class VideoListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)
        val type = intent.getStringExtra("type")
        val release = intent.getStringExtra("release")
        // Without release the default title stays; with it, any type other than "2" or "1",
        // including "3" or null, reads 已删除.
        if (release != null) title = when (type) { "2" -> "已发布"; "1" -> "审核中"; else -> "已删除" }
        val adapter = VideoListAdapter()
        video_list.layoutManager = LinearLayoutManager(this)
        video_list.adapter = adapter

        // JSONObject.put with a null value removes the key, so a missing token or type is left out
        // of the request.
        val json = JSONObject().put("token", SaveUtil.getToken()).put("type", type)
        if (release != null) json.put("release", release)
        OkHttpUtils.getInstance().postJson(ApiConfig.requestVideoList, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                val bean = Gson().fromJson(data.toString(), VideoListBean::class.java)
                Logger.d("test", "视频列表 status:${bean.status} size:${bean.data?.size}")
                if (bean.status != 1) toast(bean.msg)
                adapter.setList(bean.data)
                // Only ever made visible, which is enough because the list loads once per
                // activity.
                if (bean.data.isNullOrEmpty()) video_empty.visibility = View.VISIBLE
            }

            override fun onError(meg: String) = toast("网络异常，请稍后重试")
        })
    }

    /**
     * Takes nullable text because msg may be absent.
     */
    private fun toast(text: String?) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
