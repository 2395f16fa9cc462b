/*
 * Drives the profile tab of HomeActivity and the pages it opens under Robolectric, checking both
 * the screen and, through direct calls to the stub server, what the server stored. open() sets the
 * token and launches, row() and confirmDialog() act on the menu list and its dialogs, and waitFor
 * bridges the asynchronous server answers.
 */
package com.mirinex.abalone

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirinex.abalone.ui.activity.ClauseActivity
import com.mirinex.abalone.ui.activity.CustomerServiceActivity
import com.mirinex.abalone.ui.activity.HomeActivity
import com.mirinex.abalone.ui.activity.LoginActivity
import com.mirinex.abalone.ui.activity.PrivateActivity
import com.mirinex.abalone.ui.activity.SettingActivity
import com.mirinex.abalone.ui.activity.VideoListActivity
import com.mirinex.abalone.ui.activity.VipActivity
import com.mirinex.abalone.utils.SaveUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/** The profile page (third tab), its dialogs and pages, against the server stub. */
class ProfilePageTest : AppTestBase() {

    private lateinit var controller: ActivityController<HomeActivity>
    /**
     * A getter, so after open() replaces controller it refers to the newest activity.
     */
    private val activity get() = controller.get()

    /**
     * The token is stored before launch so the page reads it at start; with null no profile
     * request is made, so there is nothing to wait for.
     */
    private fun open(token: String? = serverLogin()): HomeActivity {
        SaveUtil.token = token
        controller = launch()
        activity.findViewById<View>(R.id.tab_mine).performClick()
        if (token != null) waitFor("profile") { text(R.id.tvID) != "用户ID：暂未登录" }
        return activity
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun row(position: Int) = activity.findViewById<RecyclerView>(R.id.rvMine).run {
        // Without a layout pass the list binds no rows and findViewHolderForAdapterPosition
        // returns null.
        layout(0, 0, 1000, 3000)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun confirmDialog(input: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        input?.let { editText(dialog.window!!.decorView)!!.setText(it) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Searches depth first and returns the first EditText found, so the dialog's first input is
     * the one filled.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    /**
     * Asks the server directly, to see what it stored regardless of what the app shows.
     */
    private fun detail(token: String) = post("api/user/detail", JSONObject().put("token", token))

    @Test
    fun profileShowsIdNameMembershipAndVersion() {
        open()
        assertEquals("用户ID：10001", text(R.id.tvID))
        assertEquals("用户名称：录屏达人", text(R.id.tvName))
        // The expected text is built with the same pattern in the default time zone, so it holds
        // wherever the test runs.
        assertEquals("会员有效期：" + SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(1893427200000L)), text(R.id.tvTime))
        assertEquals("版本1.0.0", text(R.id.edition))
        open(serverLogin("13900139000", "654321"))
        assertEquals("会员有效期：暂无开通会员", text(R.id.tvTime))

        // The profile's answer comes back after the page has gone.
        ShadowLog.clear()
        // While the server is held, the launched page's profile request cannot be answered, so the
        // page is destroyed first and the answer arrives after it.
        holdingServer { launch().pause().stop().destroy() }
        waitFor("the late profile") { ShadowLog.getLogsForTag("test").any { it.msg.startsWith("用户详情 data:") } }
    }

    @Test
    fun nameRowSignsInWithoutTokenAndRenamesWithOne() {
        open(null)
        activity.findViewById<View>(R.id.tvName_layout).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val token = serverLogin()
        open(token).findViewById<View>(R.id.tvName_layout).performClick()
        // Spaces around the name are trimmed before it is shown and stored.
        confirmDialog("  新名字 ")
        waitFor("rename") { text(R.id.tvName) == "用户名称：新名字" }
        assertEquals("新名字", detail(token).getJSONObject("data").getString("name"))

        activity.findViewById<View>(R.id.tvName_layout).performClick()
        confirmDialog("   ")
        // With nothing to wait for, a pause and an idle give any request time to land before the
        // name is checked as unchanged.
        Thread.sleep(300)
        idle()
        assertEquals("用户名称：新名字", text(R.id.tvName))
        assertEquals("新名字", detail(token).getJSONObject("data").getString("name"))
    }

    @Test
    fun signOutResetsTheProfileAndTheToken() {
        open()
        // Rows 0 to 4 open the pages listed in menuRowsOpenTheirPages; row 5 closes the account
        // and row 6 signs out.
        row(6)
        confirmDialog()
        // Sign-out needs no server answer: the token is already cleared once the dialog's click
        // has been idled.
        assertNull(SaveUtil.getToken())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(listOf("用户ID：暂未登录", "用户名称：暂未登录", "会员有效期：暂无开通会员"),
            listOf(text(R.id.tvID), text(R.id.tvName), text(R.id.tvTime)))
    }

    @Test
    fun closingTheAccountRemovesTheUser() {
        val token = serverLogin()
        open(token)
        row(5)
        confirmDialog()
        waitFor("account closed") { SaveUtil.getToken() == null }
        // These texts differ from the ones that sign-out leaves.
        assertEquals(listOf("邀请码：暂未登录", "用户名称：暂未登录", "升级VIP，享受更多专属特权"),
            listOf(text(R.id.tvID), text(R.id.tvName), text(R.id.tvTime)))
        assertEquals("请先登录", detail(token).getString("msg"))
        // The same phone with another password gets a new user whose name ends in the phone's last
        // four digits: 8000 here, 5678 for 13712345678 below.
        assertEquals("用户8000", detail(serverLogin("13800138000", "another")).getJSONObject("data").getString("name"))

        open(serverLogin("13900139000", "654321"))
        row(5)
        // The close request waits at the held server while the page is destroyed, and the token is
        // still cleared once the answer arrives.
        holdingServer {
            confirmDialog()
            controller.pause().stop().destroy()
        }
        waitFor("account closed after the page has gone") { SaveUtil.getToken() == null }
    }

    @Test
    fun menuRowsOpenTheirPages() {
        open()
        // The order matches list positions 0 to 4.
        val pages = listOf(VipActivity::class.java, SettingActivity::class.java, PrivateActivity::class.java,
            ClauseActivity::class.java, CustomerServiceActivity::class.java)
        pages.forEachIndexed { position, page ->
            row(position)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(page.name, intent.component!!.className)
            val shown = Robolectric.buildActivity(page, intent).setup().get()
            // Any visible text longer than one character counts as the page having rendered.
            assertTrue(page.name, texts(shown.window.decorView).any { it.length > 1 })
        }
    }

    @Test
    fun videoListsShowTheirVideos() {
        open()
        // Expected counts of the first user's seeded videos for each button; 4 equals 2 + 1 + 1.
        val expected = mapOf(R.id.tvPublish to 4, R.id.publishLayout to 2, R.id.auditLayout to 1, R.id.deleteLayout to 1)
        for ((button, count) in expected) {
            activity.findViewById<View>(button).performClick()
            val list = Robolectric.buildActivity(VideoListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            val rows = list.findViewById<RecyclerView>(R.id.video_list)
            waitFor("videos") { rows.adapter!!.itemCount == count }
            // Laying the list out binds its rows so that their texts can be read.
            rows.layout(0, 0, 1000, 2000)
            // Seeded names begin like the recorder's file names.
            assertTrue(texts(rows).any { it.startsWith("Screenshots-") })
        }
        SaveUtil.token = serverLogin("13900139000", "654321")
        // The second user has no videos in this list, so its empty view shows.
        val deleted = Intent().putExtra("type", "-1").putExtra("release", "1")
        val empty = Robolectric.buildActivity(VideoListActivity::class.java, deleted).setup().get()
        waitFor("empty list") { empty.findViewById<View>(R.id.video_empty).visibility == View.VISIBLE }
    }

    @Test
    fun signInRefusesEmptyFieldsAndWrongPasswordAndRegistersNewPhones() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun submit(phone: String, password: String) {
            login.findViewById<EditText>(R.id.login_phone).setText(phone)
            login.findViewById<EditText>(R.id.login_password).setText(password)
            login.findViewById<View>(R.id.login_button).performClick()
        }
        submit("", "123456")
        // An empty phone is refused on the page itself, so the toast is there without waiting.
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast())
        submit("13800138000", "wrong")
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "密码错误" }
        // A refused sign-in stores no token.
        assertNull(SaveUtil.getToken())
        // An unknown phone is registered and signed in, and the page finishes.
        submit("13712345678", "secret")
        waitFor("sign-in") { login.isFinishing }
        assertEquals("用户5678", detail(SaveUtil.getToken()!!).getJSONObject("data").getString("name"))
    }

    @Test
    fun settingsAreStoredAndShownAgain() {
        val page = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        for (id in listOf(R.id.setting_delay_3, R.id.setting_frames_15, R.id.setting_shake_stop, R.id.setting_lock_continue)) {
            page.findViewById<View>(id).performClick()
        }
        // Each click is stored in SaveUtil at once.
        assertEquals(listOf(3, 15, true, true), listOf(SaveUtil.delayTime, SaveUtil.frames, SaveUtil.shakeStop, SaveUtil.lockContinue))
        // A fresh instance reads the stored values back into its controls.
        val again = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals(R.id.setting_delay_3, again.findViewById<android.widget.RadioGroup>(R.id.setting_delay_group).checkedRadioButtonId)
        assertTrue(again.findViewById<android.widget.CompoundButton>(R.id.setting_shake_stop).isChecked)
    }
}
