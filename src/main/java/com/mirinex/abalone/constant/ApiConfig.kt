/*
 * Builds each endpoint address fresh on every read, so a resource is read only when a request is
 * made, and it needs BaseApplication.mContext to be set.
 */
package com.mirinex.abalone.constant

import com.mirinex.abalone.R
import com.mirinex.abalone.base.BaseApplication

// The server's calls (API.md), from the base address in the string resource api_base_url.
object ApiConfig {

    /**
     * Plain concatenation: the base must end with a slash, since the paths have none.
     */
    private fun url(path: String) = BaseApplication.mContext.getString(R.string.api_base_url) + path

    val requestLogin get() = url("api/login")
    val requestUserDetail get() = url("api/user/detail")
    val requestUserEdit get() = url("api/user/edit")
    val requestLogout get() = url("api/user/logout")
    val requestUploadVideo get() = url("api/video/upload")
    val requestVideoList get() = url("api/video/list")
    val requestVipData get() = url("api/vip/data")
    val requestPayConfig get() = url("api/pay/config")
}
