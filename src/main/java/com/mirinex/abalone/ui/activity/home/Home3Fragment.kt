package com.mirinex.abalone.ui.activity.home

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.view.LayoutInflater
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

    // Price of the picked plan, as the server wrote it; shown through StringUtil.ifMoney
    var memberMoney: String = ""

    // Filled by start() from api/vip/data; PayConfirmClick reads channel[0]
    var vipDataBean = VipDataBean()

    private var vipId = 0
    private var originalMoney = ""
    private val adapter = VipAdapter()

    override fun initData() {
    }

    override fun initView() {
        rvVip.layoutManager = LinearLayoutManager(context)
        rvVip.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            pickPlan(adapter.data[position])
        }
        vip_buy.click {
            if (SaveUtil.getToken() == null) {
                startActivity(Intent(activity, LoginActivity::class.java))
            } else {
                bgAlpha(0.5f)
                showPayPop()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The plans are refused without a token: load them again after signing in
        if (vipDataBean.vip.isEmpty()) start()
    }

    override fun start() {
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        Logger.d("test", "会员数据 json:" + JSONObject(json.toString()).apply { remove("token") })
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestVipData,
            json.toString(),
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "会员数据 data:" + data)
                    val bean = data.optJSONObject("data")
                    if (data.optInt("status") != 1 || bean == null) return
                    vipDataBean = Gson().fromJson(bean.toString(), VipDataBean::class.java)
                    adapter.setList(vipDataBean.vip)
                    if (vipDataBean.vip.isNotEmpty()) pickPlan(vipDataBean.vip[0])
                }

                override fun onError(meg: String) {
                    Logger.d("test", "会员数据 meg:" + meg)
                }
            })
    }

    private fun pickPlan(plan: VipDataBean.Vip) {
        Logger.d("test", "选择套餐:" + plan.name)
        vipId = plan.id
        memberMoney = plan.price
        originalMoney = plan.original_price
        adapter.selected = plan
    }

    private fun showPayPop() {
        val contentView = LayoutInflater.from(requireContext()).inflate(R.layout.pop_pay, null)
        val popWindow = CustomPopWindow(contentView)
        val payType = Ref.IntRef()
        payType.element = 2
        val aliPay = contentView.findViewById<ImageView>(R.id.op_aliPay)
        val weChat = contentView.findViewById<ImageView>(R.id.op_weChat_payment)
        val button = contentView.findViewById<Button>(R.id.op_button)
        val originalPrice = contentView.findViewById<TextView>(R.id.op_original_price)
        aliPay.isSelected = true
        weChat.isSelected = false
        contentView.findViewById<TextView>(R.id.op_price).text = StringUtil.ifMoney(memberMoney)
        originalPrice.text = "¥" + StringUtil.ifMoney(originalMoney)
        originalPrice.paintFlags = originalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        button.text = "支付宝支付：" + StringUtil.ifMoney(memberMoney) + "元"
        contentView.findViewById<LinearLayout>(R.id.op_weChat_layout).click(PayViewUpdater(contentView, this, payType))
        contentView.findViewById<LinearLayout>(R.id.op_aliPay_layout).click {
            aliPay.isSelected = true
            weChat.isSelected = false
            button.text = "支付宝支付：" + StringUtil.ifMoney(memberMoney) + "元"
            contentView.findViewById<TextView>(R.id.op_price).text = StringUtil.ifMoney(memberMoney)
            // 2 selects Alipay
            payType.element = 2
        }
        button.click(PayConfirmClick(popWindow, this, payType))
        popWindow.setOnDismissListener { bgAlpha(1f) }
        popWindow.showAtLocation(requireView())
    }

    /** Dims (0.5f) or restores (1f) the activity's window behind the pay popup. */
    fun bgAlpha(alpha: Float) {
        val window = activity?.window ?: return
        val lp = window.attributes
        lp.alpha = alpha
        window.attributes = lp
    }

    /** Asks the server for an order of the picked plan and hands its pay_info to the pay app. */
    fun requestConfig(payType: Int, channel: String) {
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("vip_id", vipId)
        json.put("pay_type", payType)
        json.put("channel", channel)
        Logger.d("test", "支付配置 json:" + JSONObject(json.toString()).apply { remove("token") })
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestPayConfig,
            json.toString(),
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "支付配置 data:" + data)
                    if (data.optInt("status") != 1) {
                        showToastFailure(activity, data.optString("msg"))
                        return
                    }
                    val act = activity ?: return
                    val payInfo = data.optJSONObject("data")?.optString("pay_info") ?: ""
                    val paid = PayStandIn.pay(act, payType, payInfo)
                    Logger.d("test", "支付结果 paid:" + paid)
                    if (paid) {
                        Toast.makeText(act, "支付成功", Toast.LENGTH_SHORT).show()
                    } else {
                        showToastFailure(act, "支付未完成")
                    }
                }

                override fun onError(meg: String) {
                    Logger.d("test", "支付配置 meg:" + meg)
                    showToastFailure(activity, meg)
                }
            })
    }

    fun showToastFailure(activity: Activity?, msg: String) {
        if (activity == null) return
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    override fun layoutId(): Int = R.layout.layout_home_3

    override fun providerVMClass(): Class<TestViewModel> = TestViewModel::class.java
}
