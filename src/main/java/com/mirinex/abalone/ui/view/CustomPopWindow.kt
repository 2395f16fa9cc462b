package com.mirinex.abalone.ui.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/** A full-width popup shown at the bottom of the screen; a touch outside it or back closes it. */
class CustomPopWindow(contentView: View) {

    private val popupWindow = PopupWindow(
        contentView,
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        true
    ).apply {
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun showAtLocation(parent: View) {
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0)
    }

    fun setOnDismissListener(listener: PopupWindow.OnDismissListener) {
        popupWindow.setOnDismissListener(listener)
    }

    fun dissmiss() {
        popupWindow.dismiss()
    }
}
