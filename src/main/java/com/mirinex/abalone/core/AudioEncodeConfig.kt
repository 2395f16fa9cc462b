/*
 * Holds the audio encoder's name and settings; toFormat turns the rate, channels, bitrate and AAC
 * profile into the MediaFormat passed to configure.
 */
package com.mirinex.abalone.core

import android.media.MediaFormat

data class AudioEncodeConfig(
    val codec: String,
    val mimeType: String,
    val bitRate: Int,
    val sampleRate: Int,
    val channelCount: Int,
    val profile: Int
) {

    fun toFormat(): MediaFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount).apply {
        setInteger(MediaFormat.KEY_AAC_PROFILE, profile)
        setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
    }
}
