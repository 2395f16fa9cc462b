package com.mirinex.abalone.bean

/**
 * Answer of api/login.
 */
class LoginBean(
    val status: Int = 0,
    val msg: String? = null,
    val data: Data? = null
) {
    class Data(val token: String? = null)
}
