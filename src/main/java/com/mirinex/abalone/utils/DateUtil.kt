package com.mirinex.abalone.utils

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Formats in the device's default time zone; a non-numeric string throws NumberFormatException.
 */
object DateUtil {

    // millis: a time in milliseconds, as a string
    fun TimeYMDHM(millis: String): String = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(millis.toLong()))
}
