package com.mirinex.abalone.utils

import java.math.BigDecimal
import java.math.RoundingMode

object StringUtil {

    /** The amount with two decimals ("18" -> "18.00"); a blank or invalid amount gives "0.00". */
    fun ifMoney(money: String?): String {
        val value = money?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString()
    }
}
