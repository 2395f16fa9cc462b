/*
 * Registers itself with the default accelerometer at game rate as soon as it is built, and
 * compares each reading with the previous one before calling the listener given to
 * setOnShakeListener. A null context or a device without an accelerometer leaves it silent.
 */
package com.mirinex.abalone.listeners

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.abs

/** A shake: x+y+z acceleration changes by over 25 m/s² between readings; one a second at most. */
class ShakeListener(context: Context?) : SensorEventListener {

    private var listener: (() -> Unit)? = null
    private var last: FloatArray? = null
    /**
     * -1000 lets the first shake fire even when elapsedRealtime is still under 1000 ms.
     */
    private var lastShake = -1000L

    init {
        val manager = context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun setOnShakeListener(listener: () -> Unit) {
        this.listener = listener
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Copied because the framework may reuse the values array; the first event compares with
        // itself, which gives 0.
        val v = event.values.copyOf()
        val p = last ?: v
        last = v
        val now = SystemClock.elapsedRealtime()
        // For example, a previous reading of (0, 9.8, 0) and a new one of (15, -3, 2) give 15 +
        // 12.8 + 2 = 29.8, which is over 25, so it counts as a shake.
        if (abs(v[0] - p[0]) + abs(v[1] - p[1]) + abs(v[2] - p[2]) > 25 && now - lastShake >= 1000) {
            lastShake = now
            listener?.invoke()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
