/*
 * Lists VIP plans with their name, price and original price, and highlights each row whose item
 * equals the selected property.
 */
package com.mirinex.abalone.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirinex.abalone.R
import com.mirinex.abalone.bean.VipDataBean
import com.mirinex.abalone.utils.StringUtil

/** The VIP plans; the picked one's row is drawn selected. */
class VipAdapter : BaseQuickAdapter<VipDataBean.Vip, BaseViewHolder>(R.layout.item_vip) {

    var selected: VipDataBean.Vip? = null
        set(value) {
            field = value
            // Rebinding every row clears the old pick's highlight and sets the new one.
            notifyDataSetChanged()
        }

    override fun convert(holder: BaseViewHolder, item: VipDataBean.Vip) {
        // Prices pass through StringUtil.ifMoney, so "18" shows as ¥18.00 and an invalid price as
        // ¥0.00.
        holder.setText(R.id.vip_item_name, item.name)
            .setText(R.id.vip_item_price, "¥" + StringUtil.ifMoney(item.price))
            .setText(R.id.vip_item_original_price, "原价¥" + StringUtil.ifMoney(item.original_price))
        holder.itemView.isSelected = item == selected
    }
}
