package com.mirinex.abalone.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.mirinex.abalone.base.BaseApplication

/** A short toast, posted to the main thread so any thread may call it; null shows nothing. */
fun Fragment.toast(msg: String?) {
    // Uses the application context, so the toast does not depend on the fragment still being
    // attached.
    Handler(Looper.getMainLooper()).post { Toast.makeText(BaseApplication.mContext, msg ?: return@post, Toast.LENGTH_SHORT).show() }
}
