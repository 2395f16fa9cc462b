/*
 * Fills each item_video row with a video's name, a label for its status code, and its creation
 * time, which is stored in seconds and scaled to milliseconds for DateUtil.
 */
package com.mirinex.abalone.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirinex.abalone.R
import com.mirinex.abalone.bean.VideoListBean
import com.mirinex.abalone.utils.DateUtil

class VideoListAdapter : BaseQuickAdapter<VideoListBean.Video, BaseViewHolder>(R.layout.item_video) {

    override fun convert(holder: BaseViewHolder, item: VideoListBean.Video) {
        holder.setText(R.id.video_item_name, item.name)
        // Codes 1, 2 and -1 read as under review, published and deleted; any other code reads as
        // unknown.
        holder.setText(R.id.video_item_status, when (item.status) {
            1 -> "审核中"
            2 -> "已发布"
            -1 -> "已删除"
            else -> "未知"
        })
        holder.setText(R.id.video_item_time, DateUtil.TimeYMDHM((item.create_time * 1000).toString()))
    }
}
