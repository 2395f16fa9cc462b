// Stand-in for the WeChat Pay / Alipay apps: records the request and answers unpaid unless a test sets answerPaid.
package com.payapps.standin

import android.app.Activity
import com.wudao.supersend.utils.Logger

object PayStandIn {
    var answerPaid = false

    // The last request: 1 WeChat Pay, 2 Alipay
    var lastPayType = 0
    var lastPayInfo: String? = null

    fun pay(activity: Activity, payType: Int, payInfo: String): Boolean {
        lastPayType = payType
        lastPayInfo = payInfo
        Logger.d("test", "支付替身 payType:$payType payInfo:$payInfo paid:$answerPaid")
        return answerPaid
    }
}
