/*
 * True unless null or empty, so a string of spaces is true.
 */
package com.mirinex.abalone.utils

fun String?.isNotNull(): Boolean = !isNullOrEmpty()
