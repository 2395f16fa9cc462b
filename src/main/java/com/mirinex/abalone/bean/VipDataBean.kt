package com.mirinex.abalone.bean

/** The `data` of api/vip/data; prices as the server wrote them. */
data class VipDataBean(val vip: List<Vip> = emptyList(), val channel: List<Channel> = emptyList()) {
    /**
     * With every parameter defaulted there is a no-arg constructor, so Gson leaves missing fields
     * at "" or 0.
     */
    data class Vip(val id: Int = 0, val name: String = "", val price: String = "", val original_price: String = "", val days: Int = 0)

    data class Channel(val pay_wx: String = "", val pay_ali: String = "")
}
