/*
 * Adds all three fragments to home_container once, then switches tabs only by show and hide, so a
 * hidden fragment keeps its views and state. commitNow runs each transaction synchronously, so the
 * first showTab already finds the fragments added.
 */
package com.mirinex.abalone.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.mirinex.abalone.R
import com.mirinex.abalone.ui.activity.home.Home1Fragment
import com.mirinex.abalone.ui.activity.home.Home3Fragment
import com.mirinex.abalone.ui.activity.home.Home4Fragment

/**
 * The launcher: three tabs, 录屏 / 会员 / 我的, each fragment made once. Home1Fragment asks for
 * screen-capture consent through this activity, so the answer is handed on to it.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Kept in its own field so activity results can be forwarded to it.
     */
    private val home1 = Home1Fragment.newInstance()
    private val fragments = listOf<Fragment>(home1, Home3Fragment.newInstance(), Home4Fragment.newInstance())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEach { transaction.add(R.id.home_container, it) }
        transaction.commitNow()
        val tabs = listOf<TextView>(findViewById(R.id.tab_record), findViewById(R.id.tab_vip), findViewById(R.id.tab_mine))
        // Each listener captures its index; for example, tab_mine gives 2, which shows
        // Home4Fragment and hides the other two.
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { showTab(tabs, index) } }
        showTab(tabs, 0)
    }

    private fun showTab(tabs: List<TextView>, index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEachIndexed { i, fragment ->
            if (i == index) transaction.show(fragment) else transaction.hide(fragment)
            // Only the clicked tab is marked selected, in step with the visible fragment.
            tabs[i].isSelected = i == index
        }
        transaction.commitNow()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request was started from this activity, so the result arrives here first and home1
        // gets the same values afterwards.
        home1.onActivityResult(requestCode, resultCode, data)
    }
}
