/*
 * Keeps the drawing in an off-screen bitmap: touches add line segments to it through board, and
 * onDraw copies it to the screen, so strokes persist between frames.
 */
package com.mirinex.abalone.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import android.view.View

/** Finger painting on a bitmap of the view's size; after setDeletable(true) the finger erases. */
class MiddleDoodleView(context: Context?) : View(context) {

    private fun stroke(dp: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = dp * resources.displayMetrics.density
    }

    private val pen = stroke(6).apply { color = Color.RED }
    /**
     * CLEAR sets the covered pixels of the bitmap to fully transparent instead of painting a
     * colour.
     */
    private val eraser = stroke(30).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private var deletable = false
    private var bitmap: Bitmap? = null
    private var board: Canvas? = null
    private var lastX = 0f
    private var lastY = 0f

    /** "#RRGGBB" */
    var colorParse = "#FF0000"
        set(value) {
            field = value
            // Only later strokes take the new colour, because earlier ones are already in the
            // bitmap.
            pen.color = Color.parseColor(value)
        }

    fun setDeletable(deletable: Boolean) {
        this.deletable = deletable
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Each size change replaces the bitmap with an empty one, so earlier strokes are lost; a
        // zero size is skipped because createBitmap rejects it.
        if (w > 0 && h > 0) bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { board = Canvas(it) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Resetting the last point on ACTION_DOWN keeps a new stroke from joining the previous
        // stroke's end.
        if (event.action == MotionEvent.ACTION_DOWN) {
            lastX = event.x
            lastY = event.y
        }
        board?.drawLine(lastX, lastY, event.x, event.y, if (deletable) eraser else pen)
        lastX = event.x
        lastY = event.y
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        bitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }
}
