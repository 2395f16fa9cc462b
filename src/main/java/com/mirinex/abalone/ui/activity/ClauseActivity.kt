package com.mirinex.abalone.ui.activity

import com.mirinex.abalone.R

/**
 * The registration agreement.
 */
class ClauseActivity : TextPageActivity(R.string.page_clause_title, R.string.page_clause_text)
