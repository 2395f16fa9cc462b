package com.mirinex.abalone.ui.activity

import com.mirinex.abalone.R

/**
 * The privacy policy.
 */
class PrivateActivity : TextPageActivity(R.string.page_private_title, R.string.page_private_text)
