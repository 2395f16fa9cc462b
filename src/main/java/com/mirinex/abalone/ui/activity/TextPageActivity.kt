package com.mirinex.abalone.ui.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirinex.abalone.R

/**
 * A page of a title and a text (layout activity_text_page), shared by the privacy policy,
 * the registration agreement and the customer-service page.
 */
abstract class TextPageActivity(private val titleRes: Int, private val textRes: Int) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_page)
        setTitle(titleRes)
        findViewById<TextView>(R.id.page_title).setText(titleRes)
        findViewById<TextView>(R.id.page_text).setText(textRes)
    }
}
