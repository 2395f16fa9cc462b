/*
 * Shows a fixed menu of account actions plus the signed-in user's avatar, ID, name and membership
 * expiry, and opens other screens from taps. initData fills mList, then initView binds that list
 * to the adapter and wires every click handler. Each onResume calls start(), which posts the
 * stored token for the user detail, fills the views and keeps the returned id in userId for
 * requestLogout. editName is called from NameEditListener when the edit-name dialog is confirmed.
 * All three requests answer on callbacks that can outlive the views, so most view writes use safe
 * calls and the SaveUtil token decides what is shown.
 */
package com.mirinex.abalone.ui.activity.home

import android.content.Intent
import android.util.Log

import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.mirinex.abalone.R
import com.mirinex.abalone.base.BaseApplication
import com.mirinex.abalone.base.BaseViewModelFragment
import com.mirinex.abalone.bean.PublicBean
import com.mirinex.abalone.bean.UserDetailBean
import com.mirinex.abalone.bean.UserEdit
import com.mirinex.abalone.constant.ApiConfig
import com.mirinex.abalone.mvvm.view_model.TestViewModel
import com.mirinex.abalone.ui.activity.ClauseActivity
import com.mirinex.abalone.ui.activity.CustomerServiceActivity
import com.mirinex.abalone.ui.activity.LoginActivity
import com.mirinex.abalone.ui.activity.PrivateActivity
import com.mirinex.abalone.ui.activity.SettingActivity
import com.mirinex.abalone.ui.activity.VideoListActivity
import com.mirinex.abalone.ui.activity.VipActivity
import com.mirinex.abalone.ui.adapter.MineAdapter
import com.mirinex.abalone.utils.APKVersionCodeUtils
import com.mirinex.abalone.utils.DateUtil
import com.mirinex.abalone.utils.OkHttpUtils
import com.mirinex.abalone.utils.SaveUtil
import com.mirinex.abalone.utils.isNotNull
import com.google.gson.Gson
import com.mumu.dialog.MMAlertDialog
import com.wudao.supersend.top.click
import com.wudao.supersend.utils.Logger
import com.wudao.supersend.viewcustom.ActionConfirmEditTextDialog

import kotlinx.android.synthetic.main.layout_home_4.*

import org.json.JSONObject

class Home4Fragment : BaseViewModelFragment<TestViewModel>() {

    /**
     * Menu rows in display order; the item click handler picks an action by matching each row's
     * content text, so a label changed here must be changed in the when below too.
     */
    private val mList = mutableListOf<PublicBean>()
    private fun initListData() {
        mList.add(PublicBean(R.drawable.img_mine_vip, "会员专属权益"))
        mList.add(PublicBean(R.drawable.img_mine_setting, "设置"))
        mList.add(PublicBean(R.drawable.img_mine_private, "隐私协议"))
        mList.add(PublicBean(R.drawable.img_mine_register, "注册协议"))
        mList.add(PublicBean(R.drawable.img_mine_phone, "客服"))
        mList.add(PublicBean(R.drawable.img_mine_selete, "注销账户"))
        mList.add(PublicBean(R.drawable.img_mine_exit, "退出账户"))
    }


    /**
     * Runs start() every time the page becomes visible, so the profile is refetched after
     * returning from login, settings or VIP screens.
     */
    override fun onResume() {
        super.onResume()
        start()
    }

    companion object {
        fun newInstance(): Home4Fragment = Home4Fragment()
    }


    override fun initData() {
        initListData()
    }

    override fun initView() {
        rvMine!!.layoutManager = LinearLayoutManager(context)
        val adapter =  MineAdapter()
        adapter.setList(mList)
        rvMine!!.adapter = adapter
        // Version label is the app's version name behind a fixed prefix.
        edition.text = "版本" + APKVersionCodeUtils.getVerName(activity)

        tvPublish.click {
            var intent = Intent(activity, VideoListActivity::class.java)
            // This entry sends only "type" ("3") and no "release" extra, unlike the three layouts
            // below, which all send "release" = "1".
            intent.putExtra("type", "3")
            startActivity(intent)
        }

        publishLayout.click {
            var intent = Intent(activity, VideoListActivity::class.java)
            intent.putExtra("type", "2")
            intent.putExtra("release", "1")
            startActivity(intent)
        }

        auditLayout.click {
            var intent = Intent(activity, VideoListActivity::class.java)
            intent.putExtra("type", "1")
            intent.putExtra("release", "1")
            startActivity(intent)
        }
        deleteLayout.click {
            var intent = Intent(activity, VideoListActivity::class.java)
            intent.putExtra("type", "-1")
            intent.putExtra("release", "1")
            startActivity(intent)
        }
        tvName_layout.click {
            // Without a stored token the tap leads to login instead of the rename dialog.
            if(SaveUtil.getToken() == null){
                startActivity(Intent(activity, LoginActivity::class.java))
            }else{
                // NameEditListener holds this fragment and calls editName with the trimmed text
                // once the dialog hands it the input.
                ActionConfirmEditTextDialog(context!!)
                    .setTitle("修改用户名称")
                    .setConfirmText("确定")
                    .setCancelText("取消")
                    .setOnClickListener(NameEditListener(this)).show()

            }
        }
        adapter.setOnItemClickListener { adapter, view, position ->
            Log.d("test","click position$position")
            // Position indexes mList directly, which holds because the adapter was given this same
            // list; a null content does nothing.
            var content:String? = mList[position].content
            if (content != null){
            when(content){
                "会员专属权益"->{
                    startActivity(Intent(activity, VipActivity::class.java))
                }
                "客服"->{
                    startActivity(Intent(activity, CustomerServiceActivity::class.java))
                }
                "设置"->{
                    startActivity(Intent(activity, SettingActivity::class.java))
                }
                "注册协议"->{
                    startActivity(Intent(activity, ClauseActivity::class.java))
                }
                "隐私协议"->{
                    startActivity(Intent(activity, PrivateActivity::class.java))
                }
                "注销账户"->{
                    // Confirming calls requestLogout; the views change only if the server later
                    // reports status 1.
                    MMAlertDialog.showDialog(activity,
                        "提示", "是否要注销当前账号？", "取消", "确定", false,
                        { dialog, which -> dialog.dismiss() },
                        { dialog, which ->
                            run {
                                requestLogout()
                                dialog.dismiss() }
                        })
                }
                "退出账户"->{

                    // Leaving the account here happens on the client only: login is opened, the
                    // token is dropped and the views are reset at once, with no request sent.
                    MMAlertDialog.showDialog(activity,
                        "提示", "是否要退出当前账号？", "取消", "退出", false,
                        { dialog, which -> dialog.dismiss() },
                        { dialog, which -> run {
                            startActivity(Intent(activity, LoginActivity::class.java))
                            SaveUtil.token=null
                            Glide.with(BaseApplication.mContext).load(R.drawable.img_headview_default).into(head_view)
                            tvID?.text = "用户ID："+"暂未登录"
                            tvName?.text = "用户名称："+"暂未登录"
                            tvTime?.text = "会员有效期："+"暂无开通会员"
                            dialog.dismiss()
                          } })
                }
                else->{

                }
            }

            }
        }


    }

    // Id of the signed-in user, filled in by start()
    private var userId: Int = 0

    // Closes the account on the server and resets the profile views on success
    private fun requestLogout(){
        // The body carries the token and userId; userId stays 0 until a start() answer has filled
        // it, so that is what goes out before then.
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("id", userId)
        // Logs a copy of the body with the token removed; the request itself still sends it.
        Logger.d("test","注销账户 json:"+JSONObject(json.toString()).apply { remove("token") })
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestLogout,
            json.toString(),
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test","注销账户 data:"+data)
                    var bean = Gson().fromJson(data.toString(), UserEdit::class.java)
                    // Only status 1 counts as success; any other status, like onError, leaves the
                    // token and the views unchanged.
                    if (bean.status == 1 ){
                        // The page may have gone while the request was in flight: then only the
                        // token is dropped.
                        if (activity != null) startActivity(Intent(activity, LoginActivity::class.java))
                        SaveUtil.token=null
                        head_view?.let { Glide.with(BaseApplication.mContext).load(R.drawable.img_headview_default).into(it) }
                        tvID?.text = "邀请码："+"暂未登录"
                        tvName?.text = "用户名称："+"暂未登录"
                        tvTime?.text = "升级VIP，享受更多专属特权"
                    }
                }

                override fun onError(meg: String) {
                    Logger.d("test","注销账户 meg:"+meg)
                }
            })
    }

    /**
     * Posts the new name with the token; the dialog's trimmed text is sent as it is, including an
     * empty string.
     */
    fun editName(content:String){
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("name", content)
        json.put("avatar", null)
        Logger.d("test","用户详情 json:"+JSONObject(json.toString()).apply { remove("token") })
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestUserEdit,
            json.toString(),
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test","用户详情 data:"+data)
                    var bean = Gson().fromJson(data.toString(), UserEdit::class.java)
                    if (bean.status == 1 ){
                        // The name is shown only if a token still exists when the answer arrives,
                        // so a sign-out during the request is not overwritten.
                        if (SaveUtil.getToken().isNotNull()){
                            tvName?.text = "用户名称："+content
                        }
                    }
                }

                override fun onError(meg: String) {
                    Logger.d("test","用户详情 meg:"+meg)
                }
            })
    }

    override fun start() {
        val json = JSONObject()
        // With no token the server's answer decides the outcome; a response without data leaves
        // every view as it was.
        json.put("token", SaveUtil.getToken())
        Logger.d("test","用户详情 json:"+JSONObject(json.toString()).apply { remove("token") })
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestUserDetail,
            json.toString(),
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test","用户详情 data:"+data)
                    var bean = Gson().fromJson(data.toString(), UserDetailBean::class.java)
                    if (bean.data == null)return
                    // head_view is null once the page has gone before the answer came back.
                    head_view?.let { Glide.with(BaseApplication.mContext).load(bean.data.avatar).into(it) }
                    tvID?.text = "用户ID："+bean.data.id
                    tvName?.text = "用户名称："+bean.data.name
                    // Kept for requestLogout, which sends this id.
                    userId = bean.data.id
                    // A null member_time shows the no-membership text instead of a date.
                    if (bean.data.member_time == null){
                        tvTime?.text = "会员有效期："+"暂无开通会员"
                    }else{
                        // member_time is in seconds
                        tvTime?.text = "会员有效期："+ DateUtil.TimeYMDHM((bean.data.member_time * 1000L).toString())
                    }
                }

                override fun onError(meg: String) {
                    Logger.d("test","用户详情 meg:"+meg)
                }
            })
    }

    override fun layoutId(): Int = R.layout.layout_home_4

    override fun providerVMClass(): Class<TestViewModel> = TestViewModel::class.java
}
