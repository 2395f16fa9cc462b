/*
 * Fills each item_mine row from a PublicBean: its icon goes to mine_item_icon as a drawable
 * resource and its content text to mine_item_label.
 */
package com.mirinex.abalone.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirinex.abalone.R
import com.mirinex.abalone.bean.PublicBean

class MineAdapter : BaseQuickAdapter<PublicBean, BaseViewHolder>(R.layout.item_mine) {

    override fun convert(holder: BaseViewHolder, item: PublicBean) {
        holder.setImageResource(R.id.mine_item_icon, item.icon)
        holder.setText(R.id.mine_item_label, item.content)
    }
}
