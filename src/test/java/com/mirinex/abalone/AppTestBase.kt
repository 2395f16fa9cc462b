package com.mirinex.abalone

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mirinex.abalone.ui.activity.HomeActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.io.File

/** Starts the server stub on its seed for each test, and the app from its launcher activity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    lateinit var server: StubServer

    @Before
    fun startServer() {
        // The port is the app's setting; another run on this machine may hold it for a moment.
        for (i in 1..600) {
            try {
                // The seed path is relative to the test's working directory.
                server = StubServer.start(8686, File("stubs/server/seed.json"))
                return
            } catch (e: java.net.BindException) {
                Thread.sleep(100)
            }
        }
        // One last try, whose BindException now fails the test.
        server = StubServer.start(8686, File("stubs/server/seed.json"))
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** The activity that the manifest's MAIN/LAUNCHER intent resolves to, created and resumed. */
    fun launch(): ActivityController<HomeActivity> {
        val context = RuntimeEnvironment.getApplication()
        // Fails with a NullPointerException when the manifest has no launcher entry.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, while server calls come back. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Server answers are posted to the main looper, which runs them only when idled.
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The short sleep gives OkHttp's threads time to answer between passes.
            Thread.sleep(20)
        }
    }

    /** Signs in straight at the server, as LoginActivity would, and returns the token. */
    fun serverLogin(phone: String = "13800138000", password: String = "123456"): String =
        post("api/login", JSONObject().put("phone", phone).put("password", password))
            .getJSONObject("data").getString("token")

    fun post(path: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url("http://127.0.0.1:8686/$path")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** Runs [block] while the server reads a request whose body never comes, so the app's calls wait until it ends. */
    fun holdingServer(block: () -> Unit) = java.net.Socket("127.0.0.1", 8686).use {
        // Content-Length 2 with no body, so the server waits for two bytes that never come until
        // the socket closes.
        it.getOutputStream().write("POST /api/login HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 2\r\n\r\n".toByteArray())
        // Gives the server time to accept and start reading before block runs.
        Thread.sleep(200)
        block()
    }

    /** Every visible text in a view tree. */
    fun texts(view: View): List<String> = when {
        // Hidden views and everything under them are left out; INVISIBLE counts as hidden too.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
