package com.mirinex.abalone.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.mirinex.abalone.R
import com.mirinex.abalone.bean.VideoListBean
import com.mirinex.abalone.constant.ApiConfig
import com.mirinex.abalone.ui.adapter.VideoListAdapter
import com.mirinex.abalone.utils.OkHttpUtils
import com.mirinex.abalone.utils.SaveUtil
import com.wudao.supersend.utils.Logger
import org.json.JSONObject

/**
 * My videos of one kind. Extras: "type" (3 all, 2 published, 1 under review, -1 deleted) and
 * "release" ("1" to filter by type; absent for all videos).
 */
class VideoListActivity : AppCompatActivity() {

    private val adapter = VideoListAdapter()
    private lateinit var tvEmpty: TextView
    private lateinit var rvVideo: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)
        val type = intent.getStringExtra("type")
        val release = intent.getStringExtra("release")

        val titleRes = if (release == null) R.string.video_title_all else when (type) {
            "2" -> R.string.video_title_published
            "1" -> R.string.video_title_audit
            "-1" -> R.string.video_title_deleted
            else -> R.string.video_title_all
        }
        setTitle(titleRes)
        findViewById<TextView>(R.id.video_title).setText(titleRes)

        tvEmpty = findViewById(R.id.video_empty)
        rvVideo = findViewById(R.id.video_list)
        rvVideo.layoutManager = LinearLayoutManager(this)
        rvVideo.adapter = adapter

        requestList(type, release)
    }

    private fun requestList(type: String?, release: String?) {
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("type", type)
        if (release != null) json.put("release", release)
        Logger.d("test", "视频列表 type:$type release:$release")
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestVideoList,
            json.toString(),
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    val bean = Gson().fromJson(data.toString(), VideoListBean::class.java)
                    Logger.d("test", "视频列表 status:" + bean.status + " size:" + bean.data?.size)
                    val msg = bean.msg
                    if (bean.status != 1 && !msg.isNullOrEmpty()) {
                        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
                    }
                    showList(if (bean.status == 1) bean.data.orEmpty() else emptyList())
                }

                override fun onError(meg: String) {
                    Logger.d("test", "视频列表 meg:$meg")
                    Toast.makeText(applicationContext, getString(R.string.video_net_error), Toast.LENGTH_SHORT).show()
                    showList(emptyList())
                }
            })
    }

    private fun showList(list: List<VideoListBean.Video>) {
        adapter.setList(list)
        tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        rvVideo.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
    }
}
