package com.mirinex.abalone.ui.activity

import com.mirinex.abalone.R

/**
 * How to reach customer service.
 */
class CustomerServiceActivity : TextPageActivity(R.string.page_service_title, R.string.page_service_text)
