package com.mirinex.abalone.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mirinex.abalone.R
import kotlinx.android.synthetic.main.activity_text_page.*

// A page of one text, titled by its manifest label.
abstract class TextPageActivity(private val textRes: Int) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_page)
        // textRes is a string resource and is shown as is.
        page_text.setText(textRes)
    }
}
