/*
 * Launches MainActivity under Robolectric on a 411×891 dp xhdpi screen with native graphics and
 * lets its main looper settle. It then draws the window's decor view into a bitmap and writes that
 * bitmap out as a PNG.
 */
package com.norvefen.hady

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command: Robolectric creates HadyApp from the manifest, then MainActivity is
 * launched as Android would, and its first screen is saved to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStartScreenshot {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Five rounds of draining the main looper, with 200 ms sleeps between them, give about one
        // second for work posted from other threads to land before drawing.
        repeat(5) { ShadowLooper.idleMainLooper(); Thread.sleep(200) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(out.length() > 0)
    }
}
