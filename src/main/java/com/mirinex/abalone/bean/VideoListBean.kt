package com.mirinex.abalone.bean

/**
 * Answer of api/video/list.
 */
class VideoListBean(
    val status: Int = 0,
    val msg: String? = null,
    val data: List<Video>? = null
) {
    /**
     * One video of the user: status 1 under review, 2 published, -1 deleted; create_time in Unix seconds.
     */
    class Video(
        val id: Int = 0,
        val name: String? = null,
        val status: Int = 0,
        val create_time: Long = 0
    )
}
