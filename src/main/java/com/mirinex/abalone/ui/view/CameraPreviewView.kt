/*
 * Routes a camera's preview into this surface: init() stores the camera and starts the preview at
 * once if the surface is already valid, and otherwise surfaceCreated() starts it when the surface
 * appears.
 */
package com.mirinex.abalone.ui.view

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

/** Shows the preview of the camera given to init() once the surface exists. */
class CameraPreviewView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    private var camera: Camera? = null

    init {
        holder.addCallback(this)
    }

    fun init(camera: Camera?) {
        this.camera = camera
        if (holder.surface?.isValid == true) surfaceCreated(holder)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.run {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The camera is not released here and stays in the field, so a later surface starts its
        // preview again.
        camera?.stopPreview()
    }
}
