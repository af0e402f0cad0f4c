package com.example.morecambewalks

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import com.example.morecambewalks.Fixtures.app
import com.example.morecambewalks.Fixtures.appRule
import com.example.morecambewalks.Fixtures.until
import com.example.morecambewalks.Fixtures.click
import com.example.morecambewalks.Fixtures.freshDevice
import com.example.morecambewalks.Fixtures.lastToast
import com.example.morecambewalks.Fixtures.launch
import com.example.morecambewalks.Fixtures.open
import com.example.morecambewalks.Fixtures.type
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

    private fun register(name: String) {
        rule.open("Register")
        rule.type(name)
        rule.click("Register my name")
    }

    @Test fun aRegisteredNameIsKeptAndComesBackAfterARestart() {
        launch().use {
            register("Ann")
            rule.until { lastToast() == "Registered successfully as Ann" }
            rule.onNodeWithText("Menu").assertIsDisplayed()
        }
        TrackingManager.userName = ""
        launch()
        rule.until { TrackingManager.userName == "Ann" }
        assertEquals("Ann", app.getSharedPreferences("morecambe_prefs", Context.MODE_PRIVATE).getString("user_name", null))
    }

    @Test fun aBlankNameShowsTheServersError() {
        launch()
        register(" ")
        rule.until { lastToast() == "Failed: Please enter a name" }
        assertEquals("", TrackingManager.userName)
    }

    @Test fun joiningAGroupChangesThePingsGroupAndAFailedJoinSaysSo() {
        launch()
        rule.open("Privacy settings")
        rule.type("walkers")
        rule.click("Join group")
        rule.until { TrackingManager.groupCode == "walkers" }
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
