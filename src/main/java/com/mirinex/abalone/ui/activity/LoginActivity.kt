/*
 * Checks the trimmed phone and the password locally, then posts them as JSON to the login call.
 * Status 1 with a token stores the token in SaveUtil and closes the screen. Any other answer
 * toasts the server's msg, or 登录失败 when msg is absent, and a transport error shows a generic
 * message.
 */
package com.mirinex.abalone.ui.activity

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mirinex.abalone.R
import com.mirinex.abalone.constant.ApiConfig
import com.mirinex.abalone.utils.OkHttpUtils
import com.mirinex.abalone.utils.SaveUtil
import com.mirinex.abalone.utils.isNotNull
import com.wudao.supersend.utils.Logger
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONObject

// Sign in; the server registers an unknown phone.
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        login_button.setOnClickListener { login(login_phone.text.toString().trim(), login_password.text.toString()) }
    }

    private fun login(phone: String, password: String) {
        // toast returns Unit, so an empty field returns before any request is made.
        if (phone.isEmpty()) return toast("手机号不能为空")
        if (password.isEmpty()) return toast("密码不能为空")
        val json = JSONObject().put("phone", phone).put("password", password)
        OkHttpUtils.getInstance().postJson(ApiConfig.requestLogin, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "登录 status:${data.optInt("status")} msg:${data.optString("msg")}")
                // optJSONObject gives null when data is absent, which makes token null.
                val token = data.optJSONObject("data")?.optString("token")
                if (data.optInt("status") == 1 && token.isNotNull()) {
                    SaveUtil.token = token
                    toast("登录成功")
                    finish()
                } else {
                    toast(data.optString("msg", "登录失败"))
                }
            }

            // The error text meg is not shown to the user.
            override fun onError(meg: String) = toast("网络异常，请稍后重试")
        })
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
