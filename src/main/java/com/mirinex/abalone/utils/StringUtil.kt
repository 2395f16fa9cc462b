package com.mirinex.abalone.utils

import java.math.RoundingMode

/**
 * HALF_UP rounding: "1.005" gives "1.01" and "2.344" gives "2.34".
 */
object StringUtil {
    /** The amount with two decimals ("18" -> "18.00"); blank or invalid gives "0.00". */
    fun ifMoney(money: String?) =
        (money?.trim()?.toBigDecimalOrNull() ?: 0.toBigDecimal()).setScale(2, RoundingMode.HALF_UP).toPlainString()
}
