/*
 * Holds one app-wide countdown: clickAnimal() seeds remaining from settings and runs tick, which
 * shows a digit and reposts itself every second until it calls the listener.
 */
package com.mirinex.abalone.utils

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.mirinex.abalone.R

/** Shows SaveUtil.delayTime, ..., 1 (9 at most) a second each, then calls finish(); the caller shows the layout. */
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
    private var listener: OnFinishListener? = null
    private var remaining = 0

    private val tick = object : Runnable {
        override fun run() {
            if (remaining <= 0) {
                listener?.finish()
                return
            }
            // minOf caps the digit at 9, so a delay of 12 shows 9 for four ticks, then 8 down to
            // 1.
            imageView?.setImageResource(digits[minOf(remaining, 9) - 1])
            remaining--
            handler.postDelayed(this, 1000)
        }
    }

    fun initAnimal(imageView: ImageView, layout: View) = apply { this.imageView = imageView }

    fun setOnFinishListener(listener: OnFinishListener) {
        this.listener = listener
    }

    fun clickAnimal() {
        // Dropping any pending tick makes a second click restart the count instead of running two
        // chains at once.
        handler.removeCallbacks(tick)
        remaining = SaveUtil.delayTime
        // With a delay of 0 or less, finish() runs right here, before clickAnimal returns.
        tick.run()
    }
}
