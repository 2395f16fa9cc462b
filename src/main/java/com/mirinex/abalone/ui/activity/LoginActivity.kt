package com.mirinex.abalone.ui.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.mirinex.abalone.R
import com.mirinex.abalone.bean.LoginBean
import com.mirinex.abalone.constant.ApiConfig
import com.mirinex.abalone.utils.OkHttpUtils
import com.mirinex.abalone.utils.SaveUtil
import com.mirinex.abalone.utils.isNotNull
import com.wudao.supersend.utils.Logger
import org.json.JSONObject

/**
 * Sign in with phone and password; an unknown phone is registered by the server.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setTitle(R.string.login_title)
        val etPhone = findViewById<EditText>(R.id.login_phone)
        val etPassword = findViewById<EditText>(R.id.login_password)
        findViewById<Button>(R.id.login_button).setOnClickListener {
            login(etPhone.text.toString().trim(), etPassword.text.toString())
        }
    }

    private fun login(phone: String, password: String) {
        if (phone.isEmpty()) {
            toast(getString(R.string.login_phone_empty))
            return
        }
        if (password.isEmpty()) {
            toast(getString(R.string.login_password_empty))
            return
        }
        val json = JSONObject()
        json.put("phone", phone)
        json.put("password", password)
        Logger.d("test", "登录 phone:$phone")
        OkHttpUtils.getInstance().postJson(
            ApiConfig.requestLogin,
            json.toString(),
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "登录 status:" + data.optInt("status") + " msg:" + data.optString("msg"))
                    val bean = Gson().fromJson(data.toString(), LoginBean::class.java)
                    val token = bean.data?.token
                    if (bean.status == 1 && token.isNotNull()) {
                        SaveUtil.token = token
                        toast(getString(R.string.login_success))
                        finish()
                    } else {
                        toast(bean.msg?.takeIf { it.isNotEmpty() } ?: getString(R.string.login_failed))
                    }
                }

                override fun onError(meg: String) {
                    Logger.d("test", "登录 meg:$meg")
                    toast(getString(R.string.login_net_error))
                }
            })
    }

    private fun toast(text: String) {
        Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
    }
}
