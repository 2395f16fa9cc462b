package com.mirinex.abalone

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the app as Android would, with the server stub up, saves a
 * picture of the first screen to target/start-screen.png and prints the texts it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp : AppTestBase() {

    @Test
    fun start() {
        val activity = launch().get()
        // Real time for work on other threads to finish before idle().
        Thread.sleep(500)
        idle()
        val root = activity.window.decorView
        // At xhdpi the 360x720dp screen is 720x1440 pixels; a view not yet laid out has size 0,
        // and createBitmap throws on that.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${activity.javaClass.name}; picture: target/start-screen.png")
        texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
