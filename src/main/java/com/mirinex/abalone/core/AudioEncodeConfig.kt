package com.mirinex.abalone.core

import android.media.MediaFormat

/** What the microphone sound is encoded with; codec is a MediaCodec name. */
data class AudioEncodeConfig(
    val codec: String,
    val mimeType: String,
    val bitRate: Int,
    val sampleRate: Int,
    val channelCount: Int,
    val profile: Int
) {

    /** The encoder's format, fed with 16-bit PCM buffers. */
    fun toFormat(): MediaFormat {
        val format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        return format
    }
}
