/*
 * Shows the page_private_text string in TextPageActivity's single-text layout.
 */
package com.mirinex.abalone.ui.activity

import com.mirinex.abalone.R

class PrivateActivity : TextPageActivity(R.string.page_private_text)
