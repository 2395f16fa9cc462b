// Stand-in for com.wudao.supersend.utils.Logger (not served by any registry): debug lines to
// Android's log.
package com.wudao.supersend.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
