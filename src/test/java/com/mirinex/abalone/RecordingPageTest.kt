/*
 * Exercises the recording tab of HomeActivity and its floating windows under Robolectric, standing
 * in for the system where it must: a proxy answers the screen-capture consent, shadows feed the
 * screenshot reader a frame, and sensor events and broadcasts trigger the stop rules. Each test
 * starts from open(), which grants permissions and launches, and closeWindows() removes the
 * floating windows afterwards so that none carry into the next test. Recording state is read from
 * the status label, the notification count and the files written.
 */
package com.mirinex.abalone

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Environment
import android.os.IInterface
import android.provider.Settings
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirinex.abalone.services.UploadService
import com.mirinex.abalone.ui.activity.HomeActivity
import com.mirinex.abalone.ui.activity.home.Home1Fragment
import com.mirinex.abalone.utils.SaveUtil
import com.yhao.floatwindow.FloatWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.time.Duration

/** The recording page and its floating tools, through HomeActivity. */
class RecordingPageTest : AppTestBase() {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<HomeActivity>
    private val activity get() = controller.get()

    /** The system ends the projection it handed out last, as when the user stops the capture. */
    private lateinit var endProjection: () -> Any?

    @Before
    fun open() {
        // Granted up front so that no runtime permission request interrupts the flows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Overlays are allowed by default; one test turns this off to see the settings screen
        // opened.
        ShadowSettings.setCanDrawOverlays(true)
        // Shake detection needs an accelerometer to register with.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        controller = launch()
    }

    /**
     * Float windows are kept by tag through static FloatWindow calls, so each test removes the six
     * tags its windows use.
     */
    @After
    fun closeWindows() = listOf("functionView1_recording", "functionView1_small", "functionView2", "functionView2_small",
        "functionView3", "functionView4").forEach { FloatWindow.destroy(it) }

    private fun <T : View> find(id: Int): T = activity.findViewById(id)

    /**
     * A view in a showing floating window wins over one with the same id in the activity.
     */
    private fun click(id: Int) {
        (overlay(id) ?: activity.findViewById<View>(id)).performClick()
        idle()
    }

    /** The view with this id in the floating windows, when one holds it and is showing. */
    private fun <T : View> overlay(id: Int): T? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.mapNotNull { it.findViewById<T>(id) }.firstOrNull { it.rootView.visibility == View.VISIBLE }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications

    /** The system's consent screen answers with a projection binder in EXTRA_MEDIA_PROJECTION. */
    private fun answerConsent() {
        // The consent screen was started for a result, and the answer is sent back against its
        // intent.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The interface is hidden from the SDK, so it is loaded by name.
        val type = Class.forName("android.media.projection.IMediaProjection")
        lateinit var binder: Binder
        lateinit var stopped: () -> Any?
        val projection = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            // Like the system, a projection tells the callback it was started with when it stops.
            if (method.name == "start") stopped = { method.parameterTypes[0].getMethod("onStop").invoke(args[0]) }
            // A stop from the app runs the onStop callback stored at start, so app-side and
            // system-side ends look alike.
            if (method.name == "stop") stopped()
            // Primitive results get a value because a proxy that returns null for them throws;
            // other methods return null, except asBinder.
            when (method.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> if (method.name == "asBinder") binder else null
            }
        }
        binder = object : Binder() {
            // Returning the proxy here makes the binder resolve to it locally instead of to a
            // remote interface.
            override fun queryLocalInterface(descriptor: String) = projection as IInterface
        }
        val extras = Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtras(extras))
        endProjection = { stopped() }
        idle()
    }

    private fun startRecording(button: Int = R.id.startRecordLayout1) {
        click(button)
        // The consent is answered only when the click asked for one, so the same helper also stops
        // a recording.
        if (shadowOf(activity).peekNextStartedActivityForResult() != null) answerConsent()
    }

    /** The recorder has started: its notification shows. */
    private fun assertRecording() = waitFor("recording notification") { notifications().size == 1 }

    private fun recordings() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Screenshots")
        .listFiles().orEmpty().toList()

    /** The recording was stopped and handed to UploadService. */
    private fun assertStoppedAndUploading() {
        assertTrue(notifications().isEmpty())
        assertEquals("竖屏录制", find<TextView>(R.id.tvRecordStatus1).text)
        assertEquals(UploadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    private fun shake() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        for (x in listOf(0f, 40f)) {
            // Two readings 40 apart on the x axis, with gravity on y, make the jolt.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEvent(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                3, 0, floatArrayOf(x, 9.8f, 0f)))
        }
        // Advances the looper clock so that work the app delays after a shake has run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun qualityPickIsStoredAndHighlighted() {
        // With no stored choice, the middle quality shows selected.
        assertTrue(find<View>(R.id.quality2).isSelected)
        click(R.id.quality3)
        // quality3 stores 3, the 1080P code of SaveUtil.video.
        assertEquals(3, SaveUtil.video)
        assertTrue(find<View>(R.id.quality3).isSelected)
        assertFalse(find<View>(R.id.quality2).isSelected)
        assertEquals(activity.getColor(R.color.tx_blue), find<TextView>(R.id.quality3_text).currentTextColor)
        // A fresh launch reads the stored choice back.
        assertTrue(launch().get().findViewById<View>(R.id.quality3).isSelected)
    }

    @Test
    fun toolRowsAskForOverlayPermissionThenToggleTheFloatingButton() {
        ShadowSettings.setCanDrawOverlays(false)
        click(R.id.functionLayout1)
        // Without overlay permission the row opens the system's settings screen and creates no
        // window.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertNull(FloatWindow.get("functionView1_small"))
        ShadowSettings.setCanDrawOverlays(true)
        click(R.id.functionLayout1)
        // The first permitted click creates the window without showing videoSmallLayout; later
        // clicks toggle it.
        assertNotNull(FloatWindow.get("functionView1_small"))
        assertNull(overlay<View>(R.id.videoSmallLayout))
        click(R.id.functionLayout1)
        assertNotNull(overlay<View>(R.id.videoSmallLayout))
        click(R.id.functionLayout1)
        assertNull(overlay<View>(R.id.videoSmallLayout))
    }

    @Test
    fun recordingWritesItsFileAndIsUploaded() {
        // Signed in so that the upload has a token to send.
        SaveUtil.token = serverLogin()
        click(R.id.functionLayout1)
        // functionLayout4 turns audio on, stored in SaveUtil.audio.
        click(R.id.functionLayout4)
        assertTrue(SaveUtil.audio)
        startRecording()
        assertEquals("结束录制", find<TextView>(R.id.tvRecordStatus1).text)
        assertRecording()
        // Gives the recorder time to write data before it is stopped.
        Thread.sleep(300)
        startRecording()
        assertStoppedAndUploading()
        val file = recordings().single()
        // The name carries a timestamp and the size, 720x1280 for portrait at the default quality.
        assertTrue(file.name, file.name.matches(Regex("Screenshots-\\d{8}-\\d{6}-720x1280\\.mp4")))
        assertTrue(file.length() > 0)
        // The service is created and started by hand with the file's path, because Robolectric
        // only records services started through startService.
        Robolectric.buildService(UploadService::class.java, Intent().putExtra("path", file.path)).create().startCommand(0, 1)
        waitFor("upload") { ShadowToast.getTextOfLatestToast() == "上传成功，等待审核" }
    }

    @Test
    fun countdownDelaysTheLandscapeRecording() {
        // A 3-second countdown, after which the recording begins.
        SaveUtil.delayTime = 3
        click(R.id.functionLayout1)
        startRecording(R.id.startRecordLayout2)
        assertTrue(notifications().isEmpty())
        // The countdown digits show in a floating view.
        assertNotNull(overlay<View>(R.id.ivAnim))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("结束录制", find<TextView>(R.id.tvRecordStatus2).text)
        startRecording(R.id.startRecordLayout2)
        // The landscape button records at 1280x720.
        assertTrue(recordings().single().name.endsWith("-1280x720.mp4"))
    }

    @Test
    fun shakeNotificationAndScreenOffStopTheRecordingAsSet() {
        click(R.id.functionLayout1)
        startRecording()
        assertRecording()
        // With shakeStop off, a shake changes nothing.
        shake()
        assertEquals(1, notifications().size)
        SaveUtil.shakeStop = true
        shake()
        assertStoppedAndUploading()

        startRecording()
        assertRecording()
        // The notification's first action stops the recording.
        notifications().single().notification.actions[0].actionIntent.send()
        idle()
        assertStoppedAndUploading()

        startRecording()
        assertRecording()
        SaveUtil.lockContinue = true
        // Screen-off stops the recording only while lockContinue is false.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertEquals(1, notifications().size)
        SaveUtil.lockContinue = false
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertStoppedAndUploading()

        startRecording()
        assertRecording()
        // A system-side end of the capture also stops the recording and resets the label.
        endProjection()
        idle()
        assertTrue(notifications().isEmpty())
        assertEquals("竖屏录制", find<TextView>(R.id.tvRecordStatus1).text)
        // The ended projection is not reused: the next start asks for consent again.
        click(R.id.startRecordLayout1)
        assertNotNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    private fun screenshot() {
        click(R.id.screenShots_small)
        answerConsent()
        // Posting a frame to the captured surface gives the reader an image to save.
        ShadowScreenReader.surface.run { unlockCanvasAndPost(lockCanvas(null)) }
        // 200 ms of looper time lets the image be taken and saved before the toast is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("屏幕截图成功!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(shadows = [ShadowScreenReader::class, ShadowScreenImage::class])
    fun screenshotFromTheFloatingButtonIsSavedAndLeavesTheRecordingAlone() {
        // The delay makes the later recording start only after the 3 seconds idled below.
        SaveUtil.delayTime = 3
        click(R.id.functionLayout1)
        // Two clicks: the first creates the floating window and the second shows its small layout.
        click(R.id.functionLayout1)
        screenshot()
        val shots = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots")
        // Exactly one PNG lands in Pictures/Screenshots.
        assertTrue(shots.listFiles()!!.single().name.endsWith(".png"))

        // The screenshot's projection was its own: the recording asks for one, and goes on through the next screenshot.
        click(R.id.startRecordLayout1)
        answerConsent()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertRecording()
        screenshot()
        assertEquals(1, notifications().size)
        startRecording()
        assertStoppedAndUploading()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun paintingUsesThePickedColourAndTheEraser() {
        // As with the first row, one click creates the paint window and the next shows its small
        // button.
        click(R.id.functionLayout2)
        click(R.id.functionLayout2)
        click(R.id.paintSmall)
        assertNull(overlay<View>(R.id.paintSmallLayout))
        click(R.id.v2_color)
        val colours = overlay<RecyclerView>(R.id.rvColor)!!
        assertEquals(View.VISIBLE, colours.visibility)
        // Picks the colour in the fourth slot.
        colours.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        click(R.id.v2_paint)
        val board = overlay<android.view.ViewGroup>(R.id.middleContainer)!!.getChildAt(0)
        // Down, move and up at x 20, 60 and 100 on y 50, 10 ms apart, so the pixel at x 40 lies on
        // the first segment.
        fun swipe() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            board.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, 20f + i * 40, 50f, 0))
        }
        // Sizes the board before the touches, so anything it allocates on layout exists when they
        // land.
        board.layout(0, 0, 200, 200)
        swipe()
        // An opaque red pixel where the stroke passed.
        assertEquals(0xFFFF0000.toInt(), pixel(board, 40, 50))
        click(R.id.v2_clear)
        swipe()
        // After v2_clear the same swipe leaves the pixel's alpha byte at 0, fully transparent.
        assertEquals(0, pixel(board, 40, 50) ushr 24)
        click(R.id.v2_cancel)
        assertNull(overlay<View>(R.id.middleContainer))
        // Cancelling closes the board and brings the small button back.
        assertNotNull(overlay<View>(R.id.paintSmallLayout))
    }

    private fun pixel(view: View, x: Int, y: Int): Int {
        // Drawing the view into a fresh bitmap reads what it shows; the NATIVE graphics mode makes
        // those pixels real.
        val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

    /** Once AndPermission grants, the camera row rebuilds its window 10 ms later. */
    private fun openCameraWindow() {
        val old = FloatWindow.get("functionView3")
        click(R.id.functionLayout3)
        // Each round moves the clock 20 ms, past the 10 ms delay, until the window is a different
        // object.
        waitFor("camera window") {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            FloatWindow.get("functionView3") !== old
        }
    }

    @Test
    fun cameraWindowShowsSwitchesAndResizes() {
        fun camera(facing: Int) = Camera.CameraInfo().apply { this.facing = facing }
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_FRONT))
        click(R.id.functionLayout3)
        openCameraWindow()
        // With a single camera, the switch button is gone.
        assertEquals(View.GONE, overlay<View>(R.id.ivSwitch)!!.visibility)
        assertTrue(overlay<View>(R.id.cameraView) != null && SaveUtil.camera)
        val size = overlay<View>(R.id.ivSize)!!
        // A 30-pixel drag on the size handle, from (0,0) to (30,30), leaves the window 430 pixels
        // wide.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 30f, MotionEvent.ACTION_UP to 30f)) {
            size.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0))
        }
        assertEquals(430, size.rootView.layoutParams.width)
        val camera = openedCamera()
        click(R.id.ivCancel)
        // Closing releases the camera, removes the view, and sets the row to unselected with the
        // camera_no icon.
        assertTrue(shadowOf(camera).isReleased)
        assertNull(overlay<View>(R.id.cameraView))
        assertFalse(find<View>(R.id.functionLayout3).isSelected)
        assertEquals(R.drawable.camera_no, shadowOf(find<android.widget.ImageView>(R.id.functionLayout3_img).drawable).createdFromResId)

        ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_BACK))
        openCameraWindow()
        // The window opens camera 0, the front one; switching opens camera 1, the back one.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        click(R.id.ivSwitch)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        val switched = openedCamera()
        controller.pause().stop().destroy()
        assertTrue(shadowOf(switched).isReleased)
    }

    /**
     * Reads the private camera field of the single Home1Fragment by reflection, since the test has
     * no other handle on it.
     */
    private fun openedCamera() = Home1Fragment::class.java.getDeclaredField("camera").apply { isAccessible = true }
        .get(activity.supportFragmentManager.fragments.filterIsInstance<Home1Fragment>().single()) as Camera
}

/** The device mirrors the screen into the screenshot's reader: the test posts that frame to this surface. */
@Implements(ImageReader::class)
class ShadowScreenReader : ShadowImageReader() {
    /**
     * Holds the last surface the reader gave out, so the test can post a frame to it.
     */
    companion object {
        lateinit var surface: Surface
    }

    /**
     * Still the standard surface; the only change is that it is captured.
     */
    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { surface = it }
}

/** The frame's pixels: the legacy ImageReader gives its images no planes, so here they get one. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowScreenImage : ShadowImageReader.ShadowSurfaceImage() {
    /**
     * The real image, whose size sets the plane's.
     */
    @RealObject
    lateinit var image: Image

    @Implementation
    protected fun nativeCreatePlanes(count: Int, format: Int, usage: Long): Any {
        val type = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        // One plane of 4 bytes per pixel: a 100-pixel-wide image has 400-byte rows, and the direct
        // buffer holds width x height x 4 bytes.
        val plane = type.declaredConstructors.single { it.parameterCount == 4 }.apply { isAccessible = true }
            .newInstance(image, image.width * 4, 4, ByteBuffer.allocateDirect(image.width * image.height * 4))
        // Returned as a one-element array typed as the plane class.
        return java.lang.reflect.Array.newInstance(type, 1).also { java.lang.reflect.Array.set(it, 0, plane) }
    }
}
