/*
 * Answer of the video upload call; UploadService shows result, else msg.
 */
package com.mirinex.abalone.bean

data class UploadVideoResponse(val status: Int = 0, val msg: String? = null, val result: String? = null)
