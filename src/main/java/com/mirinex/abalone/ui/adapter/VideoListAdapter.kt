package com.mirinex.abalone.ui.adapter

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirinex.abalone.R
import com.mirinex.abalone.bean.VideoListBean
import com.mirinex.abalone.utils.DateUtil

/**
 * My videos: name, status and date of each.
 */
class VideoListAdapter : BaseQuickAdapter<VideoListBean.Video, BaseViewHolder>(R.layout.item_video) {

    override fun convert(holder: BaseViewHolder, item: VideoListBean.Video) {
        val (statusText, statusColor) = when (item.status) {
            1 -> R.string.video_status_audit to R.color.video_status_audit
            2 -> R.string.video_status_published to R.color.video_status_published
            -1 -> R.string.video_status_deleted to R.color.video_status_deleted
            else -> R.string.video_status_unknown to R.color.video_text_sub
        }
        holder.setText(R.id.video_item_name, item.name)
        holder.setText(R.id.video_item_status, context.getString(statusText))
        holder.setTextColor(R.id.video_item_status, ContextCompat.getColor(context, statusColor))
        // create_time is in seconds
        holder.setText(R.id.video_item_time, DateUtil.TimeYMDHM((item.create_time * 1000L).toString()))
    }
}
