// Stand-in for com.wudao.supersend.top: the click extension.
package com.wudao.supersend.top

fun <T : android.view.View> T.click(block: (T) -> Unit) = setOnClickListener { block(this) }
