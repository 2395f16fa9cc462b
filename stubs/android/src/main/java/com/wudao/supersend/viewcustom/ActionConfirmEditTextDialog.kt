// Stand-in for com.wudao.supersend.viewcustom.ActionConfirmEditTextDialog: title, edit field, cancel, confirm.
package com.wudao.supersend.viewcustom

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText

class ActionConfirmEditTextDialog(context: Context) {

    interface OnClickListener {
        fun onClick(etContent: EditText)
    }

    private val et = EditText(context).apply { setSingleLine() }
    private val b = AlertDialog.Builder(context).setView(et)
    private var listener: OnClickListener? = null

    fun setTitle(title: String) = apply { b.setTitle(title) }

    fun setConfirmText(text: String) = apply { b.setPositiveButton(text) { _, _ -> listener?.onClick(et) } }

    fun setCancelText(text: String) = apply { b.setNegativeButton(text, null) }

    fun setOnClickListener(listener: OnClickListener) = apply { this.listener = listener }

    fun show() {
        b.show()
    }
}
