package com.example.morecambewalks

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import com.example.morecambewalks.Fixtures.appRule
import com.example.morecambewalks.Fixtures.awaitText
import com.example.morecambewalks.Fixtures.chooseWalk
import com.example.morecambewalks.Fixtures.click
import com.example.morecambewalks.Fixtures.fix
import com.example.morecambewalks.Fixtures.freshDevice
import com.example.morecambewalks.Fixtures.launch
import com.example.morecambewalks.Fixtures.ping
import com.example.morecambewalks.Fixtures.startService
import com.example.morecambewalks.Fixtures.until
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its Android here: MainActivity as the launcher starts it, a walk chosen from the
 * stand-in server, another walker nearby and fixes walked to the first waypoint; then a PNG of the screen.
 * Not part of the test run (its name matches no test pattern): the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = appRule()

    @Test fun start() {
        freshDevice()
        val scenario = launch()
        rule.chooseWalk("Morecambe Promenade Loop")
        // Walk 0, a different device, close to the route's start, so another walker appears on the
        // map.
        ping(0, 54.0728, -2.8612, device = "another-walker")
        rule.click("Not tracking")
        startService() // Android starting the service the button asked for
        // Two fixes, 4 s apart, walking toward the first waypoint.
        fix(54.0712, -2.8655)
        fix(54.0716, -2.8649)
        rule.until { TrackingManager.otherParticipants.isNotEmpty() }
        // The screen is captured only once this text shows.
        rule.awaitText("clock tower")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The copy's result is posted to the main looper, which the next line idles before the
            // bitmap is written.
            PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            // absoluteFile makes the printed path complete.
            val file = File("target/screenshots/map.png").absoluteFile.apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot of the map screen: $file")
        }
    }
}
