package com.mirinex.abalone.ui.activity

import com.mirinex.abalone.R

/**
 * Shows the page_clause_text string in TextPageActivity's single-text layout.
 */
class ClauseActivity : TextPageActivity(R.string.page_clause_text)
