/*
 * Describes the video encoder and builds its MediaFormat for surface input, so frames arrive
 * through an input surface instead of buffers. codec selects the encoder by name and does not
 * enter the format. The I-frame interval is in seconds.
 */
package com.mirinex.abalone.core

import android.media.MediaCodecInfo
import android.media.MediaFormat

data class VideoEncodeConfig(
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val framerate: Int,
    val iframeInterval: Int,
    val codec: String,
    val mimeType: String,
    val codecProfileLevel: MediaCodecInfo.CodecProfileLevel?
) {

    fun toFormat(): MediaFormat = MediaFormat.createVideoFormat(mimeType, width, height).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        setInteger(MediaFormat.KEY_FRAME_RATE, framerate)
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval)
    }
}
