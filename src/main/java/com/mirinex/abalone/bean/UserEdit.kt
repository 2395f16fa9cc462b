package com.mirinex.abalone.bean

/**
 * Answer of api/user/edit and api/user/logout.
 */
class UserEdit(val status: Int = 0, val msg: String? = null)
