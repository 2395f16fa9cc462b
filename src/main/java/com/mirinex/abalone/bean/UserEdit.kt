/*
 * Carries only the status code of a user edit answer.
 */
package com.mirinex.abalone.bean

class UserEdit(val status: Int)
