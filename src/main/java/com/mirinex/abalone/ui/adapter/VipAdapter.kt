package com.mirinex.abalone.ui.adapter

import android.graphics.Paint
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirinex.abalone.R
import com.mirinex.abalone.bean.VipDataBean
import com.mirinex.abalone.utils.StringUtil

/** The VIP plans; the picked plan's row is drawn selected. */
class VipAdapter : BaseQuickAdapter<VipDataBean.Vip, BaseViewHolder>(R.layout.item_vip) {

    var selected: VipDataBean.Vip? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun convert(holder: BaseViewHolder, item: VipDataBean.Vip) {
        holder.setText(R.id.vip_item_name, item.name)
        holder.setText(R.id.vip_item_price, "¥" + StringUtil.ifMoney(item.price))
        holder.setText(R.id.vip_item_original_price, "¥" + StringUtil.ifMoney(item.original_price))
        val original = holder.getView<TextView>(R.id.vip_item_original_price)
        original.paintFlags = original.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        holder.itemView.isSelected = item == selected
    }
}
