/*
 * Handles the confirm tap in a payment popup: closes the popup, restores the fragment background
 * to full opacity, then requests payment config for the channel held in the shared payType, or
 * shows a failure toast.
 */
package com.mirinex.abalone.ui.activity.home

import android.widget.Button
import com.mirinex.abalone.ui.view.CustomPopWindow
import kotlin.jvm.internal.Ref

class PayConfirmClick(
    private val popWindow: CustomPopWindow,
    private val fragment: Home3Fragment,
    private val payType: Ref.IntRef
) : (Button) -> Unit {
    override fun invoke(it: Button) {
        popWindow.dissmiss()
        fragment.bgAlpha(1f)
        // 1 = WeChat Pay, 2 = Alipay
        when (payType.element) {
            1 -> {
                // Both payment branches read the first entry of channel, so channel must hold at
                // least one entry.
                fragment.requestConfig(payType.element, fragment.vipDataBean.channel[0].pay_wx)
            }
            2 -> {
                fragment.requestConfig(payType.element, fragment.vipDataBean.channel[0].pay_ali)
            }
            else -> {
                // Any other value, including an unset 0, lands here; the toast says payment is
                // suspended.
                fragment.showToastFailure(fragment.activity, "已暂停支付业务")
            }
        }
    }
}
