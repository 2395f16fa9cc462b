// Stand-in for com.wudao.supersend.utils.Logger: debug lines to Android's log.
package com.wudao.supersend.utils

object Logger {
    @JvmStatic
    fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
    }
}
