package com.mirinex.abalone.ui.view

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.wudao.supersend.utils.Logger

/**
 * Shows a camera's preview. The preview starts as soon as both the camera (init) and the
 * surface exist, and stops when the surface goes away.
 */
@Suppress("DEPRECATION")
class CameraPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    private var camera: Camera? = null
    private var surfaceReady = false

    init {
        holder.addCallback(this)
    }

    fun init(camera: Camera?) {
        this.camera = camera
        if (surfaceReady || holder.surface?.isValid == true) startPreview()
    }

    private fun startPreview() {
        val c = camera ?: return
        try {
            c.setPreviewDisplay(holder)
            c.startPreview()
        } catch (e: Exception) {
            Logger.d("test", "摄像头预览失败: $e")
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        try {
            camera?.stopPreview()
        } catch (e: Exception) {
            Logger.d("test", "停止预览失败: $e")
        }
    }
}
