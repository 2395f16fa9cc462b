package com.mirinex.abalone.bean

/** The server's answer to a video upload; result is the text shown to the user. */
data class UploadVideoResponse(
    val status: Int = 0,
    val msg: String? = null,
    val result: String? = null
)
