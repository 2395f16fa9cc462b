/*
 * Passes the dialog's entered text, trimmed of surrounding whitespace, to Home4Fragment.editName
 * when the dialog calls onClick.
 */
package com.mirinex.abalone.ui.activity.home

import android.widget.EditText

import com.wudao.supersend.viewcustom.ActionConfirmEditTextDialog

internal class NameEditListener(var fragment: Home4Fragment) : ActionConfirmEditTextDialog.OnClickListener {
    override fun onClick(etContent: EditText) {
        val content = etContent.text.toString().trim()
        fragment.editName(content)
    }
}
