package com.mirinex.abalone.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.mirinex.abalone.R
import java.util.Locale

/**
 * The ongoing "recording" notification: the elapsed time, and a stop action that broadcasts
 * com.mirinex.abalone.action.STOP to this app.
 */
class Notifications(context: Context) {

    companion object {
        private const val CHANNEL_ID = "rec_recording"
        private const val NOTIFICATION_ID = 0x1f0
        private const val ACTION_STOP = "com.mirinex.abalone.action.STOP"
    }

    private val context: Context = context.applicationContext ?: context
    private val manager =
        this.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var shownSecond = -1L // guarded by this

    /** Shows the notification, or updates it when the elapsed second has changed. */
    @Synchronized
    fun recording(timeMs: Long) {
        val second = maxOf(timeMs, 0L) / 1000
        if (second == shownSecond) return
        shownSecond = second
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "录屏", NotificationManager.IMPORTANCE_LOW)
            )
        }
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = flags or PendingIntent.FLAG_IMMUTABLE
        val stop = PendingIntent.getBroadcast(
            context, 1, Intent(ACTION_STOP).setPackage(context.packageName), flags
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.rec_ic_notification)
            .setContentTitle("正在录屏")
            .setContentText("录屏中 " + format(second))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(R.drawable.rec_ic_stop, "停止录屏", stop)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    /** Removes the notification. */
    @Synchronized
    fun clear() {
        shownSecond = -1L
        manager.cancel(NOTIFICATION_ID)
    }

    private fun format(second: Long): String {
        val h = second / 3600
        val m = second / 60 % 60
        val s = second % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }
}
