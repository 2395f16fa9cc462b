package com.mirinex.abalone.constant

import com.mirinex.abalone.R
import com.mirinex.abalone.base.BaseApplication

/**
 * The server's calls (see API.md). The base address is the string resource api_base_url,
 * read each time a call's address is asked for.
 */
object ApiConfig {

    private val base: String
        get() = BaseApplication.mContext.getString(R.string.api_base_url)

    val requestLogin: String get() = base + "api/login"
    val requestUserDetail: String get() = base + "api/user/detail"
    val requestUserEdit: String get() = base + "api/user/edit"
    val requestLogout: String get() = base + "api/user/logout"
    val requestUploadVideo: String get() = base + "api/video/upload"
    val requestVideoList: String get() = base + "api/video/list"
    val requestVipData: String get() = base + "api/vip/data"
    val requestPayConfig: String get() = base + "api/pay/config"
}
