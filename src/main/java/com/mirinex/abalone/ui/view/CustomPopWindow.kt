package com.mirinex.abalone.ui.view

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.PopupWindow

/** A full-width popup at the bottom of the screen; a touch outside or back closes it. */
class CustomPopWindow(contentView: View) : PopupWindow(contentView, MATCH_PARENT, WRAP_CONTENT, true) {

    init {
        // The dismiss on an outside touch or back needs a background set on older platform
        // versions.
        setBackgroundDrawable(ColorDrawable())
    }

    /**
     * Anchored at the bottom of the parent's window with no offset.
     */
    fun showAtLocation(parent: View) = showAtLocation(parent, Gravity.BOTTOM, 0, 0)

    fun dissmiss() = dismiss()
}
