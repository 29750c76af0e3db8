package com.nordanor.transcreator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The README's start command (not part of the test run): launches MainActivity under Robolectric
// with the Gemini stand-in on 127.0.0.1, saves target/screenshot.png of the first screen and ends.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    /**
     * Outer to the activity rule, so the Gemini URL property is set before MainActivity launches.
     */
    @get:Rule(order = 0)
    val gemini = GeminiRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Lets the first frame compose and lay out before the decor view is drawn.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // At w411dp-h891dp-xxhdpi (3x) this bitmap is 1233 × 2673 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The activity's window, then each dialog over it, centred as on a device, behind a dimmed layer.
        rule.runOnUiThread {
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            val windows = WindowManagerGlobal.getInstance()
            // Every root view other than the activity's is drawn as a dialog, each over a black
            // layer with alpha 0x99 (153 of 255).
            windows.viewRootNames.map { windows.getRootView(it) }.filter { it !== view }.forEach { dialog ->
                canvas.drawColor(0x99000000.toInt())
                canvas.save()
                // For example, a dialog 1000 px wide in the 1233 px window is shifted right by
                // 116.5 px.
                canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
                dialog.draw(canvas)
                canvas.restore()
            }
        }
        // The path is relative to the working directory; PNG ignores the quality value of 100.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
