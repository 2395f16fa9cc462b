package com.mirinex.abalone.bean

/**
 * One row of the profile menu: an icon and its label.
 */
data class PublicBean(val icon: Int, val content: String?)
