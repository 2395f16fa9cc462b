// Stand-in for com.wudao.supersend.top (not served by any registry): the click extension.
package com.wudao.supersend.top

import android.view.View

fun <T : View> T.click(block: (T) -> Unit) {
    setOnClickListener { block(this) }
}
