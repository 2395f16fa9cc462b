/*
 * Posts and updates a single low-importance ongoing notification, id 1 on channel "rec", whose
 * title shows elapsed mm:ss and whose action broadcasts the stop intent. recording() may be called
 * often; it rebuilds only when the whole second changes. clear() resets shownSecond, so the next
 * recording shows again from its first call. Both methods are synchronized because they share
 * shownSecond.
 */
package com.mirinex.abalone.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.mirinex.abalone.R

/** The ongoing recording notification: elapsed time and a stop action (Home1Fragment's ACTION_STOP). */
class Notifications(private val context: Context) {

    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var shownSecond = -1L

    init {
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel("rec", "录屏", NotificationManager.IMPORTANCE_LOW))
        }
    }

    /** Shows the notification, or updates it when the second has changed. */
    @Synchronized
    fun recording(timeMs: Long) {
        // Negative times count as 0; for example, 125300 ms gives s = 125, shown as 02:05.
        val s = maxOf(timeMs, 0) / 1000
        if (s == shownSecond) return
        shownSecond = s
        val stop = Intent("com.mirinex.abalone.action.STOP")
        manager.notify(1, NotificationCompat.Builder(context, "rec")
            .setSmallIcon(R.drawable.rec_ic_notification)
            .setContentTitle(String.format("正在录屏 %02d:%02d", s / 60, s % 60))
            .setOngoing(true)
            .addAction(R.drawable.rec_ic_stop, "停止录屏", PendingIntent.getBroadcast(context, 1, stop, 0))
            .build())
    }

    @Synchronized
    fun clear() {
        shownSecond = -1
        manager.cancel(1)
    }
}
