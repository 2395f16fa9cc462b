// Stand-in for the WeChat Pay and Alipay apps (a billing service, not rebuilt): it is handed the
// pay type and the server's pay_info, records them and answers unpaid, unless a test's own call
// has set answerPaid. Nothing in the app sets answerPaid.
package com.payapps.standin

import android.app.Activity
import com.wudao.supersend.utils.Logger

object PayStandIn {
    // The answer to give: false = unpaid. Set only by tests.
    var answerPaid = false

    // The last request, for inspection: 1 WeChat Pay, 2 Alipay.
    var lastPayType: Int = 0
        private set
    var lastPayInfo: String? = null
        private set

    // True = paid.
    fun pay(activity: Activity, payType: Int, payInfo: String): Boolean {
        lastPayType = payType
        lastPayInfo = payInfo
        Logger.d("test", "支付替身 ${activity.javaClass.simpleName} payType:$payType payInfo:$payInfo 支付结果:${if (answerPaid) "已支付" else "未支付"}")
        return answerPaid
    }
}
