package com.mirinex.abalone.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mirinex.abalone.R
import com.mirinex.abalone.ui.activity.home.Home3Fragment

/**
 * The VIP page (Home3Fragment) on its own, opened from the profile's VIP row.
 */
class VipActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip)
        setTitle(R.string.mine_vip_title)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.vip_container, Home3Fragment.newInstance())
                .commit()
        }
    }
}
