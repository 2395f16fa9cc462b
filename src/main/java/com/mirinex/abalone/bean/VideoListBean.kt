package com.mirinex.abalone.bean

/**
 * data is null, not empty, when the answer carries no list.
 */
class VideoListBean(val status: Int, val msg: String?, val data: List<Video>?) {

    // status: 1 under review, 2 published, -1 deleted; create_time in Unix seconds
    class Video(val name: String?, val status: Int, val create_time: Long)
}
