/*
 * Robolectric tests of the photo flow. Native graphics mode makes JPEG encoding and decoding
 * produce real bytes. takePhoto plays the camera by writing a file into the cache folder and
 * returning RESULT_OK. The app then decodes the file, asks for a quality and uploads it, and the
 * copy the server stores is compared byte for byte.
 */
package com.example.morecambewalks

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ActivityScenario
import com.example.morecambewalks.Fixtures.app
import com.example.morecambewalks.Fixtures.appRule
import com.example.morecambewalks.Fixtures.until
import com.example.morecambewalks.Fixtures.awaitText
import com.example.morecambewalks.Fixtures.click
import com.example.morecambewalks.Fixtures.freshDevice
import com.example.morecambewalks.Fixtures.lastToast
import com.example.morecambewalks.Fixtures.launch
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest {
    @get:Rule val rule = appRule()

    @Before fun setUp() {
        freshDevice()
        // Set after freshDevice, which resets it; the upload test expects it to be false again
        // once the upload succeeds.
        TrackingManager.photoPromptActive = true
    }

    /** Taps the photo button and plays the camera: it writes the picture to the uri it was given. */
    private fun takePhoto(scenario: ActivityScenario<MainActivity>, picture: ByteArray) {
        rule.click("Photo")
        // Written after the click and before the result arrives, so the file is in place when the
        // result comes back.
        File(app.cacheDir, "photos/photo.jpg").writeBytes(picture)
        scenario.onActivity {
            val camera = shadowOf(it).nextStartedActivityForResult
            // The result Intent is empty, because the picture travels only through the file.
            shadowOf(it).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        }
    }

    @Test fun aTakenPhotoIsUploadedAtTheChosenQuality() {
        val scenario = launch()
        // A small 64×48 image in a single colour.
        val picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        val jpeg = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
        takePhoto(scenario, jpeg)
        rule.awaitText("Medium (70%)")
        rule.click("Medium (70%)")
        rule.until { lastToast() == "Photo uploaded successfully!" }
        assertFalse(TrackingManager.photoPromptActive)
        // The server stores the upload under a name beginning with the device id; single() fails
        // if there is no such file or more than one.
        val stored = File("target/stub-photos").listFiles()!!.single { it.name.startsWith(TrackingManager.deviceId) }
        // The expected bytes repeat the app's steps: decode the camera JPEG, then recompress it at
        // 70, so a match shows the chosen quality reached compress.
        val expected = ByteArrayOutputStream().also {
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).compress(Bitmap.CompressFormat.JPEG, 70, it)
        }.toByteArray()
        assertArrayEquals(expected, stored.readBytes())
    }

    @Test fun anUnreadablePhotoShowsAnError() {
        // These bytes are not an image, so decoding yields null and the error toast is shown.
        takePhoto(launch(), "not a picture".toByteArray())
        rule.until { lastToast() == "Error loading image" }
    }
}
