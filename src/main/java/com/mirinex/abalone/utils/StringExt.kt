package com.mirinex.abalone.utils

/**
 * True when the string is neither null nor empty.
 */
fun String?.isNotNull(): Boolean = this != null && this.isNotEmpty()
