/*
 * Handles a tap on the WeChat Pay option in the payment popup. It marks WeChat selected and Alipay
 * unselected, then fills the pay button, the price and the original price with the fragment's
 * memberMoney. Finally it stores 1 in payType, the value PayConfirmClick reads to pick the WeChat
 * branch.
 */
package com.mirinex.abalone.ui.activity.home

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mirinex.abalone.R
import com.mirinex.abalone.utils.StringUtil
import kotlin.jvm.internal.Ref

class PayViewUpdater(
    private val contentView: View,
    private val fragment: Home3Fragment,
    private val payType: Ref.IntRef
) : (LinearLayout) -> Unit {
    override fun invoke(layout: LinearLayout) {
        // Selects WeChat Pay and clears Alipay, however often it is tapped.
        contentView.findViewById<ImageView>(R.id.op_aliPay).isSelected = false
        contentView.findViewById<ImageView>(R.id.op_weChat_payment).isSelected = true
        // The button label reads "WeChat Pay: <amount>元", with the amount formatted by
        // StringUtil.ifMoney.
        contentView.findViewById<Button>(R.id.op_button).text = "微信支付：" + StringUtil.ifMoney(
            fragment.memberMoney
        ) + "元"
        contentView.findViewById<TextView>(R.id.op_price).text = StringUtil.ifMoney(
            fragment.memberMoney
        )
        // The original price gets a "¥" prefix but is hidden by the next line.
        contentView.findViewById<TextView>(R.id.op_original_price).text = "¥" + StringUtil.ifMoney(
            fragment.memberMoney
        )
        // GONE hides the view and frees its layout space.
        contentView.findViewById<TextView>(R.id.op_original_price).visibility = View.GONE
        // 1 selects WeChat Pay
        payType.element = 1
    }
}
