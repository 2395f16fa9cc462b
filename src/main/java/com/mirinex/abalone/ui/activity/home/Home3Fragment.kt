/*
 * Lists membership plans from the vip data call, tracks the picked plan, and runs payment. Buying
 * without a token opens login; otherwise a popup over a dimmed window offers Alipay (payType 2) or
 * WeChat. PayViewUpdater and PayConfirmClick receive this fragment and the shared payType holder.
 * Every server call goes through post, which adds the token and sends status 1 to done and
 * anything else to fail.
 */
package com.mirinex.abalone.ui.activity.home

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.mirinex.abalone.R
import com.mirinex.abalone.base.BaseViewModelFragment
import com.mirinex.abalone.bean.VipDataBean
import com.mirinex.abalone.constant.ApiConfig
import com.mirinex.abalone.mvvm.view_model.TestViewModel
import com.mirinex.abalone.ui.activity.LoginActivity
import com.mirinex.abalone.ui.adapter.VipAdapter
import com.mirinex.abalone.ui.view.CustomPopWindow
import com.mirinex.abalone.utils.OkHttpUtils
import com.mirinex.abalone.utils.SaveUtil
import com.mirinex.abalone.utils.StringUtil
import com.payapps.standin.PayStandIn
import com.wudao.supersend.top.click
import com.wudao.supersend.utils.Logger
import kotlinx.android.synthetic.main.layout_home_3.*
import org.json.JSONObject
import kotlin.jvm.internal.Ref

class Home3Fragment : BaseViewModelFragment<TestViewModel>() {

    companion object {
        fun newInstance() = Home3Fragment()
    }

    /**
     * Price string of the picked plan as the server wrote it; it stays empty until a plan is
     * picked.
     */
    var memberMoney = ""
    /**
     * Starts with empty lists, which onResume reads as not loaded yet.
     */
    var vipDataBean = VipDataBean()
    private val adapter = VipAdapter()

    override fun initData() {}

    override fun initView() {
        rvVip.layoutManager = LinearLayoutManager(context)
        rvVip.adapter = adapter
        // Position i indexes adapter.data, the list that start() sets.
        adapter.setOnItemClickListener { _, _, i -> pickPlan(adapter.data[i]) }
        vip_buy.click {
            if (SaveUtil.getToken() == null) {
                startActivity(Intent(activity, LoginActivity::class.java))
            } else {
                // Dims the window before showing the popup; its dismiss listener restores full
                // opacity.
                bgAlpha(0.5f)
                showPayPop()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Plans are refused without a token: reload after signing in
        if (vipDataBean.vip.isEmpty()) start()
    }

    override fun start() {
        // A failure is ignored, so the list stays empty and the next onResume tries again.
        post(ApiConfig.requestVipData, JSONObject(), {}) {
            vipDataBean = Gson().fromJson(it.optJSONObject("data").toString(), VipDataBean::class.java)
            adapter.setList(vipDataBean.vip)
            // Preselects the first plan, so the popup has a price without a tap.
            vipDataBean.vip.firstOrNull()?.let { p -> pickPlan(p) }
        }
    }

    private fun post(url: String, json: JSONObject, fail: (String) -> Unit, done: (JSONObject) -> Unit) {
        // Adds the token to the caller's object; a null token leaves the key out.
        json.put("token", SaveUtil.getToken())
        OkHttpUtils.getInstance().postJson(url, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                // Only status 1 counts as success; for example, status 0 sends its msg to fail.
                if (data.optInt("status") == 1) done(data) else fail(data.optString("msg"))
            }

            override fun onError(meg: String) = fail(meg)
        })
    }

    private fun pickPlan(plan: VipDataBean.Vip) {
        memberMoney = plan.price
        // adapter.selected is what the popup's original price and requestConfig read.
        adapter.selected = plan
    }

    private fun showPayPop() {
        val v = LayoutInflater.from(context).inflate(R.layout.pop_pay, null)
        val popWindow = CustomPopWindow(v)
        // A mutable Int holder shared with the click handlers, so the method chosen in the popup
        // reaches the confirm handler.
        val payType = Ref.IntRef()
        val aliPay = v.findViewById<ImageView>(R.id.op_aliPay)
        val weChat = v.findViewById<ImageView>(R.id.op_weChat_payment)
        val button = v.findViewById<Button>(R.id.op_button)
        val selectAli = { _: View ->
            aliPay.isSelected = true
            weChat.isSelected = false
            button.text = "支付宝支付：" + StringUtil.ifMoney(memberMoney) + "元"
            payType.element = 2
        }
        // Alipay starts selected each time the popup opens.
        selectAli(v)
        v.findViewById<TextView>(R.id.op_price).text = StringUtil.ifMoney(memberMoney)
        // Original price of the selected plan; with no selection, ifMoney receives null.
        v.findViewById<TextView>(R.id.op_original_price).text = "原价¥" + StringUtil.ifMoney(adapter.selected?.original_price)
        v.findViewById<LinearLayout>(R.id.op_weChat_layout).click(PayViewUpdater(v, this, payType))
        v.findViewById<LinearLayout>(R.id.op_aliPay_layout).click(selectAli)
        button.click(PayConfirmClick(popWindow, this, payType))
        popWindow.setOnDismissListener { bgAlpha(1f) }
        // Shown anchored to this fragment's root view.
        popWindow.showAtLocation(requireView())
    }

    /** Dims (0.5f) or restores (1f) the activity's window behind the pay popup. */
    fun bgAlpha(alpha: Float) {
        val w = activity?.window ?: return
        // The attributes must be assigned back for the window to apply the change.
        w.attributes = w.attributes.apply { this.alpha = alpha }
    }

    /** Orders the picked plan and hands its pay_info to the pay app. */
    fun requestConfig(payType: Int, channel: String) {
        // With no selected plan, put with null drops vip_id from the request.
        val json = JSONObject().put("vip_id", adapter.selected?.id).put("pay_type", payType).put("channel", channel)
        post(ApiConfig.requestPayConfig, json, { showToastFailure(activity, it) }) {
            // The fragment may be detached by the time the answer arrives; if so, nothing is
            // shown.
            val act = activity ?: return@post
            // getJSONObject and getString throw JSONException when data or pay_info is absent, and
            // post does not catch it.
            val paid = PayStandIn.pay(act, payType, it.getJSONObject("data").getString("pay_info"))
            Logger.d("test", "支付结果 paid:$paid")
            if (paid) Toast.makeText(act, "支付成功", Toast.LENGTH_SHORT).show()
            else showToastFailure(act, "支付未完成")
        }
    }

    fun showToastFailure(activity: Activity?, msg: String) {
        // Takes an activity reference captured by the caller; null shows nothing.
        if (activity != null) Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * This layout supplies rvVip and vip_buy through the synthetic import.
     */
    override fun layoutId() = R.layout.layout_home_3

    override fun providerVMClass() = TestViewModel::class.java
}
