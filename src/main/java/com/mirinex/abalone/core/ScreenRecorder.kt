package com.mirinex.abalone.core

import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.view.Surface

/** Records the virtual display (and the microphone when audio is given) to an MP4, on its own thread. */
class ScreenRecorder(
    private val video: VideoEncodeConfig,
    private val audio: AudioEncodeConfig?,
    private val virtualDisplay: VirtualDisplay?,
    val savedPath: String
) {

    /**
     * All three run on the recorder thread. onStop comes once, after everything is released.
     */
    interface Callback {
        fun onStart()
        fun onRecording(presentationTimeUs: Long)
        fun onStop(error: Throwable?)
    }

    private var callback: Callback? = null
    @Volatile
    private var quitting = false
    /**
     * A Thread starts only once, so start() cannot be called twice on one recorder.
     */
    private val thread = Thread({ record() }, "ScreenRecorder")
    private var muxer: MediaMuxer? = null
    private var muxerStarted = false
    private var surface: Surface? = null
    private var audioRecord: AudioRecord? = null
    // Index 0 is the video stream, 1 the audio stream.
    private val codecs = arrayOfNulls<MediaCodec>(2)
    private val tracks = intArrayOf(-1, -1)
    /**
     * With no audio, the audio slot starts ended, so video alone ends the loop.
     */
    private val eos = booleanArrayOf(false, audio == null)
    private var audioEnded = false
    private val info = MediaCodec.BufferInfo()
    private var audioStartUs = 0L
    private var audioBytes = 0L
    /**
     * Set to 1, not 0, until prepare() sets it, because audioPtsUs() divides by it.
     */
    private var bytesPerSecond = 1L

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun start() = thread.start()

    /** Ends the recording and returns once the file is complete and onStop has been called. */
    fun quit() {
        quitting = true
        // Blocks the caller until record() has finished, which is bounded by the 200-loop limit.
        thread.join()
    }

    private fun record() {
        var error: Throwable? = null
        try {
            prepare()
            callback?.onStart()
            var ending = 0 // loops since quit(): 200 to end the streams
            // Each loop waits at most about 20 ms in drain, so the wind-down after quit() takes
            // roughly 4 s at most.
            while (!(eos[0] && eos[1]) && ending < 200) {
                // Without an input surface no frame ever arrives, so there is no end to wait for.
                if (quitting && ending++ == 0) {
                    if (surface != null) codecs[0]!!.signalEndOfInputStream() else eos[0] = true
                }
                feedAudio()
                drain(0, 10_000) // waiting up to 10 ms for a frame paces the loop
                // While video is still running, the audio drain never waits, so the video wait
                // alone paces the loop.
                drain(1, if (eos[0]) 10_000 else 0)
            }
        } catch (e: Exception) {
            error = e
        }
        // Runs on both success and failure. A recording error is reported in preference to a
        // release error.
        val releaseError = release()
        callback?.onStop(error ?: releaseError)
    }

    private fun prepare() {
        muxer = MediaMuxer(savedPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val v = MediaCodec.createByCodecName(video.codec)
        codecs[0] = v
        v.configure(video.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // Must come between configure() and start().
        surface = v.createInputSurface()
        v.start()
        // Attached after start() so that frames reach a running encoder.
        virtualDisplay?.setSurface(surface)

        val a = audio ?: return
        val channels = if (a.channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val pcm = AudioFormat.ENCODING_PCM_16BIT
        // Twice the minimum leaves room between reads.
        val size = AudioRecord.getMinBufferSize(a.sampleRate, channels, pcm) * 2
        val r = AudioRecord(MediaRecorder.AudioSource.MIC, a.sampleRate, channels, pcm, size)
        audioRecord = r
        val c = MediaCodec.createByCodecName(a.codec)
        codecs[1] = c
        c.configure(a.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        c.start()
        r.startRecording()
        // 16-bit PCM takes 2 bytes per channel per sample, so 44_100 Hz stereo gives 176_400
        // bytes/s.
        bytesPerSecond = a.sampleRate * 2L * a.channelCount
        audioStartUs = System.nanoTime() / 1000
    }

    /**
     * Timestamps follow the bytes fed, not the clock. For example, 88_200 bytes at 176_400 bytes/s
     * gives start + 500_000 µs.
     */
    private fun audioPtsUs() = audioStartUs + audioBytes * 1_000_000 / bytesPerSecond

    /** Feeds the encoder the PCM recorded by now; after quit() an empty buffer ends the stream. */
    private fun feedAudio() {
        val c = codecs[1] ?: return
        val frame = 2 * audio!!.channelCount
        while (!audioEnded) {
            // Read once so that the data read and the end flag agree.
            val end = quitting
            // Bytes the clock says are recorded but not yet fed. For example, 0.1 s in at 176_400
            // bytes/s with 10_000 fed gives 7_640.
            val due = (System.nanoTime() / 1000 - audioStartUs) * bytesPerSecond / 1_000_000 - audioBytes
            if (due < frame && !end) return
            val index = c.dequeueInputBuffer(0)
            if (index < 0) return
            val buffer = c.getInputBuffer(index)!!
            buffer.clear()
            // Reads whole frames only, and no more than is due, so read() need not wait.
            val read = if (end) 0 else audioRecord!!.read(buffer, (minOf(buffer.remaining().toLong(), due) / frame * frame).toInt())
            if (read < 0) throw IllegalStateException("读取录音失败: $read")
            c.queueInputBuffer(index, 0, read, audioPtsUs(), if (end) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
            audioBytes += read
            // The end of stream is queued once; later calls do nothing.
            audioEnded = end
            // A read of 0 ends this round; the next loop tries again.
            if (read == 0) return
        }
    }

    /** Writes encoder i's output, but keeps it in the encoder from its format until the muxer starts. */
    private fun drain(i: Int, timeoutUs: Long) {
        val c = codecs[i] ?: return
        var timeout = timeoutUs
        // Once this encoder has a track but the muxer has not started, its output is left in the
        // encoder.
        while (!eos[i] && (muxerStarted || tracks[i] < 0)) {
            val index = c.dequeueOutputBuffer(info, timeout)
            // Only the first dequeue waits; later ones return at once.
            timeout = 0
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Every track must be added before muxer start().
                tracks[i] = muxer!!.addTrack(c.outputFormat)
                // The muxer starts once each present encoder has a track; without audio, video
                // alone starts it.
                muxerStarted = tracks[0] >= 0 && (codecs[1] == null || tracks[1] >= 0)
                if (muxerStarted) muxer!!.start()
            }
            // Other negative codes carry no buffer.
            if (index < 0) continue
            // A codec config buffer is already in the format.
            if (muxerStarted && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                muxer!!.writeSampleData(tracks[i], c.getOutputBuffer(index)!!, info)
                // Not after quit(): the caller has cleared its notification by then.
                if (!quitting) callback?.onRecording(info.presentationTimeUs)
            }
            // Every dequeued buffer is returned, whether written or not.
            c.releaseOutputBuffer(index, false)
            eos[i] = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
        }
    }

    /** Releases everything; returns the muxer's failure to finish the file, if any. */
    private fun release(): Throwable? {
        // stop() may throw; release() still runs.
        quietly { audioRecord?.stop() }
        audioRecord?.release()
        // Detached before the codecs go, so the display stops drawing into the surface about to be
        // released.
        quietly { virtualDisplay?.setSurface(null) }
        for (c in codecs) c?.let {
            quietly { it.stop() }
            it.release()
        }
        surface?.release()
        var error: Throwable? = null
        // MediaMuxer.stop() throws if the muxer never started. Its failure means an incomplete
        // file, so it is returned.
        if (muxerStarted) try {
            muxer?.stop()
        } catch (e: Exception) {
            error = e
        }
        quietly { muxer?.release() }
        return error
    }

    /**
     * Catches Exception only; Errors still propagate.
     */
    private inline fun quietly(block: () -> Unit) = try {
        block()
    } catch (ignored: Exception) {
    }
}
