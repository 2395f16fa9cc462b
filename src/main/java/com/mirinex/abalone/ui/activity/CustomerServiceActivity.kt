package com.mirinex.abalone.ui.activity

import com.mirinex.abalone.R

/**
 * Shows the page_service_text string in TextPageActivity's single-text layout.
 */
class CustomerServiceActivity : TextPageActivity(R.string.page_service_text)
