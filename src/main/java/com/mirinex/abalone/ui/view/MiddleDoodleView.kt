package com.mirinex.abalone.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import android.view.View

/**
 * A board to paint on with a finger. The strokes live in a bitmap of the view's size; after
 * setDeletable(true) the finger clears what it passes over instead.
 */
class MiddleDoodleView(context: Context?) : View(context) {

    private val density = resources.displayMetrics.density

    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6 * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.parseColor("#FF0000")
    }

    private val eraser = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 30 * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /** The colour of the next strokes, as "#RRGGBB". */
    var colorParse: String = "#FF0000"
        set(value) {
            field = value
            pen.color = Color.parseColor(value)
        }

    private var deletable = false
    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    private var lastX = 0f
    private var lastY = 0f

    fun setDeletable(deletable: Boolean) {
        this.deletable = deletable
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        ensureBitmap(w, h)
    }

    /** Makes the board's bitmap the view's size, keeping what was drawn. */
    private fun ensureBitmap(w: Int, h: Int): Canvas? {
        if (w <= 0 || h <= 0) return canvas
        val old = bitmap
        if (old != null && old.width == w && old.height == h) return canvas
        val fresh = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val freshCanvas = Canvas(fresh)
        if (old != null) freshCanvas.drawBitmap(old, 0f, 0f, null)
        bitmap = fresh
        canvas = freshCanvas
        return freshCanvas
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val board = ensureBitmap(width, height) ?: return false
        val paint = if (deletable) eraser else pen
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                board.drawPoint(x, y, paint)
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.historySize) {
                    val hx = event.getHistoricalX(i)
                    val hy = event.getHistoricalY(i)
                    board.drawLine(lastX, lastY, hx, hy, paint)
                    lastX = hx
                    lastY = hy
                }
                board.drawLine(lastX, lastY, x, y, paint)
            }
            MotionEvent.ACTION_UP -> {
                board.drawLine(lastX, lastY, x, y, paint)
            }
            else -> return true
        }
        lastX = x
        lastY = y
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }
}
