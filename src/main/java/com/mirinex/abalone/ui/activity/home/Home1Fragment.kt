/*
 * Runs a screen recorder home page with screen capture, screenshots and floating tool windows for
 * recording controls, drawing, a camera preview and a full-screen countdown. A tap on a function
 * layout first builds every floating window through initFloat, and executeClick then wires toggles
 * that show or hide them and store choices in SaveUtil. A recording goes from executeCapturing
 * through the permission check, a MediaProjection request and an optional countdown to
 * startCapturing, which builds the encoder configs, a virtual display and a ScreenRecorder.
 * Stopping goes through stopRecordingAndOpenFile, reached from the buttons, the ACTION_STOP
 * broadcast, a shake or screen-off, and hands the file to UploadService. mRecorder,
 * mMediaProjection and mVirtualDisplay are the shared state: mRecorder being non-null means a
 * recording runs, and updateViewStatus redraws the buttons and timers from it.
 */
package com.mirinex.abalone.ui.activity.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.Camera
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.StrictMode
import android.os.SystemClock
import android.os.Vibrator
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.mirinex.abalone.R
import com.mirinex.abalone.base.BaseApplication
import com.mirinex.abalone.base.BaseViewModelFragment
import com.mirinex.abalone.bean.UploadVideoResponse
import com.mirinex.abalone.constant.ApiConfig
import com.mirinex.abalone.core.AudioEncodeConfig
import com.mirinex.abalone.core.Notifications
import com.mirinex.abalone.core.ScreenRecorder
import com.mirinex.abalone.core.VideoEncodeConfig
import com.mirinex.abalone.listeners.ShakeListener
import com.mirinex.abalone.mvvm.view_model.TestViewModel
import com.mirinex.abalone.services.UploadService
import com.mirinex.abalone.ui.adapter.ColorAdapter
import com.mirinex.abalone.ui.view.MiddleDoodleView
import com.mirinex.abalone.utils.BitmapUtil
import com.mirinex.abalone.utils.CountDownAnimUtil
import com.mirinex.abalone.utils.OkHttpUtils
import com.mirinex.abalone.utils.PermissionUtils
import com.mirinex.abalone.utils.SaveUtil
import com.mirinex.abalone.utils.toast
import com.mirinex.abalone.utils.WindowPermissionCheck
import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus
import com.wudao.supersend.top.click
import com.wudao.supersend.utils.Logger
import com.yanzhenjie.permission.AndPermission
import com.yhao.floatwindow.FloatWindow
import com.yhao.floatwindow.ViewStateListener
import kotlinx.android.synthetic.main.layout_function_view1_recording.view.*
import kotlinx.android.synthetic.main.layout_function_view1_small.view.*
import kotlinx.android.synthetic.main.layout_function_view2.view.*
import kotlinx.android.synthetic.main.layout_function_view2_small.view.*
import kotlinx.android.synthetic.main.layout_function_view3.view.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Fragment that owns the recording state and the floating windows; the windows are looked up by
 * tag through FloatWindow.get and destroyed by tag in onDestroy.
 */
class Home1Fragment : BaseViewModelFragment<TestViewModel>() {

    companion object {
        fun newInstance(): Home1Fragment = Home1Fragment()
    }

    override fun layoutId(): Int = R.layout.layout_home_1

    override fun providerVMClass(): Class<TestViewModel> = TestViewModel::class.java

    override fun start() {


    }


    /**
     * Fills the swatch list in the same order the color click handler in initFunction2View maps
     * positions to hex colors, so position 0 is img_color_1 and paints #000000.
     */
    override fun initData() {
        time = TimeCount(4000, 1000)
        colorList.add(R.drawable.img_color_1)
        colorList.add(R.drawable.img_color_2)
        colorList.add(R.drawable.img_color_3)
        colorList.add(R.drawable.img_color_4)
        colorList.add(R.drawable.img_color_5)
        colorList.add(R.drawable.img_color_6)
        colorList.add(R.drawable.img_color_7)
        colorList.add(R.drawable.img_color_8)
        colorList.add(R.drawable.img_color_9)
        // The adapter gets the list once here; initFunction2View later attaches the adapter to the
        // color grid.
        colorAdapter.setList(colorList)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Last screen position of the camera window, read just before that window is destroyed so
     * createView3 can rebuild it in the same place; both stay 0 until the first rebuild.
     */
    private var floatCameraX = 0;

    private var floatCameraY = 0;

    private fun hasStoragePermission(): Boolean {
        val context = BaseApplication.mContext;
        val pm = context.packageManager

        return pm.checkPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            context.packageName
        ) == PackageManager.PERMISSION_GRANTED
    }


    private val permissionArray = arrayOf<String>(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )


    private var mPermissionList: ArrayList<String> = ArrayList<String>()

    private fun initPermission() {
        mPermissionList.clear()
        for (i in 0 until permissionArray.size) {
            if (!PermissionUtils.checkPhonePermission(activity!!, permissionArray[i])) {
                mPermissionList.add(permissionArray[i])
            }
        }
        if (mPermissionList.size > 0) {
            PermissionUtils.requestPermissions(activity!!, permissionArray, 666)
        }
    }


    /**
     * Looked up on the activity rather than on this fragment's view, so these ids must exist
     * somewhere in the activity's view tree; the !! in initView throws if one is missing.
     */
    private lateinit var tvRecordStatus1: TextView
    private lateinit var chronometer1: Chronometer
    private lateinit var tvRecordStatus2: TextView
    private lateinit var chronometer2: Chronometer

    private lateinit var screen1: ImageView

    private lateinit var screen2: ImageView

    /**
     * Sets up the projection manager and notifications before any capture path can reach them:
     * requestMediaProjection, screenShots and onActivityResult use the manager with !!, and
     * stopRecorder uses mNotifications with !!.
     */
    override fun initView() {
        mMediaProjectionManager =
            BaseApplication.mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        mNotifications = Notifications(BaseApplication.mContext)
        // The shake handler is registered once here, independent of whether a recording is
        // running; it only acts when SaveUtil.shakeStop is set.
        initShake()

        tvRecordStatus1 = activity!!.findViewById<TextView>(R.id.tvRecordStatus1)!!
        chronometer1 = activity!!.findViewById<Chronometer>(R.id.chronometer1)!!
        tvRecordStatus2 = activity!!.findViewById<TextView>(R.id.tvRecordStatus2)!!
        chronometer2 = activity!!.findViewById<Chronometer>(R.id.chronometer2)!!
        screen1 = activity!!.findViewById<ImageView>(R.id.screen1)!!
        screen2 = activity!!.findViewById<ImageView>(R.id.screen2)!!
        // Restores the stored quality choice; a stored 0 is drawn and saved as 2 by initQuality.
        initQuality(SaveUtil.video)
        view?.findViewById<LinearLayout>(R.id.quality1)!!.setOnClickListener {

            initQuality(1)

        }
        view?.findViewById<LinearLayout>(R.id.quality2)!!.setOnClickListener {

            initQuality(2)

        }
        view?.findViewById<LinearLayout>(R.id.quality3)!!.setOnClickListener {

            initQuality(3)

        }
        // These first handlers only check the overlay permission and build the floating windows;
        // executeClick, run from initFloat, then attaches the real toggle handlers to the same
        // layouts.
        view?.findViewById<LinearLayout>(R.id.functionLayout1)!!.click {
            if (WindowPermissionCheck.checkPermission(activity)) {
                initFloat()


            }
        }

        view?.findViewById<LinearLayout>(R.id.functionLayout2)!!.click {
            if (WindowPermissionCheck.checkPermission(activity)) {
                initFloat()


            }

        }

        view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.click {
            if (WindowPermissionCheck.checkPermission(activity)) {
                initFloat()


            }

        }
        view?.findViewById<LinearLayout>(R.id.functionLayout4)!!.click {
            if (WindowPermissionCheck.checkPermission(activity)) {
                initFloat()


            }

        }

        view?.findViewById<LinearLayout>(R.id.startRecordLayout1)!!.click {
            if (WindowPermissionCheck.checkPermission(activity)) {
                initFloat()


            }

        }

        view?.findViewById<LinearLayout>(R.id.startRecordLayout2)!!.click {
            if (WindowPermissionCheck.checkPermission(activity)) {
                initFloat()


            }
        }

    }

    /**
     * Redraws the two big orientation buttons: while recording, the one matching the current
     * orientation reads as the stop button with a running chronometer, and the other keeps its
     * label; when idle both return to their start labels. Does nothing once the fragment has lost
     * its activity.
     */
    private fun initScreen(isStart: Boolean) {
        if(activity != null){
            if (isStart){
                // Which side shows the stop state depends only on SaveUtil.isPortrait(), not on
                // which button started the recording.
                if (SaveUtil.isPortrait()){
                    tvRecordStatus1.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
                    tvRecordStatus2.setTextColor(ContextCompat.getColor(activity!!, R.color.home1_btn))
                    tvRecordStatus1.isSelected = true;
                    tvRecordStatus2.isSelected = false;
                    tvRecordStatus2.text = "横屏录制"
                    tvRecordStatus1.text = "结束录制"
                    chronometer1.visibility = View.VISIBLE
                    chronometer2.visibility = View.GONE
                    screen1.visibility = View.GONE
                    screen2.visibility = View.VISIBLE

                    chronometer2.stop()
                    // The chronometer restarts from zero for each recording started while this
                    // side is active.
                    chronometer1.base = SystemClock.elapsedRealtime()
                    // Measured right after base was set, so the difference is near 0 ms and the
                    // prefix is 0; the format then reads 00:%s, with the chronometer filling %s
                    // with its own minutes and seconds.
                    val hour = (SystemClock.elapsedRealtime() - chronometer1.base) / 1000 / 60
                    chronometer1.format = "0$hour:%s"
                    chronometer1.start()
                }else{

                    tvRecordStatus1.isSelected = false
                    tvRecordStatus2.isSelected = true
                    tvRecordStatus1.text = "竖屏录制"
                    tvRecordStatus2.text = "结束录制"
                    tvRecordStatus2.setTextColor(ContextCompat.getColor(activity!!, R.color.white))
                    tvRecordStatus1.setTextColor(ContextCompat.getColor(activity!!, R.color.home1_btn))
                    chronometer2.visibility = View.VISIBLE
                    chronometer1.visibility = View.GONE
                    screen1.visibility = View.VISIBLE
                    screen2.visibility = View.GONE

                    // Only one chronometer runs at a time; the other side's is stopped and hidden.
                    chronometer1.stop()

                    chronometer2.base = SystemClock.elapsedRealtime()
                    val hour = (SystemClock.elapsedRealtime() - chronometer2.base) / 1000 / 60
                    chronometer2.format = "0$hour:%s"
                    chronometer2.start()
                }

            }else{
                // Idle state: both labels back to their start texts and colors, both chronometers
                // stopped and hidden, and both screen icons visible again.
                tvRecordStatus1.setTextColor(ContextCompat.getColor(activity!!, R.color.home1_btn))
                tvRecordStatus2.setTextColor(ContextCompat.getColor(activity!!, R.color.home1_btn))
                tvRecordStatus1.isSelected = false;
                tvRecordStatus2.isSelected = false;
                tvRecordStatus2.text = "横屏录制"
                tvRecordStatus1.text = "竖屏录制"

                chronometer1.visibility = View.GONE
                chronometer2.visibility = View.GONE
                screen1.visibility = View.VISIBLE
                screen2.visibility = View.VISIBLE

                chronometer1.stop()
                chronometer2.stop()
            }
        }
    }

    /**
     * Marks exactly one of the three quality buttons as selected with tx_blue text, turns the
     * other two white and stores the choice in SaveUtil.video, which getSelectedWithHeight reads
     * when a recording starts. Values other than 0 to 3 change nothing.
     */
    private fun initQuality(quality: Int) {
        when (quality) {
            1 -> {
                view?.findViewById<LinearLayout>(R.id.quality1)!!.isSelected = true
                view?.findViewById<TextView>(R.id.quality1_text)!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.tx_blue
                    )
                )
                view?.findViewById<LinearLayout>(R.id.quality2)!!.isSelected = false
                view?.findViewById<TextView>(R.id.quality2_text)!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.white
                    )
                )
                view?.findViewById<LinearLayout>(R.id.quality3)!!.isSelected = false
                view?.findViewById<TextView>(R.id.quality3_text)!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.white
                    )
                )
                SaveUtil.video = 1
            }
            // A 0 is treated the same as 2: the middle button is selected and 2 is stored, so
            // after one call SaveUtil.video holds 2.
            0, 2 -> {
                view?.findViewById<LinearLayout>(R.id.quality1)!!.isSelected = false
                view?.findViewById<TextView>(R.id.quality1_text)!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.white
                    )
                )
                view?.findViewById<LinearLayout>(R.id.quality2)!!.isSelected = true
                view?.findViewById<TextView>(R.id.quality2_text)!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.tx_blue
                    )
                )
                view?.findViewById<LinearLayout>(R.id.quality3)!!.isSelected = false
                view?.findViewById<TextView>(R.id.quality3_text)!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.white
                    )
                )
                SaveUtil.video = 2
            }
            3 -> {
                view?.findViewById<LinearLayout>(R.id.quality1)!!.isSelected = false
                view?.findViewById<TextView>(R.id.quality1_text)!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.white
                    )
                )
                view?.findViewById<LinearLayout>(R.id.quality2)!!.isSelected = false
                view?.findViewById<TextView>(R.id.quality2_text)!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.white
                    )
                )
                view?.findViewById<LinearLayout>(R.id.quality3)!!.isSelected = true
                view?.findViewById<TextView>(R.id.quality3_text)!!.setTextColor(
                    ContextCompat.getColor(
                        activity!!,
                        R.color.tx_blue
                    )
                )
                SaveUtil.video = 3
            }
        }
    }

    /**
     * Builds every floating window and wires its handlers. Each call inflates fresh views and
     * rebuilds the windows, so the lateinit view fields always point at the most recent build.
     */
    private fun initFloat() {

        initFunction1View(); //录屏视图 默认小图标

        initFunction2View(); //画笔

        initFunction3View(); //摄像头

        // The animation window has to exist before initAnim, which looks up ivAnim and animLayout
        // inside view4.
        initFunction4ViewAnim();

        // Runs after the views are inflated because its handlers read the view fields and call the
        // show functions that depend on the windows.
        executeClick();


        initAnim()
        // Observed with the fragment as lifecycle owner; each "anim" post re-arms the countdown
        // animation on the current view4.
        LiveEventBus.get<Any>("anim").observe(this) {

            initAnim()

        }

    }

    /**
     * Binds the countdown animation to the full-screen window; when it ends the overlay is hidden
     * and recording starts with the stored projection. startCapturing returns at once if
     * mMediaProjection is null, for example after the projection was stopped.
     */
    private fun initAnim() {
        Log.d("test", "重新初始化动画")
        CountDownAnimUtil.initAnimal(
            view4.findViewById<ImageView>(R.id.ivAnim),
            view4.findViewById<RelativeLayout>(R.id.animLayout)
        ).setOnFinishListener(object : CountDownAnimUtil.OnFinishListener {
            override fun finish() {
                Log.d("test", "动画结束,开始录屏")
                showFunction4(false)
                startCapturing(mMediaProjection)

            }
        })


    }


    private fun initShake() {
        // The cast throws if there is no activity at this point, because a null result cannot be
        // cast to the non-null Vibrator type.
        mVibrator = activity?.getSystemService(Activity.VIBRATOR_SERVICE) as Vibrator
        ShakeListener(activity).setOnShakeListener {

            // A shake acts only while the setting is on; the vibration pattern waits 10 ms and
            // then vibrates for 1000 ms, and -1 means it does not repeat.
            if (SaveUtil.shakeStop) {
                mVibrator?.vibrate(longArrayOf(10, 1000), -1)
                toast("摇一摇")
                // The broadcast is handled by mStopActionReceiver, which is registered only
                // between startRecorder and stopRecorder, so a shake outside a recording only
                // vibrates and shows the toast.
                val stopIntent = Intent().setAction(ACTION_STOP)
                BaseApplication.mContext.sendBroadcast(stopIntent)
            }

        }


    }


    /**
     * Attaches the toggle handlers for the four function layouts and the two orientation buttons.
     * Each toggle flips the layout's selected state, swaps its icon to match and then shows or
     * hides the window it controls.
     */
    private fun executeClick() {

        //显示关闭浮标悬浮窗
        view?.findViewById<View>(R.id.functionLayout1)!!.setOnClickListener {
            if (WindowPermissionCheck.checkPermission(activity)) {
                view?.findViewById<LinearLayout>(R.id.functionLayout1)!!.isSelected =
                    !(view?.findViewById<LinearLayout>(R.id.functionLayout1)!!.isSelected)
                if (view?.findViewById<LinearLayout>(R.id.functionLayout1)!!.isSelected) {
                    view?.findViewById<ImageView>(R.id.functionLayout1_img)?.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.suspension
                        )
                    )
                } else {
                    view?.findViewById<ImageView>(R.id.functionLayout1_img)?.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.suspension_no
                        )

                    )
                }
                // The new selected state decides whether the small recording window is visible.
                showFunction1Small(view?.findViewById<LinearLayout>(R.id.functionLayout1)!!.isSelected);
            }
        }

        //打开画笔浮标悬浮窗
        view?.findViewById<LinearLayout>(R.id.functionLayout2)!!.setOnClickListener {
            if (WindowPermissionCheck.checkPermission(activity)) {


                view?.findViewById<LinearLayout>(R.id.functionLayout2)!!.isSelected =
                    !(view?.findViewById<LinearLayout>(R.id.functionLayout2)!!.isSelected)
                if (view?.findViewById<LinearLayout>(R.id.functionLayout2)!!.isSelected) {
                    view?.findViewById<ImageView>(R.id.functionLayout2_img)?.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.brush
                        )
                    )
                } else {
                    view?.findViewById<ImageView>(R.id.functionLayout2_img)?.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.brush_no
                        )

                    )
                }
                // Selected shows the small paint bubble; the full drawing window is opened from
                // that bubble.
                showFunction2Small(view?.findViewById<LinearLayout>(R.id.functionLayout2)!!.isSelected);
            }
        }

        // Camera toggle: shows or hides the camera window, stores the state and, when turned on,
        // rebuilds the window so a camera is opened again.
        view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.click {
            if (WindowPermissionCheck.checkPermission(activity)) {
                view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.isSelected =
                    !(view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.isSelected)
                if (view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.isSelected) {
                    view?.findViewById<ImageView>(R.id.functionLayout3_img)?.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.camera
                        )
                    )
                } else {
                    view?.findViewById<ImageView>(R.id.functionLayout3_img)?.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.camera_no
                        )
                    )
                }

                // Hiding goes through showFunction3, which also lets the camera go.
                showFunction3(view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.isSelected);
                // Stored so the "functionLayout3" event below can restore the selected state from
                // it.
                SaveUtil.camera =
                    view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.isSelected
                if (view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.isSelected) {


                    // The rebuild only happens once all four permissions are granted; a denial
                    // leaves the toggle selected with the window as showFunction3 left it.
                    AndPermission.with(activity)
                            .runtime()
                            .permission(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.CAMERA
                            )
                            .onGranted {
                                // Storage permission are allowed.
                                if( FloatWindow.get("functionView3")!=null){

                                    // The same size computation as initFunction3View: on a
                                    // 1080×1920 display the preview base is 400 wide and 400 /
                                    // 1080 × 1920 = 711 tall.
                                    val defaultDisplay = activity?.windowManager?.defaultDisplay
                                    val widthScreen = defaultDisplay?.width ?: 400
                                    val heightScreen = defaultDisplay?.height ?: 600
                                    Logger.d("initFunction3View","initFunction3View  widthScreen:${widthScreen}   heightScreen:${heightScreen}")

                                    val w = 400
                                    var height = (w * 1.0 / widthScreen * heightScreen).toInt()

                                    // Order matters: the old window is hidden and its camera
                                    // stopped and released before its position is read and the
                                    // window is destroyed, so the rebuilt window opens its own
                                    // camera at the same place.
                                    FloatWindow.get("functionView3").hide()
                                    view3.rootView.visibility = View.GONE

                                    camera?.stopPreview()
                                    camera?.release()
                                    floatCameraX = FloatWindow.get("functionView3").x
                                    floatCameraY = FloatWindow.get("functionView3").y
                                    FloatWindow.destroy("functionView3");
                                    // The rebuild is posted 10 ms later rather than run in place,
                                    // and builds the window already shown.
                                    Handler().postDelayed({ createView3(w, height, true) }, 10)



                                }
                            }
                            .onDenied {
                            }
                            .start()


                }
            }


        }

        // Another part of the app can post this event after changing SaveUtil.camera; the toggle's
        // selected state and the camera window are then set to match it.
        LiveEventBus.get("functionLayout3", String::class.java).observe(this
        ) {
            Log.d("LiveEventBus", "functionLayout3")
            view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.isSelected = SaveUtil.camera
            showFunction3(view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.isSelected)
        }

        // Audio toggle; only stores the choice. createAudioConfig and hasPermissions read
        // SaveUtil.audio when the next recording starts.
        view?.findViewById<LinearLayout>(R.id.functionLayout4)!!.click {
            if (WindowPermissionCheck.checkPermission(activity)) {
                view?.findViewById<LinearLayout>(R.id.functionLayout4)!!.isSelected =
                    !(view?.findViewById<LinearLayout>(R.id.functionLayout4)!!.isSelected)
                if (view?.findViewById<LinearLayout>(R.id.functionLayout4)!!.isSelected) {
                    view?.findViewById<ImageView>(R.id.functionLayout4_img)?.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!,
                            R.drawable.recording
                        )
                    )
                } else {
                    view?.findViewById<ImageView>(R.id.functionLayout4_img)
                        ?.setImageDrawable(
                            ContextCompat.getDrawable(
                                activity!!,
                                R.drawable.recording_no
                            )

                        )
                }
                SaveUtil.audio = view?.findViewById<LinearLayout>(R.id.functionLayout4)!!.isSelected
            }
        }

        // Orientation 2 makes isLandscape false, so the width and height pairs are swapped into
        // portrait; with quality 2 the video is 720×1280. The same button stops a running
        // recording, because executeCapturing checks mRecorder first.
        view?.findViewById<LinearLayout>(R.id.startRecordLayout1)!!.click {

            SaveUtil.orientation = 2
            executeCapturing()


        }

        // Orientation 1 is landscape: with quality 2 the video is 1280×720.
        view?.findViewById<LinearLayout>(R.id.startRecordLayout2)!!.click {

            SaveUtil.orientation = 1
            executeCapturing()


        }


    }

    private fun executeCountDown() {
        this.time?.start()
    }


    /**
     * The window itself is always shown when it exists; whether anything is visible is decided by
     * the content view's visibility.
     */
    private fun showFunction4(show: Boolean) {
        if (FloatWindow.get("functionView4") != null) {
            FloatWindow.get("functionView4").show()
        }
        view4.rootView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Same pattern as showFunction4: the window is shown and visibility of the content decides
     * what the user sees.
     */
    private fun showFunction3(show: Boolean) {
        if (FloatWindow.get("functionView3") != null) {
            FloatWindow.get("functionView3").show()
        }
        view3.rootView.visibility = if (show) View.VISIBLE else View.GONE
        // A hidden camera window lets its camera go; turning the window on again rebuilds it
        // through createView3, which opens one.
        if (!show) {
            view3.cameraView.init(null)
            camera?.release()
            camera = null
        }
    }

    /**
     * Relies on initFunction2View having built the window with this tag; the same holds for the
     * three show functions below and their windows.
     */
    private fun showFunction2Small(show: Boolean) {

        FloatWindow.get("functionView2_small").show();
        view2_small.rootView.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showFunction2(show: Boolean) {
        FloatWindow.get("functionView2").show();
        view2.rootView.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showFunction1Small(show: Boolean) {

        FloatWindow.get("functionView1_small").show();
        view1_small.rootView.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showFunction1(show: Boolean) {
        FloatWindow.get("functionView1_recording").show();
        view1.rootView.visibility = if (show) View.VISIBLE else View.GONE
    }

    private lateinit var view4: View

    /**
     * 初始化全屏动画悬浮窗
     */
    private fun initFunction4ViewAnim() {
        val defaultDisplay = activity?.windowManager?.defaultDisplay
        val widthScreen = defaultDisplay?.width ?: 9999
        val heightScreen = defaultDisplay?.height ?: 9999
        view4 = LayoutInflater.from(context).inflate(R.layout.layout_function_view4_anim, null)
        view4.rootView.visibility = View.GONE;
        FloatWindow.with(BaseApplication.mContext)
                .setView(view4)
                .setWidth(widthScreen)
                .setHeight(heightScreen)
                .setX(0, 0f)
                .setY(1, 0f)
                .setDesktopShow(true)
                .setTag("functionView4")
                .build()


    }

    /**
     * Computes the camera preview's base size as 400 pixels wide with the display's aspect ratio,
     * for example 1080×1920 gives 400×711, and builds the window hidden. The size is the starting
     * point for drag-resizing in changeCameraSize.
     */
    private fun initFunction3View() {
        val defaultDisplay = activity?.windowManager?.defaultDisplay
        val widthScreen = defaultDisplay?.width ?: 400
        val heightScreen = defaultDisplay?.height ?: 600
        Logger.d("initFunction3View","initFunction3View  widthScreen:${widthScreen}   heightScreen:${heightScreen}")

        val w = 400
        var height = (w * 1.0 / widthScreen * heightScreen).toInt()
        Logger.d("initFunction3View","initFunction3View  width:${w}   height:${height}")
        createView3(w, height, false);
    }

    /**
     * Inflates a new camera view, builds its window at the saved position and opens the camera of
     * the last used type. The window itself is always 450×750; w and height only set the base size
     * for drag-resizing.
     */
    fun createView3(w: Int, height: Int, show: Boolean) {

        view3 = LayoutInflater.from(context).inflate(R.layout.layout_function_view3, null)
        FloatWindow.with(BaseApplication.mContext)
                .setView(view3)
                .setWidth(450)
                .setHeight(750)
                .setX(floatCameraX)
                .setY(floatCameraY)
                .setDesktopShow(true)
                .setTag("functionView3")
                .build()
        // When show is false the camera is not opened yet; showFunction3(false) runs with the
        // previous camera field, and a camera opened below stays with the hidden window.
        showFunction3(show)
        // Cancelling hides the window, which releases the camera, and clears the toggle.
        view3.ivCancel.click {
            showFunction3(false)
            view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.isSelected = false
            view?.findViewById<ImageView>(R.id.functionLayout3_img)?.setImageDrawable(
                ContextCompat.getDrawable(
                    activity!!,
                    R.drawable.camera_no
                )
            )
        }

        // Resize handling is wired before the camera is opened, so it works even if opening fails.
        changeCameraSize(w, height)
        cameranum = Camera.getNumberOfCameras()
        // The switch button appears only when the device reports more than one camera.
        if (cameranum > 1) {
            view3.ivSwitch.visibility = View.VISIBLE
        } else {
            view3.ivSwitch.visibility = View.GONE
        }
        // openCamera returns null when no camera faces the requested way, and
        // setCameraDisplayOrientation then returns at once; an exception from opening the camera
        // is only printed and leaves the window without a preview.
        try {
            camera = openCamera(currentCameraType)
            setCameraDisplayOrientation(activity, openedCameraIndex, camera)
            view3.cameraView.init(camera)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        view3.ivSwitch.click {
            changeCamera()
        }
    }

    private fun setFunctionLayout3Selected(selected: Boolean) {
        view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.isSelected = selected
        if (view?.findViewById<LinearLayout>(R.id.functionLayout3)!!.isSelected) {

            Glide.with(activity!!)
                .load(R.drawable.camera_no)
                .into(view?.findViewById<ImageView>(R.id.functionLayout3_img)!!)
            view?.findViewById<TextView>(R.id.functionLayout3_text)!!.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.white
                )
            )
        } else {
            Glide.with(activity!!)
                .load(R.drawable.camera)
                .into(view?.findViewById<ImageView>(R.id.functionLayout3_img)!!)
            view?.findViewById<TextView>(R.id.functionLayout3_text)!!.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.bt_color
                )
            )
        }
    }


    /**
     * Swaps between front and back: the current camera is stopped and released first, because an
     * open camera has to be released before another can be opened. Assumes camera is not null when
     * the switch button is tapped.
     */
    private fun changeCamera() {
        camera!!.stopPreview()
        camera!!.release()
        if (currentCameraType == FRONT) {
            this.camera = openCamera(BACK)
        } else if (currentCameraType == BACK) {
            this.camera = openCamera(FRONT)
        }
        // The new camera gets the rotation for its own facing and is attached to the same preview
        // holder.
        setCameraDisplayOrientation(activity, openedCameraIndex, camera)
        camera!!.setPreviewDisplay(view3.cameraView.holder)
        camera!!.startPreview()
    }

    /**
     * The open camera, shared by createView3, changeCamera, showFunction3, the camera toggle and
     * onDestroy; whoever replaces it releases the old one first.
     */
    private var camera: Camera? = null

    // The hardware index of the camera that openCamera chose last
    private var openedCameraIndex = 0

    private var myCamera: Camera? = null

    /**
     * Opens the front or back camera, or returns null if no such camera exists.
     */
    private fun openCamera(cameraId: Int): Camera? {
        val numberOfCameras = Camera.getNumberOfCameras()
        var cameraInfo: Camera.CameraInfo? = null
        var front = -1
        var back = -1
        if (numberOfCameras > 0) {
            cameraInfo = Camera.CameraInfo()
            for (i in 0 until numberOfCameras) {
                Camera.getCameraInfo(i, cameraInfo)
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    front = i
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    back = i
                }
            }
        }
        // The requested type is stored even if no such camera exists; openedCameraIndex is then -1
        // and null is returned.
        currentCameraType = cameraId
        openedCameraIndex = if (cameraId == FRONT) front else back
        if (cameraId == FRONT && front != -1) {
            return Camera.open(front)
        } else if (cameraId == BACK && back != -1) {
            return Camera.open(back)
        }
        return null
    }


    /**
     * The fragment's own markers for the requested facing, not hardware camera ids;
     * openedCameraIndex holds the hardware id.
     */
    private val FRONT = 1 //front camera
    private val BACK = 2 //back camera
    /**
     * Starts with the front camera; every rebuild in createView3 reopens whichever type was used
     * last.
     */
    private var currentCameraType = FRONT //the camera will be opened, global variable

    /**
     * Rotates the camera preview to match the current display rotation.
     */
    fun setCameraDisplayOrientation(
        activity: Activity?,
        cameraId: Int,
        camera: Camera?
    ) {
        if (activity == null || camera == null) {
            return
        }
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val rotation = activity.windowManager.defaultDisplay
            .rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
            else -> {
            }
        }
        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras add the display angle and then invert it: a sensor at 270 on an
            // unrotated display gives 270, and (360 − 270) % 360 = 90.
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360 // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360
        }
        camera.setDisplayOrientation(result)
    }

    private lateinit var view3: View

    /**
     * Camera count read in createView3 to decide whether the switch button shows.
     */
    private var cameranum = 1

    /**
     * Lets the user drag the ivSize handle to resize the camera view. The offsets are captured by
     * the listener and survive between gestures, so sizes add up: from a 400 base a 50 pixel drag
     * right gives 450, and a later 20 pixel drag gives 470.
     */
    private fun changeCameraSize(width: Int, height: Int) {


        var mTouchStartX: Float = 0f
        var mTouchStartY: Float = 0f
        var mOffsetX: Float = 0f
        var mOffsetY: Float = 0f
        view3.ivSize.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                val x = event.rawX
                val y = event.rawY
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        mTouchStartX = x
                        mTouchStartY = y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The constructor's values are overwritten right away; only the computed
                        // width and height are used.
                        val params = FrameLayout.LayoutParams(view3.width, view3.height)
                        params.width = width + (mOffsetX + x - mTouchStartX).toInt()
                        params.height = height + (mOffsetY + y - mTouchStartY).toInt()
                        view3.layoutParams = params
                    }
                    // The finished gesture's movement is added to the offsets only on release, so
                    // MOVE events within a gesture always measure from where it started.
                    MotionEvent.ACTION_UP -> {
                        val params = FrameLayout.LayoutParams(view3.width, view3.height)
                        params.width = width + (mOffsetX + x - mTouchStartX).toInt()
                        params.height = height + (mOffsetY + y - mTouchStartY).toInt()
                        view3.layoutParams = params
                        mOffsetX += x - mTouchStartX
                        mOffsetY += y - mTouchStartY
                    }
                }
                // Returning true consumes the DOWN event, which is what makes the MOVE and UP
                // events of the same gesture reach this listener.
                return true
            }
        })
    }

    private lateinit var view2: View

    private lateinit var view2_small: View

    /**
     * Nine columns for the nine swatches, so the colors sit in a single row.
     */
    private val gridLayoutManager = GridLayoutManager(BaseApplication.mContext, 9)

    private val colorList = ArrayList<Int>()

    private val colorAdapter = ColorAdapter()

    /**
     * Builds the full-screen drawing window with a doodle view and its tool bar, then the small
     * paint bubble that opens it. The two swap with each other: cancel hides the drawing window
     * and shows the bubble, and tapping the bubble does the reverse.
     */
    private fun initFunction2View() {
        val defaultDisplay = activity?.windowManager?.defaultDisplay
        val widthScreen = defaultDisplay?.width ?: 9999
        val heightScreen = defaultDisplay?.height ?: 9999

        view2 = LayoutInflater.from(context).inflate(R.layout.layout_function_view2, null)

        FloatWindow.with(BaseApplication.mContext)
            .setView(view2)
            .setWidth(widthScreen)
            .setHeight(heightScreen)
            .setX(0, 0f)
            .setY(1, 0f)
            .setDesktopShow(true)
            .setTag("functionView2")
            .build()
        // Paint is the starting tool.
        view2.v2_paint.isSelected = true


        // The doodle view fills the middle container; the tool handlers below change its color and
        // erase mode.
        var view = MiddleDoodleView(context)
        view2.middleContainer.addView(
            view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        view2.rvColor.layoutManager = gridLayoutManager;
        view2.rvColor.adapter = colorAdapter

        // The tapped position picks the stroke color; positions outside 0 to 8 leave it unchanged.
        colorAdapter.setOnItemClickListener { adapter, _, position ->

            when (position) {
                0 -> { //000000
                    view.colorParse = "#000000"
                }
                1 -> { //FBFBFB
                    view.colorParse = "#FBFBFB"
                }
                2 -> { //FF6D00
                    view.colorParse = "#FF6D00"
                }
                3 -> { //FF0000
                    view.colorParse = "#FF0000"
                }
                4 -> { //FFFF00
                    view.colorParse = "#FFFF00"
                }
                5 -> { //99FF00
                    view.colorParse = "#99FF00"
                }
                6 -> { //00A2FF
                    view.colorParse = "#00A2FF"
                }
                7 -> { //6500FF
                    view.colorParse = "#6500FF"
                }
                8 -> { //FF0090
                    view.colorParse = "#FF0090"
                }
            }

        }


        // The window exists and is shown, but its content stays hidden until the paint bubble
        // opens it.
        FloatWindow.get("functionView2").show();
        view2.rootView.visibility = View.GONE;
        // The color grid starts invisible but keeps its space; the paint and eraser tools later
        // set it to GONE, and the color tool makes it visible.
        view2.rvColor.visibility = View.INVISIBLE
        // Takes a screenshot of what is on screen, drawing included.
        view2.v2_camera.click {
            screenShots()

        }
        // The three tools are mutually exclusive: each marks itself selected, clears the other two
        // and sets the doodle view's erase mode; only the color tool shows the grid.
        view2.v2_paint.click {
            view2.v2_paint.isSelected = true
            view2.v2_clear.isSelected = false
            view2.v2_color.isSelected = false
            view2.rvColor.visibility = View.GONE

            view.setDeletable(false)
        }
        view2.v2_clear.click {
            view2.v2_paint.isSelected = false
            view2.v2_clear.isSelected = true
            view2.v2_color.isSelected = false
            view2.rvColor.visibility = View.GONE

            view.setDeletable(true)
        }
        view2.v2_color.click {
            toast("颜色")
            view2.v2_paint.isSelected = false
            view2.v2_clear.isSelected = false
            view2.v2_color.isSelected = true
            view2.rvColor.visibility = View.VISIBLE

            view.setDeletable(false)
        }
        view2.v2_cancel.click {
            showFunction2(false)
            showFunction2Small(true)
        }


        // The bubble window takes its size from the fixed layout size of paintSmallLayout, so that
        // layout must declare a concrete width and height.
        view2_small = LayoutInflater.from(context).inflate(R.layout.layout_function_view2_small, null)
        view2_small.rootView.visibility = View.GONE
        FloatWindow.with(BaseApplication.mContext)
            .setWidth(view2_small.findViewById<RelativeLayout>(R.id.paintSmallLayout).layoutParams.width)
            .setHeight(view2_small.findViewById<RelativeLayout>(R.id.paintSmallLayout).layoutParams.height)
            .setView(view2_small)
            .setX(0, 0f)
            .setY(1, 0.5f)
            .setDesktopShow(true)
            .setTag("functionView2_small")
            .build()

        view2_small.paintSmall.click {
            showFunction2Small(false)
            showFunction2(true)
        }


    }

    private lateinit var view1_small: View

    private lateinit var view1: View


    /**
     * Builds the two recording windows: a larger one with stop, screenshot and cancel controls,
     * and a small bubble with start, stop, screenshot and a tool panel. Cancel on the large one
     * swaps back to the bubble.
     */
    private fun initFunction1View() {
        Log.d("test", "初始化方法被调用initFunction1View ")
        view1 = LayoutInflater.from(context).inflate(R.layout.layout_function_view1_recording, null)


        view1.rootView.visibility = View.GONE;
        // executeCapturing toggles: while a recording runs it stops it.
        view1.endRecord.click {
            executeCapturing()
        }

        view1.stopRecord.click {
        }

        view1.screenShots.click {
            screenShots()
        }


        view1.ivCancelVideo.click {
            showFunction1Small(true)
            showFunction1(false)

        }


        // Window size comes from the fixed layout size of rootLayout_r, as with the other small
        // windows.
        FloatWindow.with(BaseApplication.mContext)
                .setWidth(view1.findViewById<LinearLayout>(R.id.rootLayout_r).layoutParams.width)
                .setHeight(view1.findViewById<LinearLayout>(R.id.rootLayout_r).layoutParams.height)
                .setX(0, 0.3f)
                .setY(1, 0.8f)
                .setDesktopShow(true)
                .setView(view1)
                .setTag("functionView1_recording")
                .setViewStateListener(object : ViewStateListener {
                    override fun onPositionUpdate(x: Int, y: Int) {
                    }

                    override fun onShow() {
                    }

                    override fun onHide() {
                    }

                    override fun onDismiss() {
                    }

                    override fun onMoveAnimStart() {
                    }

                    override fun onMoveAnimEnd() {
                    }

                    override fun onBackToDesktop() {
                    }
                })
                .build()


        view1_small = LayoutInflater.from(context).inflate(R.layout.layout_function_view1_small, null)
        view1_small.rootView.visibility = View.GONE;
        FloatWindow.with(BaseApplication.mContext)
            .setWidth(view1_small.findViewById<RelativeLayout>(R.id.videoSmallLayout).layoutParams.width)
            .setHeight(view1_small.findViewById<RelativeLayout>(R.id.videoSmallLayout).layoutParams.height)
            .setView(view1_small)
            .setX(0, 0.8f)
            .setY(1, 0.5f)
            .setDesktopShow(true)
            .setTag("functionView1_small")
            .build()

        //开始录屏
        view1_small.startRecord_small.click {
            executeCapturing()
        }

        //结束录屏
        view1_small.endRecord_small.click {
            executeCapturing()
        }

        //屏幕截图
        view1_small.screenShots_small.click {
            screenShots()
        }

        // Open or closed state of the tool panel, local to this build of view1_small; each tap on
        // clickView flips it.
        var isTool = false
        view1_small.clickView.setOnClickListener {
            Log.d(TAG, "initFunction1View: +++++++++++$isTool")
            if (isTool) {
                view1_small.video_tool.visibility = View.GONE
                isTool = false
            } else {
                view1_small.video_tool.visibility = View.VISIBLE
                isTool = true

            }


        }

    }

    /**
     * Kept across recordings and resized when the size changes; released and cleared when the
     * projection stops and in onDestroy.
     */
    private var mVirtualDisplay: VirtualDisplay? = null

    private var mVibrator: Vibrator? = null

    private var time: TimeCount? = null

    /**
     * Request codes that tell the two projection results apart in onActivityResult.
     */
    private val REQUEST_MEDIA_PROJECTION = 1
    private val REQUEST_PERMISSIONS = 2

    /**
     * Sent by the shake handler and matched by mStopActionReceiver.
     */
    private val ACTION_STOP = "com.mirinex.abalone.action.STOP"
    private val EVENT_SCREENSHOT = 22

    /**
     * Single entry point for start and stop. Recording → stop; missing permissions → request them,
     * and a grant calls back here; no projection yet → ask for one, and onActivityResult carries
     * on; otherwise start now or after the countdown, depending on SaveUtil.delayTime.
     */
    private fun executeCapturing() {
        Log.d(TAG, "executeCapturing: +++++++++++++++${mRecorder}")

        if (mRecorder != null) {
            stopRecordingAndOpenFile(BaseApplication.mContext)
        } else if (!hasPermissions()) {
            requestPermissions()
        } else {
            if (mMediaProjection == null) { // It's not in capturing.
                requestMediaProjection()
            } else {
                Logger.d("test", "开始录屏  " + SaveUtil.delayTime)
                if (0 == SaveUtil.delayTime) {
                    startCapturing(mMediaProjection)
                } else {
                    // With a delay the countdown animation runs on the full-screen window; its
                    // finish listener from initAnim hides the window and calls startCapturing.
                    CountDownAnimUtil.clickAnimal()

                    showFunction4(true)


                }
            }
        }
        // Redraws from mRecorder, so after a start request that still waits for a projection or a
        // countdown the buttons keep showing the idle state.
        updateViewStatus()
    }

    /**
     * Held in a field so the finally block of the screenshot can close it whether or not the copy
     * succeeded.
     */
    private var image: Image? = null

    /**
     * Creates the output file and the recorder and starts it. Returns without doing anything when
     * there is no projection, when no video config can be made or when the output folder cannot be
     * created.
     */
    private fun startCapturing(mediaProjection: MediaProjection?) {
        if (mediaProjection == null) {
            return
        }
        toast("开始录制")

        val videoConfig = createVideoConfig()
        val audioConfig = createAudioConfig()
        if (videoConfig == null) {
            toast(getString(R.string.create_screenRecorder_failure))
            return  // Unable to create video config with video
        }
        val dir = getSavingDir()
        if (!dir.exists() && !dir.mkdirs()) {

            cancelRecorder()
            return
        }
        @SuppressLint("SimpleDateFormat")
        val format = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
        val file = File(
            dir, "Screenshots-" + format.format(Date())
                    + "-" + videoConfig.width + "x" + videoConfig.height + ".mp4"
        )
        Log.d("@@", "Create recorder with :$videoConfig \n $audioConfig\n $file")
        // mRecorder is set before the second permission check, so cancelRecorder, which does
        // nothing while mRecorder is null, can stop it if permissions were lost.
        mRecorder = newRecorder(mediaProjection, videoConfig, audioConfig, file)
        Log.d(TAG, "startCapturing: ++++++++++++${hasPermissions()}")

        if (hasPermissions()) {
            startRecorder()
        } else {
            cancelRecorder()
        }
        updateViewStatus()
    }


    /**
     * Wires the recorder to the shared virtual display and its callbacks. A failed recording
     * deletes its file; a finished one is announced to the media scanner so galleries pick it up.
     */
    private fun newRecorder(
        mediaProjection: MediaProjection,
        video: VideoEncodeConfig,
        audio: AudioEncodeConfig?,
        output: File
    ): ScreenRecorder {
        val virtualDisplay = getOrCreateVirtualDisplay(mediaProjection, video)
        val r = ScreenRecorder(video, audio, virtualDisplay, output.absolutePath)
        r.setCallback(object : ScreenRecorder.Callback {
            var startTime: Long = 0

            override fun onStop(error: Throwable?) {

                // stopRecorder is posted to the UI thread; the rest of this callback runs on
                // whatever thread ScreenRecorder calls it from.
                activity?.runOnUiThread { stopRecorder() }
                if (error != null) {
                    toast("Recorder error ! See logcat for more details")
                    error.printStackTrace()
                    output.delete()
                } else {
                    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setData(Uri.fromFile(output))
                    context?.sendBroadcast(intent)

                }


            }

            override fun onStart() {
                mNotifications?.recording(0)

            }

            // The first presentation time becomes the start, and notifications get milliseconds
            // since then: a start at 5,000,000 µs and a frame at 7,500,000 µs give 2500 ms.
            override fun onRecording(presentationTimeUs: Long) {
                if (startTime <= 0) {
                    startTime = presentationTimeUs
                }
                val time = (presentationTimeUs - startTime) / 1000
                mNotifications?.recording(time)

            }
        })
        return r
    }

    /**
     * Reuses one virtual display for every recording and creates it on first use. It is created
     * without a surface and with density 1, and the recorder uses it through the reference passed
     * to its constructor.
     */
    private fun getOrCreateVirtualDisplay(
        mediaProjection: MediaProjection, config: VideoEncodeConfig
    ): VirtualDisplay? {
        if (mVirtualDisplay == null) {
            mVirtualDisplay = mediaProjection.createVirtualDisplay(
                "ScreenRecorder-display0",
                config.width, config.height, 1 /*dpi*/,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                null /*surface*/, null, null
            )
        } else {
            // resize if size not matched
            val size = Point()
            mVirtualDisplay?.display?.getSize(size)
            // An existing 1280×720 display asked for 720×1280 after an orientation change is
            // resized; an equal size is left alone.
            if (size.x != config.width || size.y != config.height) {
                mVirtualDisplay?.resize(config.width, config.height, 1)
            }
        }
        return mVirtualDisplay
    }

    /**
     * Recordings go to a Screenshots folder inside the shared Movies directory.
     */
    private fun getSavingDir(): File {
        return File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            "Screenshots"
        )
    }

    /**
     * Opens the system screen capture prompt; the answer is handled in onActivityResult under
     * REQUEST_MEDIA_PROJECTION.
     */
    private fun requestMediaProjection() {
        Log.d("test", "调用方法 requestMediaProjection")
        val captureIntent = mMediaProjectionManager!!.createScreenCaptureIntent()
        activity?.startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION)
    }

    /**
     * 屏幕截图
     */
    private fun screenShots() {
        Log.d("test", "调用方法 screenShots")
        if (hasPermissions()) {
            val captureIntent = mMediaProjectionManager!!.createScreenCaptureIntent()
            activity?.startActivityForResult(captureIntent, EVENT_SCREENSHOT)
        } else {
            requestPermissions()
        }
    }

    /**
     * mRecorder is set in startCapturing and cleared in stopRecorder; every start and stop branch
     * tests it.
     */
    private var mMediaProjectionManager: MediaProjectionManager? = null
    private var mRecorder: ScreenRecorder? = null
    private var mMediaProjection: MediaProjection? = null
    private var mNotifications: Notifications? = null

    /**
     * 录音配置
     */
    private fun createAudioConfig(): AudioEncodeConfig? {
        val audio = SaveUtil.audio
        Log.d("test", "配置 audio$audio")
        if (!audio) return null
        val codec = getSelectedAudioCodec() ?: return null
        val bitrate = getSelectedAudioBitrate()
        val samplingRate = getSelectedAudioSampleRate()
        val channelCount = getSelectedAudioChannelCount()
        val profile = getSelectedAudioProfile()
        return AudioEncodeConfig(
            codec,
            MediaFormat.MIMETYPE_AUDIO_AAC,
            bitrate,
            samplingRate,
            channelCount,
            profile
        )
    }

    /**
     * Builds the video config from fixed bitrate, I-frame interval and codec plus the chosen frame
     * rate, quality and orientation.
     */
    private fun createVideoConfig(): VideoEncodeConfig? {
        val codec = getSelectedVideoCodec()
        Log.d("test", "设置 codec:$codec")
        if (codec == null) {
            return null
        }
        val iframe = getSelectedIFrameInterval()
        Log.d("test", "设置 iframe:$iframe")

        val bitrate = getSelectedVideoBitrate()
        Log.d("test", "设置 bitrate:$bitrate")
        val framerate = getSelectedFramerate()
        Log.d("test", "设置 framerate:$framerate")
        val isLandscape = isLandscape()
        Log.d("test", "设置 isLandscape:$isLandscape")
        val wh = getSelectedWithHeight()
        // The quality table stores landscape pairs, and portrait swaps them: quality 3 gives
        // 1920×1080 in landscape and 1080×1920 in portrait.
        val width = wh[if (isLandscape) 0 else 1]
        val height = wh[if (isLandscape) 1 else 0]
        Log.d("test", "设置 width:$width")
        Log.d("test", "设置 height:$height")
        val profileLevel = getSelectedProfileLevel()
        return VideoEncodeConfig(
            width, height, bitrate, framerate, iframe, codec,
            MediaFormat.MIMETYPE_VIDEO_AVC, profileLevel
        )
    }

    /**
     * Fixed values: 80,000 bit/s audio, 44,100 Hz sampling, 800,000 bit/s video, one audio
     * channel, AAC Main profile and an I-frame every interval of 1.
     */
    private fun getSelectedAudioBitrate(): Int {
        return 80000
    }

    private fun getSelectedAudioSampleRate(): Int {
        return 44100
    }

    private fun getSelectedVideoBitrate(): Int {
        return 800000
    }

    /**
     * Frame rate comes from the stored setting with no range check here.
     */
    private fun getSelectedFramerate(): Int {
        return SaveUtil.frames
    }

    private fun isLandscape(): Boolean {
        // Only orientation 1 counts as landscape; 2 and every other value record in portrait.
        return SaveUtil.orientation == 1
    }

    private fun getSelectedVideoCodec(): String? {
        return "OMX.google.h264.encoder"
    }

    private fun getSelectedAudioCodec(): String? {
        return "OMX.google.aac.encoder"
    }

    private fun getSelectedAudioChannelCount(): Int {
        return 1
    }

    private fun getSelectedAudioProfile(): Int {
        return MediaCodecInfo.CodecProfileLevel.AACObjectMain
    }

    private fun getSelectedIFrameInterval(): Int {
        return 1
    }

    private fun getSelectedProfileLevel(): MediaCodecInfo.CodecProfileLevel? {
        return null
    }

    /**
     * Width and height for the stored quality in landscape order; any value other than 1, 2 or 3
     * falls back to 1280×720.
     */
    private fun getSelectedWithHeight(): IntArray {
        return when (SaveUtil.video) {
            1 -> {
                intArrayOf(480, 360)
            }
            2 -> {
                intArrayOf(1280, 720)
            }
            3 -> {
                intArrayOf(1920, 1080)
            }
            else -> {
                intArrayOf(1280, 720)
            }
        }


    }

    /**
     * 取消录制
     */
    private fun cancelRecorder() {
        if (mRecorder == null) return
        toast(getString(R.string.permission_denied_screen_recorder_cancel))
        stopRecorder()
    }

    /**
     * Tears down a recording: clears the notification, quits the recorder and unregisters both
     * receivers. Unregistering throws when a receiver is not registered, which the empty catch
     * absorbs, so this is safe to call when no recording runs, as onDestroy does.
     */
    private fun stopRecorder() {
        mNotifications!!.clear()
        if (mRecorder != null) {
            mRecorder!!.quit()
        }
        mRecorder = null
        try {
            BaseApplication.mContext.unregisterReceiver(mStopActionReceiver)
            BaseApplication.mContext.unregisterReceiver(mLockScreenReceiver)
        } catch (ignored: Exception) {
        }
    }

    /**
     * 开始录制
     */
    private fun startRecorder() {
        Log.d(TAG, "startRecorder: ++++++++++++${mRecorder}")

        if (mRecorder == null) return
        mRecorder!!.start()

        BaseApplication.mContext.registerReceiver(mStopActionReceiver, IntentFilter(ACTION_STOP))
        BaseApplication.mContext.registerReceiver(mLockScreenReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    /**
     * 结束录制
     */
    private fun stopRecordingAndOpenFile(context: Context) {
        Log.d(TAG, "stopRecordingAndOpenFile: ++++++++++++++++++++停止录制")

        if (mRecorder == null) return
        toast("停止录制")
        val file = File(mRecorder!!.savedPath)
        stopRecorder()
        // Stops from the notification, a shake or screen-off reset the buttons and timers too.
        updateViewStatus()

        // The VM policy is replaced by an empty one only for the upload call and restored in
        // finally, so checks the old policy carried do not apply to that call.
        val oldPolicy = StrictMode.getVmPolicy()
        try {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

            UploadService.upload(context, file)


        } finally {
            StrictMode.setVmPolicy(oldPolicy)
        }

    }

    /**
     * 接受广播，停止录屏
     */
    private val mStopActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("test", "接受广播，停止录制")
            if (ACTION_STOP == intent.action) {
                stopRecordingAndOpenFile(context)
            }
        }
    }

    /**
     * Screen-off stops the recording unless SaveUtil.lockContinue asks for it to go on.
     */
    private val mLockScreenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("test", "接受广播，锁屏1")
            if (Intent.ACTION_SCREEN_OFF == intent.action) {
                Log.d("test", "接受广播，锁屏2")
                if (!SaveUtil.lockContinue) {
                    stopRecordingAndOpenFile(context)
                }

            }


        }
    }

    /**
     * 结果展示
     */
    private fun viewResult(file: File) {
        val json = JSONObject()
        Logger.d("test", "上传视频 json:$json")
        OkHttpUtils.getInstance()
            .uploadFile(ApiConfig.requestUploadVideo, null, file, object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "上传视频 data:$data")
                    val response = Gson().fromJson<UploadVideoResponse>(
                        data.toString(),
                        UploadVideoResponse::class.java
                    )
                    toast(response.result)
                }

                override fun onError(meg: String) {
                    Logger.d("test", "上传视频 meg:$meg")
                }
            })
    }

    /**
     * Redraws the big buttons and the small bubble from mRecorder: while recording, stop and a
     * timer restarted from zero; idle, start and the video icon. Needs initFloat to have built
     * view1_small first, because lateinit throws otherwise.
     */
    private fun updateViewStatus() {

        Log.d(TAG, "updateViewStatus: ++++++++++++${mRecorder}")
        if (mRecorder != null) {
            initScreen(true)
            view1_small.startRecord_small.visibility = View.GONE
            view1_small.videoSmall.visibility = View.GONE
            view1_small.lv_time.visibility = View.VISIBLE

            view1_small.endRecord_small.visibility = View.VISIBLE
            view1_small.small_chronometer.base = SystemClock.elapsedRealtime()
            view1_small.small_chronometer.format = "%s"
            view1_small.small_chronometer.start()

        } else {
            initScreen(false)
            view1_small.startRecord_small.visibility = View.VISIBLE
            view1_small.endRecord_small.visibility = View.GONE
            view1_small.videoSmall.visibility = View.VISIBLE
            view1_small.lv_time.visibility = View.GONE
            view1_small.small_chronometer.stop()

        }
    }


    /**
     * Combines permission results with bitwise or: granted is 0 and denied is -1, so 0 | -1 = -1
     * and the result stays 0 only if every checked permission is granted. Audio is checked only
     * when recording with sound.
     */
    private fun hasPermissions(): Boolean {
        val pm = BaseApplication.mContext.packageManager
        val packageName = BaseApplication.mContext.packageName
        val granted = PackageManager.PERMISSION_GRANTED
        var result = 0
        if (SaveUtil.audio) result = result or pm.checkPermission(
            Manifest.permission.RECORD_AUDIO,
            packageName
        )
        result = result or pm.checkPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            packageName
        )
        return result == granted
    }

    /**
     * Asks for all four permissions; when they are granted, executeCapturing runs again and picks
     * up where it left off, and a denial just stops there.
     */
    private fun requestPermissions() {
        AndPermission.with(activity)
            .runtime()
            .permission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
            )
            .onGranted {
                // Storage permission are allowed.
                executeCapturing()

            }
            .onDenied {
                // Storage permission are not allowed.
            }
            .start()

    }

    /**
     * Handles the answer to both capture prompts. A refused prompt yields a null projection and
     * nothing happens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 获取屏幕分享权限
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            val projection = mMediaProjectionManager!!.getMediaProjection(resultCode, data)
            if (projection == null) {
                Log.e("@@", "media projection is null")
                return
            }
            mMediaProjection = projection
            // The stop callback is registered before anything records, so a projection stopped
            // from outside also stops the recorder and clears the shared state.
            mMediaProjection!!.registerCallback(mProjectionCallback, Handler())
            // Same branch as in executeCapturing: start at once, or run the countdown and let its
            // finish start the recording.
            if ((0 == SaveUtil.delayTime)) {
                startCapturing(mMediaProjection)
            } else {
                CountDownAnimUtil.clickAnimal()
                showFunction4(true)
            }
        }

        //截屏权限申请
        if (requestCode == EVENT_SCREENSHOT) {
            val projection = mMediaProjectionManager!!.getMediaProjection(resultCode, data)
            if (projection == null) {
                Log.e("@@", "media projection is null")
                return
            }
            // The screenshot has a projection of its own, which screenShotsResult stops when it
            // finishes; a recording's projection in mMediaProjection goes on.
            projection.registerCallback(object : MediaProjection.Callback() {}, Handler())
            screenShotsResult(projection)

        }
    }

    /**
     * Mirrors the screen into an ImageReader, waits 100 ms for a frame, saves it as a bitmap and
     * then tears everything down, the projection included.
     */
    private fun screenShotsResult(mediaProjection: MediaProjection) {


        Log.e("capturelog", "captureScreen...")
        //获取当前窗口的宽高
        val displayMetrics = DisplayMetrics()
        (BaseApplication.mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay
            .getMetrics(displayMetrics)
        // The reader and the mirror display both take the real display size, so one image is
        // exactly one screen.
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        Log.e("capturelog", "displayMetrics width=$screenWidth, height=$screenHeight")

        //ImageReader:pixelFormat选择PixelFormat.RGBA_8888
        val reader =
            ImageReader.newInstance(
                screenWidth,
                screenHeight,
                PixelFormat.RGBA_8888,
                2
            )
        //virtualDisplay
        val virtualDisplay = mediaProjection.createVirtualDisplay(
            "screen-mirror",
            screenWidth,
            screenHeight,
            displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface,
            null, null
        )

        //延时截屏
        Handler().postDelayed({
            try {
                image = reader.acquireLatestImage()
                // If no frame has arrived after 100 ms, nothing is saved and no toast is shown;
                // the finally block still releases everything.
                image?.let {
                    //bitmap
                    val planes = it.planes
                    val buffer = planes[0].buffer

                    val pixelStride = planes[0].pixelStride

                    val rowStride = planes[0].rowStride
                    val rowPadding = rowStride - pixelStride * it.width

                    // The bitmap is widened by rowPadding / pixelStride pixels so each bitmap row
                    // spans exactly one buffer row. With the numbers above that is 1080 + 8 = 1088
                    // pixels, and copyPixelsFromBuffer then reads the rows without drifting. The
                    // padding columns are cut off in bitmap2.
                    val bitmap =
                        Bitmap.createBitmap(
                            it.width + rowPadding / pixelStride,
                            it.height,
                            Bitmap.Config.ARGB_8888
                        )
                    bitmap.copyPixelsFromBuffer(buffer)



                    // The copy has the image's own width, without the padding. Only bitmap2 is recycled.
                    val bitmap2 = Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        it.width,
                        it.height
                    )

                    Log.e("capturelog", "屏幕截图成功!")
                    //通知用户, 截图已经完成
                    toast("屏幕截图成功!")

                    // Only the cropped copy is saved.
                    BitmapUtil.saveBitmap(bitmap2)
                    bitmap2.recycle()
                }
            } catch (e: Exception) {
                Log.e("capturelog", "截图出现异常：$e")
                toast("屏幕截图失败!")
            } finally {
                // Release in order: the image, the reader, the virtual display that drew into it,
                // and then the listener is cleared.
                image?.let { it.close() }
                reader.close()
                virtualDisplay.release()
                reader.setOnImageAvailableListener(null, null)
                // Only the screenshot's own projection stops; a recording's goes on.
                mediaProjection.stop()
            }
        }, 100)


    }

    /**
     * Runs when the recording projection stops, from the system or from onDestroy.
     */
    private val mProjectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            // The recorder is stopped only if one exists, and the buttons and timers then show it.
            mRecorder?.let {
                stopRecorder()
                updateViewStatus()
            }
            // A stopped projection records nothing more: the next start asks for a new one.
            mVirtualDisplay?.release()
            mVirtualDisplay = null
            mMediaProjection = null
        }
    }

    /**
     * Stops any recording, releases the shared display and projection, destroys every floating
     * window by tag and releases the camera, so nothing built by initFloat outlives the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopRecorder()
        if (mVirtualDisplay != null) {
            mVirtualDisplay!!.setSurface(null)
            mVirtualDisplay!!.release()
            mVirtualDisplay = null
        }
        if (mMediaProjection != null) {
            // The callback is unregistered before stop, so mProjectionCallback does not also run
            // stopRecorder and updateViewStatus during teardown.
            mMediaProjection!!.unregisterCallback(mProjectionCallback)
            mMediaProjection!!.stop()
            mMediaProjection = null
        }
        // The floating windows go with the fragment, then the camera that one of them showed.
        listOf("functionView1_recording", "functionView1_small", "functionView2", "functionView2_small",
            "functionView3", "functionView4").forEach { FloatWindow.destroy(it) }
        camera?.release()
    }

    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {//计时完毕时触发
            Log.d("test", "TimeCount onFinish")
            executeCapturing()
        }

        override fun onTick(millisUntilFinished: Long) {//计时过程显示
            Log.d("test", "倒计时：millisUntilFinished：${millisUntilFinished / 1000}")
            toast("${millisUntilFinished / 1000}")
        }
    }
}
