// Stand-in for com.wudao.supersend.viewcustom.ActionConfirmEditTextDialog (not served by any
// registry): a dialog with a title, an edit field, a cancel and a confirm button, built in code.
package com.wudao.supersend.viewcustom

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class ActionConfirmEditTextDialog(context: Context) {

    interface OnClickListener {
        fun onClick(etContent: EditText)
    }

    private val dialog = Dialog(context)
    private val tvTitle = TextView(context)
    private val etContent = EditText(context)
    private val btCancel = Button(context)
    private val btConfirm = Button(context)
    private var listener: OnClickListener? = null

    init {
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        tvTitle.id = View.generateViewId()
        tvTitle.textSize = 18f
        etContent.id = View.generateViewId()
        etContent.setSingleLine()
        btCancel.id = View.generateViewId()
        btCancel.text = "取消"
        btCancel.setOnClickListener { dialog.dismiss() }
        btConfirm.id = View.generateViewId()
        btConfirm.text = "确定"
        btConfirm.setOnClickListener {
            listener?.onClick(etContent)
            dialog.dismiss()
        }
        val buttons = LinearLayout(context)
        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.addView(btCancel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(btConfirm, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(padding, padding, padding, padding)
        root.addView(tvTitle)
        root.addView(etContent, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(buttons, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
    }

    fun setTitle(title: String): ActionConfirmEditTextDialog {
        tvTitle.text = title
        return this
    }

    fun setConfirmText(text: String): ActionConfirmEditTextDialog {
        btConfirm.text = text
        return this
    }

    fun setCancelText(text: String): ActionConfirmEditTextDialog {
        btCancel.text = text
        return this
    }

    fun setOnClickListener(listener: OnClickListener): ActionConfirmEditTextDialog {
        this.listener = listener
        return this
    }

    fun show() {
        dialog.show()
    }
}
