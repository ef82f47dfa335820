package com.obtavo.aura

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import androidx.core.view.isVisible
import com.obtavo.aura.ui.start.StartActivity
import kotlinx.android.synthetic.main.activity_start.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * Starts the app in Robolectric, its host: AuraApplication and the launcher activity, lets the
 * animation run, and draws the screen to target/start.png (see the README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // The buttons appear only when the animation ends. Idling the main looper 100 ms at a time
        // runs it there.
        while (!activity.button_container.isVisible) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // A frame as the host draws it: at the clock's time. The fades start on the first frame
        // and end within 2.2 s of it.
        val frame = {
            val attachInfo = ReflectionHelpers.getField<Any>(screen, "mAttachInfo")
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis())
            screen.draw(Canvas(bitmap))
        }
        // This first frame starts the fades at the current clock time.
        frame()
        // Three seconds is past the 2.2 s the fades need, so the second frame shows their end
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        frame()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Koin stays started between tests in one process. Stopping it lets the next application
        // start it again.
        stopKoin()
    }
}
