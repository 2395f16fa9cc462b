package com.mirinex.abalone.utils

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.mirinex.abalone.R
import com.wudao.supersend.utils.Logger

/**
 * The countdown before a recording: shows SaveUtil.delayTime, delayTime - 1, ... 1 on the image,
 * one number a second, then calls the finish listener once.
 */
object CountDownAnimUtil {

    interface OnFinishListener {
        fun finish()
    }

    private val digits = intArrayOf(
        R.drawable.rec_count_1, R.drawable.rec_count_2, R.drawable.rec_count_3,
        R.drawable.rec_count_4, R.drawable.rec_count_5, R.drawable.rec_count_6,
        R.drawable.rec_count_7, R.drawable.rec_count_8, R.drawable.rec_count_9
    )

    private val handler = Handler(Looper.getMainLooper())
    private var imageView: ImageView? = null
    private var layout: View? = null
    private var listener: OnFinishListener? = null
    private var remaining = 0

    private val tick = object : Runnable {
        override fun run() {
            remaining--
            if (remaining > 0) {
                show(remaining)
                handler.postDelayed(this, 1000)
            } else {
                Logger.d("test", "倒计时结束")
                listener?.finish()
            }
        }
    }

    fun initAnimal(imageView: ImageView, layout: View): CountDownAnimUtil {
        this.imageView = imageView
        this.layout = layout
        return this
    }

    fun setOnFinishListener(listener: OnFinishListener) {
        this.listener = listener
    }

    /** Starts (or restarts) the countdown from the current SaveUtil.delayTime. */
    fun clickAnimal() {
        handler.removeCallbacks(tick)
        remaining = SaveUtil.delayTime
        Logger.d("test", "开始倒计时 $remaining")
        if (remaining <= 0) {
            listener?.finish()
            return
        }
        show(remaining)
        handler.postDelayed(tick, 1000)
    }

    private fun show(second: Int) {
        val image = imageView ?: return
        layout?.visibility = View.VISIBLE
        image.visibility = View.VISIBLE
        // Numbers above 9 keep the 9 image; the pop below still marks each second.
        image.setImageResource(digits[minOf(second, digits.size) - 1])
        image.contentDescription = second.toString()
        image.scaleX = 1.5f
        image.scaleY = 1.5f
        image.animate().scaleX(1f).scaleY(1f).setDuration(500).start()
    }
}
