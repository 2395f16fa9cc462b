package com.mirinex.abalone.listeners

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import com.wudao.supersend.utils.Logger
import kotlin.math.abs

/**
 * Listens to the accelerometer from creation on and calls the shake listener when the
 * acceleration jumps by more than a threshold between two readings, at most once a second.
 */
class ShakeListener(context: Context?) : SensorEventListener {

    companion object {
        /** Sum over x, y, z of the change between two readings, in m/s². */
        private const val THRESHOLD = 25f
        private const val MIN_INTERVAL_MS = 1000L
    }

    private var listener: (() -> Unit)? = null
    private var last: FloatArray? = null
    private var lastShake = 0L
    private var shaken = false

    init {
        val manager = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (sensor != null) {
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        } else {
            Logger.d("test", "没有加速度传感器，摇一摇不可用")
        }
    }

    fun setOnShakeListener(listener: () -> Unit) {
        this.listener = listener
    }

    override fun onSensorChanged(event: SensorEvent) {
        val values = event.values
        if (values == null || values.size < 3) return
        val previous = last
        last = floatArrayOf(values[0], values[1], values[2])
        val change = abs(values[0] - (previous?.get(0) ?: 0f)) +
                abs(values[1] - (previous?.get(1) ?: 0f)) +
                abs(values[2] - (previous?.get(2) ?: 0f))
        if (change < THRESHOLD) return
        val now = SystemClock.elapsedRealtime()
        if (shaken && now - lastShake < MIN_INTERVAL_MS) return
        shaken = true
        lastShake = now
        Logger.d("test", "摇一摇 change:$change")
        listener?.invoke()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
