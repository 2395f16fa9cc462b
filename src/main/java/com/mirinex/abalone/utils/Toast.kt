package com.mirinex.abalone.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.mirinex.abalone.base.BaseApplication

/**
 * Shows a short toast through the application context; from any thread (off the main thread it
 * is posted to the main looper). A null message shows nothing.
 */
fun Fragment.toast(msg: String?) {
    if (msg == null) return
    val show = Runnable { Toast.makeText(BaseApplication.mContext, msg, Toast.LENGTH_SHORT).show() }
    if (Looper.myLooper() == Looper.getMainLooper()) {
        show.run()
    } else {
        Handler(Looper.getMainLooper()).post(show)
    }
}
