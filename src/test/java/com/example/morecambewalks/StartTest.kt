/*
 * Robolectric tests of what the app does at launch and of the drawer's navigation. The first test
 * puts a saved name and a track file in place before launch, so start-up must restore the device
 * id, the name and the points. The second test opens each drawer entry in turn and returns to the
 * map with Back.
 */
package com.example.morecambewalks

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import com.example.morecambewalks.Fixtures.appRule
import com.example.morecambewalks.Fixtures.until
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.morecambewalks.Fixtures.open
import com.example.morecambewalks.Fixtures.app
import com.example.morecambewalks.Fixtures.freshDevice
import com.example.morecambewalks.Fixtures.launch
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = appRule()

    @Test fun startRestoresNameDeviceAndTrackAndShowsTheMap() {
        freshDevice("start-device")
        // Written after freshDevice, which clears these preferences.
        app.getSharedPreferences("morecambe_prefs", Context.MODE_PRIVATE).edit().putString("user_name", "Ann").commit()
        // Two lines in the track file, so two recorded points are expected after launch.
        File(app.filesDir, "current_track.txt").writeText("54.07:-2.86:10.0:5.0\n54.08:-2.86:11.0:4.0\n")
        launch()
        rule.until { TrackingManager.userName == "Ann" }
        rule.onNodeWithText("Menu").assertIsDisplayed()
        rule.onNodeWithText("Choose walk").assertIsDisplayed()
        assertEquals("start-device", TrackingManager.deviceId)
        assertEquals(2, TrackingManager.recordedPoints.size)
    }

    @Test fun drawerOpensEachScreenAndEachGoesBackToTheMap() {
        freshDevice()
        launch()
        for (entry in listOf("Choose a walk", "Privacy settings", "Register", "Symbol key", "My history")) {
            rule.open(entry)
            // Back must return to the map, which shows Menu, before the next entry can be opened
            // from the drawer.
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("Menu").assertIsDisplayed()
        }
    }
}
