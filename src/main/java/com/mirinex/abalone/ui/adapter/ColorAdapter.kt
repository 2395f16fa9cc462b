/*
 * Binds each item, a drawable resource id, as the image of its row's rec_ivColor view in the
 * item_color layout.
 */
package com.mirinex.abalone.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirinex.abalone.R

class ColorAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_color) {

    override fun convert(holder: BaseViewHolder, item: Int) {
        holder.setImageResource(R.id.rec_ivColor, item)
    }
}
