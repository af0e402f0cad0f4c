/*
 * Robolectric tests of registration and the privacy settings. A registered name is saved in the
 * morecambe_prefs preferences and restored at the next launch. Group joins and the chime picker
 * are also covered. Most tests go through the drawer screens, but one calls
 * RegistrationCallback.onResponse directly with a hand-built response, to check a body the server
 * would not send.
 */
package com.example.morecambewalks

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import com.example.morecambewalks.Fixtures.app
import com.example.morecambewalks.Fixtures.await
import com.example.morecambewalks.Fixtures.appRule
import com.example.morecambewalks.Fixtures.until
import com.example.morecambewalks.Fixtures.click
import com.example.morecambewalks.Fixtures.freshDevice
import com.example.morecambewalks.Fixtures.lastToast
import com.example.morecambewalks.Fixtures.launch
import com.example.morecambewalks.Fixtures.open
import com.example.morecambewalks.Fixtures.type
import kotlinx.coroutines.MainScope
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterPrivacyTest {
    @get:Rule val rule = appRule()

    @Before fun setUp() = freshDevice()

    /**
     * Opens the register screen, replaces its text field with the name and submits.
     */
    private fun register(name: String) {
        rule.open("Register")
        rule.type(name)
        rule.click("Register my name")
    }

    @Test fun aRegisteredNameIsKeptAndComesBackAfterARestart() {
        // use closes the first activity, so the second launch starts from scratch.
        launch().use {
            register("Ann")
            rule.until { lastToast() == "Registered successfully as Ann" }
            rule.onNodeWithText("Menu").assertIsDisplayed()
        }
        // Cleared so the next wait passes only if the second launch reads the name back from
        // preferences.
        TrackingManager.userName = ""
        launch()
        rule.until { TrackingManager.userName == "Ann" }
        assertEquals("Ann", app.getSharedPreferences("morecambe_prefs", Context.MODE_PRIVATE).getString("user_name", null))
    }

    @Test fun aBlankNameShowsTheServersError() {
        launch()
        // A single space counts as blank; the server's message comes back in the toast and no name
        // is stored.
        register(" ")
        rule.until { lastToast() == "Failed: Please enter a name" }
        assertEquals("", TrackingManager.userName)
    }

    @Test fun aSuccessBodyWithoutTheRegisteredNameIsReportedAsAFailure() {
        // Starts as true, as if a submission were in flight; the callback sets it to false when
        // done, and await waits for that.
        val isSubmitting = mutableStateOf(true)
        val request = Request.Builder().url("${BuildConfig.BASE_URL}/api/register").build()
        // A 200 response whose JSON body lacks registered_name; the toast below carries the
        // message of the JSONException thrown when that field is read.
        val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body("{}".toResponseBody()).build()
        // MainScope is used because the callback posts to the main thread with no activity
        // running; await idles the main looper to run that post.
        RegistrationCallback(MainScope(), app, isSubmitting) {}.onResponse(OkHttpClient().newCall(request), response)
        await { !isSubmitting.value }
        assertEquals("Failed: No value for registered_name", lastToast())
        assertEquals("", TrackingManager.userName)
    }

    @Test fun joiningAGroupChangesThePingsGroupAndAFailedJoinSaysSo() {
        launch()
        rule.open("Privacy settings")
        rule.type("walkers")
        rule.click("Join group")
        rule.until { TrackingManager.groupCode == "walkers" }
        // An empty code is refused, and groupCode keeps the last joined group.
        rule.type("")
        rule.click("Join group")
        rule.until { lastToast() == "Subscription failed" }
        assertEquals("walkers", TrackingManager.groupCode)
    }

    @Test fun theChimeButtonPicksAnAudioFile() {
        val scenario = launch()
        rule.open("Privacy settings")
        rule.click("Choose a waypoint chime")
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals("audio/*", picker.intent.type)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/chime.mp3")))
        }
        rule.waitForIdle()
        assertEquals("content://media/chime.mp3", TrackingManager.customChimeUri)
    }
}
