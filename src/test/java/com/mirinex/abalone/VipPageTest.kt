/*
 * Exercises the VIP tab of HomeActivity. open() sets the token and switches to the tab, popup()
 * opens the pay popup, and pay() taps its button and waits for the answer toast. Tests read
 * PayStandIn's recorded request to see what reached the pay app. Its answerPaid flag is static, so
 * unpaid() resets it after each test.
 */
package com.mirinex.abalone

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirinex.abalone.ui.activity.HomeActivity
import com.mirinex.abalone.ui.activity.LoginActivity
import com.mirinex.abalone.ui.activity.home.Home3Fragment
import com.mirinex.abalone.ui.activity.home.PayConfirmClick
import com.mirinex.abalone.ui.view.CustomPopWindow
import com.mirinex.abalone.utils.SaveUtil
import com.payapps.standin.PayStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import kotlin.jvm.internal.Ref

/** The VIP page (second tab), its pay popup, an order from the server and the pay stand-in. */
class VipPageTest : AppTestBase() {

    private lateinit var activity: HomeActivity

    @After
    fun unpaid() {
        PayStandIn.answerPaid = false
    }

    private fun open(token: String?) {
        SaveUtil.token = token
        activity = launch().get()
        activity.findViewById<View>(R.id.tab_vip).performClick()
        idle()
    }

    private fun popup(): View {
        activity.findViewById<View>(R.id.vip_buy).performClick()
        idle()
        // The popup is not part of the activity's views, so its content comes from the last
        // PopupWindow that Robolectric recorded.
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    }

    private fun pay(popup: View, toast: String) {
        popup.findViewById<Button>(R.id.op_button).performClick()
        // Opening the popup dims the window to 0.5, and tapping pay must restore it to 1 at once.
        assertEquals(1f, activity.window.attributes.alpha)
        waitFor("pay answer") { ShadowToast.getTextOfLatestToast() == toast }
    }

    @Test
    fun paysForThePickedPlanWithWeChatPayThenAlipay() {
        open(serverLogin())
        val plans = activity.findViewById<RecyclerView>(R.id.rvVip)
        // Plans arrive from the server later, so the test waits for all three before clicking the
        // second one (position 1).
        waitFor("plans") { plans.adapter!!.itemCount == 3 }
        plans.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        var popup = popup()
        assertEquals(0.5f, activity.window.attributes.alpha)
        assertTrue(popup.findViewById<View>(R.id.op_aliPay).isSelected)
        assertEquals("支付宝支付：45.00元", popup.findViewById<Button>(R.id.op_button).text)
        popup.findViewById<View>(R.id.op_weChat_layout).performClick()
        // The second tap checks that choosing WeChat again keeps it selected instead of toggling
        // it off.
        popup.findViewById<View>(R.id.op_weChat_layout).performClick()
        assertTrue(popup.findViewById<View>(R.id.op_weChat_payment).isSelected)
        assertFalse(popup.findViewById<View>(R.id.op_aliPay).isSelected)
        assertEquals("微信支付：45.00元", popup.findViewById<Button>(R.id.op_button).text)
        assertEquals("45.00", popup.findViewById<TextView>(R.id.op_price).text)
        // PayStandIn answers unpaid by default, so this first try ends with the unfinished-payment
        // toast; type 1 is WeChat Pay.
        pay(popup, "支付未完成")
        assertEquals(1, PayStandIn.lastPayType)
        assertTrue(PayStandIn.lastPayInfo!!.contains("wx_mch_1601234567"))

        popup = popup()
        popup.findViewById<View>(R.id.op_weChat_layout).performClick()
        popup.findViewById<View>(R.id.op_aliPay_layout).performClick()
        PayStandIn.answerPaid = true
        pay(popup, "支付成功")
        assertEquals(2, PayStandIn.lastPayType)
        assertTrue(PayStandIn.lastPayInfo!!.contains("ali_pid_2088123456789012"))
    }

    @Test
    fun aPayTypeThatIsNeitherIsRefused() {
        open(serverLogin())
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<Home3Fragment>().single()
        // Pay type 3 is neither WeChat Pay (1) nor Alipay (2). It is handed straight to the click
        // handler in the IntRef that Kotlin uses for captured vars.
        val payType = Ref.IntRef().apply { element = 3 }
        PayConfirmClick(CustomPopWindow(View(activity)), fragment, payType).invoke(Button(activity))
        assertEquals("已暂停支付业务", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun buyingWithoutTokenOpensSignIn() {
        open(null)
        activity.findViewById<View>(R.id.vip_buy).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
