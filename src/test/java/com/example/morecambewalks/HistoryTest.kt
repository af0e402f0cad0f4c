/*
 * Robolectric tests of the history and symbol key screens, which are opened from the drawer. Each
 * test starts with freshDevice, so the server holds nothing for the new device id. The history
 * test then pings the server directly under that id to create walks to list.
 */
package com.example.morecambewalks

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import com.example.morecambewalks.Fixtures.appRule
import com.example.morecambewalks.Fixtures.until
import com.example.morecambewalks.Fixtures.awaitText
import com.example.morecambewalks.Fixtures.click
import com.example.morecambewalks.Fixtures.freshDevice
import com.example.morecambewalks.Fixtures.lastToast
import com.example.morecambewalks.Fixtures.launch
import com.example.morecambewalks.Fixtures.offline
import com.example.morecambewalks.Fixtures.open
import com.example.morecambewalks.Fixtures.ping
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule val rule = appRule()

    @Before fun setUp() = freshDevice()

    @Test fun bothWalkedWalksAreListedAndOneIsShownOnTheMap() {
        launch()
        // ping defaults to TrackingManager.deviceId, so this waits for start-up to set it first.
        rule.until { TrackingManager.deviceId.isNotEmpty() }
        ping(1, 54.07, -2.86)
        ping(2, 54.04, -2.89)
        // Walk 2 gets two pings, so its row reads ", 2 points", and choosing it loads both
        // positions into historyPoints in ping order.
        ping(2, 54.05, -2.89)
        rule.open("My history")
        rule.awaitText("Walk 1")
        rule.onNodeWithText(", 2 points", substring = true).assertIsDisplayed()
        rule.click("Walk 2")
        rule.until { TrackingManager.showHistory }
        assertEquals(listOf(GeoPoint(54.04, -2.89), GeoPoint(54.05, -2.89)), TrackingManager.historyPoints.toList())
        // Choosing a walk returns to the map.
        rule.onNodeWithText("Menu").assertIsDisplayed()
    }

    /**
     * offline wraps the whole test, so the history fetch made after launch fails and the failure
     * toast appears.
     */
    @Test fun aHistoryThatCannotBeFetchedSaysSo() = offline {
        launch()
        rule.open("My history")
        rule.until { lastToast() == "Failed to load history" }
    }

    @Test fun theSymbolKeyExplainsEachMapSymbol() {
        launch()
        rule.open("Symbol key")
        listOf("Start of the walk", "Finish of the walk", "Bus stop", "Viewpoint", "Waypoint chime", "You", "Another walker")
            .forEach { rule.onNodeWithText(it, substring = true).assertIsDisplayed() }
    }
}
