/*
 * Hosts Home3Fragment alone in the content view; the null check keeps a recreated activity from
 * adding a second copy beside the restored one.
 */
package com.mirinex.abalone.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mirinex.abalone.ui.activity.home.Home3Fragment

class VipActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, Home3Fragment.newInstance()).commit()
        }
    }
}
