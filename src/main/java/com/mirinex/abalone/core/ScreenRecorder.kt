package com.mirinex.abalone.core

import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.wudao.supersend.utils.Logger
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Records the virtual display (and the microphone when audio is given) into an MP4 file at path.
 *
 * Everything runs on the recorder's own HandlerThread: the video encoder's input surface is given
 * to the virtual display, AudioRecord's PCM is fed to the AAC encoder in real time, and the
 * encoded samples go to a MediaMuxer that starts once every track's format is known.
 */
class ScreenRecorder(
    private val video: VideoEncodeConfig,
    private val audio: AudioEncodeConfig?,
    private val virtualDisplay: VirtualDisplay?,
    path: String
) {

    interface Callback {
        fun onStart()
        fun onRecording(presentationTimeUs: Long)
        fun onStop(error: Throwable?)
    }

    /** The file the video is written to. */
    val savedPath: String = path

    @Volatile
    private var callback: Callback? = null

    @Volatile
    private var quitRequested = false
    private var started = false // guarded by this

    private val thread = HandlerThread("ScreenRecorder")
    private val finished = CountDownLatch(1)

    // Used on the recorder thread only.
    private var muxer: MediaMuxer? = null
    private var muxerStarted = false
    private var videoEncoder: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var audioEncoder: MediaCodec? = null
    private var audioRecord: AudioRecord? = null
    private var videoTrack = -1
    private var audioTrack = -1
    private var videoEos = false
    private var audioEos = false
    private var audioStartUs = 0L
    private var audioBytes = 0L
    private val pending = ArrayList<Sample>()
    private val info = MediaCodec.BufferInfo()

    /** An encoded sample kept until the muxer starts. */
    private class Sample(val isVideo: Boolean, val data: ByteBuffer, val info: MediaCodec.BufferInfo)

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun start() {
        synchronized(this) {
            if (started || quitRequested) return
            started = true
        }
        thread.start()
        Handler(thread.looper).post { record() }
    }

    /**
     * Ends the recording: the streams are closed and everything is released on the recorder's
     * thread, which then calls onStop. Waits for that (3 s at most) so that the file is complete
     * when quit returns. A recorder that never started just stays stopped.
     */
    fun quit() {
        synchronized(this) {
            if (quitRequested) return
            quitRequested = true
            if (!started) return
        }
        if (Thread.currentThread() !== thread) {
            try {
                finished.await(3, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    private fun record() {
        var error: Throwable? = null
        try {
            prepare()
            callback?.onStart()
            val videoCodec = videoEncoder!!
            while (!quitRequested) {
                feedAudio()
                // The wait for a video frame (10 ms at most) paces the loop.
                drain(videoCodec, true, 10_000L)
                audioEncoder?.let { drain(it, false, 0L) }
            }
            endStreams()
        } catch (e: Exception) {
            Logger.d("test", "录屏出错: $e")
            error = e
        }
        error = release(error)
        Logger.d("test", "录屏结束 $savedPath error:$error")
        try {
            callback?.onStop(error)
        } finally {
            finished.countDown()
            thread.quitSafely()
        }
    }

    private fun prepare() {
        Logger.d("test", "准备录屏 $video $audio")
        muxer = MediaMuxer(savedPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        val encoder = MediaCodec.createByCodecName(video.codec)
        videoEncoder = encoder
        encoder.configure(video.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        inputSurface = encoder.createInputSurface()
        encoder.start()
        val surface = inputSurface
        if (surface != null) {
            virtualDisplay?.setSurface(surface)
        } else {
            Logger.d("test", "视频编码器没有输入 Surface")
        }

        val a = audio ?: return
        val channelConfig =
            if (a.channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val minSize =
            AudioRecord.getMinBufferSize(a.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
        if (minSize <= 0) throw IllegalStateException("不支持的录音参数: $a")
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, a.sampleRate, channelConfig,
            AudioFormat.ENCODING_PCM_16BIT, minSize * 2
        )
        audioRecord = record
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            throw IllegalStateException("AudioRecord 初始化失败")
        }
        val audioCodec = MediaCodec.createByCodecName(a.codec)
        audioEncoder = audioCodec
        audioCodec.configure(a.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        audioCodec.start()
        record.startRecording()
        audioStartUs = System.nanoTime() / 1000
    }

    private fun bytesPerSecond(a: AudioEncodeConfig): Long = a.sampleRate.toLong() * 2 * a.channelCount

    private fun audioPtsUs(): Long {
        val a = audio ?: return 0L
        return audioStartUs + audioBytes * 1_000_000L / bytesPerSecond(a)
    }

    /** Moves the PCM recorded so far (by the clock) into the AAC encoder's input buffers. */
    private fun feedAudio() {
        val encoder = audioEncoder ?: return
        val record = audioRecord ?: return
        val a = audio ?: return
        val frame = 2 * a.channelCount
        while (!quitRequested) {
            val elapsedUs = System.nanoTime() / 1000 - audioStartUs
            val due = elapsedUs * bytesPerSecond(a) / 1_000_000L - audioBytes
            if (due < frame) return
            val index = encoder.dequeueInputBuffer(0)
            if (index < 0) return
            val buffer = encoder.getInputBuffer(index)
                ?: throw IllegalStateException("没有音频输入缓冲区")
            buffer.clear()
            val size = (minOf(buffer.remaining().toLong(), due) / frame * frame).toInt()
            val read = record.read(buffer, size)
            if (read < 0) throw IllegalStateException("读取录音失败: $read")
            encoder.queueInputBuffer(index, 0, read, audioPtsUs(), 0)
            audioBytes += read
            if (read == 0) return
        }
    }

    /** Takes what the encoder has produced; returns when it has nothing more for now. */
    private fun drain(codec: MediaCodec, isVideo: Boolean, timeoutUs: Long) {
        var timeout = timeoutUs
        while (true) {
            val index = codec.dequeueOutputBuffer(info, timeout)
            timeout = 0L
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                addTrack(isVideo, codec.outputFormat)
                continue
            }
            if (index < 0) continue // output buffers changed
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                info.size = 0 // already in the track's format
            }
            val buffer = codec.getOutputBuffer(index)
            if (buffer != null && info.size > 0) write(isVideo, buffer, info)
            codec.releaseOutputBuffer(index, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                if (isVideo) videoEos = true else audioEos = true
                return
            }
        }
    }

    private fun addTrack(isVideo: Boolean, format: MediaFormat) {
        val m = muxer!!
        if (muxerStarted) throw IllegalStateException("录制开始后输出格式又改变了")
        if (isVideo) videoTrack = m.addTrack(format) else audioTrack = m.addTrack(format)
        if (videoTrack >= 0 && (audioEncoder == null || audioTrack >= 0)) {
            m.start()
            muxerStarted = true
            Logger.d("test", "开始写入 $savedPath")
            for (sample in pending) write(sample.isVideo, sample.data, sample.info)
            pending.clear()
        }
    }

    private fun write(isVideo: Boolean, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        buffer.position(info.offset)
        buffer.limit(info.offset + info.size)
        if (!muxerStarted) {
            val copy = ByteBuffer.allocateDirect(info.size)
            copy.put(buffer)
            copy.flip()
            val copyInfo = MediaCodec.BufferInfo()
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags)
            pending.add(Sample(isVideo, copy, copyInfo))
            return
        }
        muxer!!.writeSampleData(if (isVideo) videoTrack else audioTrack, buffer, info)
        callback?.onRecording(info.presentationTimeUs)
    }

    /** Signals the end of both streams and writes what the encoders still hold. */
    private fun endStreams() {
        // Without an input surface no frame ever arrives, so there is no end to wait for.
        if (inputSurface != null) videoEncoder?.signalEndOfInputStream() else videoEos = true
        val audioCodec = audioEncoder
        if (audioCodec == null) audioEos = true
        var eosQueued = false
        var tries = 0
        while (!(videoEos && audioEos) && tries++ < 200) {
            if (audioCodec != null && !eosQueued) {
                val index = audioCodec.dequeueInputBuffer(0)
                if (index >= 0) {
                    audioCodec.queueInputBuffer(
                        index, 0, 0, audioPtsUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    )
                    eosQueued = true
                }
            }
            if (!videoEos) drain(videoEncoder!!, true, 10_000L)
            if (!audioEos && audioCodec != null) drain(audioCodec, false, if (videoEos) 10_000L else 0L)
        }
        if (!(videoEos && audioEos)) Logger.d("test", "编码器没有按时结束")
    }

    private inline fun quietly(what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Logger.d("test", "$what 失败: $e")
        }
    }

    /** Releases everything; a failing muxer stop becomes the error when there was none. */
    private fun release(error: Throwable?): Throwable? {
        var result = error
        audioRecord?.let {
            quietly("AudioRecord.stop") { it.stop() }
            it.release()
        }
        audioRecord = null
        quietly("VirtualDisplay.setSurface") { virtualDisplay?.setSurface(null) }
        videoEncoder?.let {
            quietly("视频编码器 stop") { it.stop() }
            it.release()
        }
        videoEncoder = null
        inputSurface?.release()
        inputSurface = null
        audioEncoder?.let {
            quietly("音频编码器 stop") { it.stop() }
            it.release()
        }
        audioEncoder = null
        muxer?.let {
            if (muxerStarted) {
                try {
                    it.stop()
                } catch (e: Exception) {
                    Logger.d("test", "MediaMuxer.stop 失败: $e")
                    if (result == null) result = e
                }
            }
            quietly("MediaMuxer.release") { it.release() }
        }
        muxer = null
        muxerStarted = false
        pending.clear()
        return result
    }
}
