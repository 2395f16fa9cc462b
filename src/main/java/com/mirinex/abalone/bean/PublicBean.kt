/*
 * Value pair of an Int icon and nullable text; equality compares both.
 */
package com.mirinex.abalone.bean

data class PublicBean(val icon: Int, val content: String?)
