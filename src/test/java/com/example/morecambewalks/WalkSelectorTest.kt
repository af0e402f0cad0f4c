/*
 * Drives the walk selector screen through Compose UI tests on Robolectric. Each test chooses walks
 * from the fetched list and checks the route, features and distances that TrackingManager then
 * holds. Other tests run the fetches with no network and check the toast each failure shows.
 */
package com.example.morecambewalks

import android.location.Location
import androidx.compose.ui.test.assertIsDisplayed
import com.example.morecambewalks.Fixtures.appRule
import com.example.morecambewalks.Fixtures.until
import androidx.compose.ui.test.onNodeWithText
import com.example.morecambewalks.Fixtures.awaitText
import com.example.morecambewalks.Fixtures.chooseWalk
import com.example.morecambewalks.Fixtures.click
import com.example.morecambewalks.Fixtures.freshDevice
import com.example.morecambewalks.Fixtures.lastToast
import com.example.morecambewalks.Fixtures.launch
import com.example.morecambewalks.Fixtures.offline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalkSelectorTest {
    @get:Rule val rule = appRule()

    @Before fun setUp() = freshDevice()

    /**
     * Loading a second walk must replace the first one's points, features and circular flag
     * instead of adding to them.
     */
    @Test fun choosingAWalkLoadsItAndASecondReplacesItWithoutItsClosingLeg() {
        launch()
        rule.chooseWalk("Morecambe Promenade Loop")
        rule.onNodeWithText("Menu").assertIsDisplayed()
        // The screen rounds the 0.78-mile total to one decimal place, and remaining equals total
        // before any walking.
        rule.onNodeWithText("Remaining 0.8 of 0.8 miles").assertIsDisplayed()
        assertEquals(1, TrackingManager.currentWalkId)
        assertEquals(5, TrackingManager.loadedRoutePoints.size)
        assertEquals("<WELCOME> We start by the clock tower.", TrackingManager.loadedRoutePoints[0].note)
        assertEquals(listOf("start", "view", "bus"), TrackingManager.loadedFeatures.map { it.iconName })
        assertTrue(TrackingManager.isCircular)
        assertEquals(0.78, TrackingManager.totalDistance, 0.001)

        rule.chooseWalk("Heysham Village to Half Moon Bay")
        val points = TrackingManager.loadedRoutePoints
        assertEquals(2, TrackingManager.currentWalkId)
        assertEquals(4, points.size)
        assertEquals("cheq", TrackingManager.loadedFeatures[2].iconName)
        assertFalse(TrackingManager.isCircular)
        // Location.distanceBetween writes the distance in metres into the first slot of this
        // array.
        val closingLeg = FloatArray(1)
        Location.distanceBetween(points.last().geoPoint.latitude, points.last().geoPoint.longitude,
            points[0].geoPoint.latitude, points[0].geoPoint.longitude, closingLeg)
        // The 1.24-mile figure counts the leg from the last point back to the first. This one-way
        // walk must leave that leg out, converted here from metres at 0.000621371 miles per metre.
        assertEquals(1.24 - closingLeg[0] * 0.000621371, TrackingManager.totalDistance, 0.001)
        // Nothing has been walked yet, so remaining must equal total exactly.
        assertEquals(TrackingManager.totalDistance, TrackingManager.remainingDistance, 0.0)
    }

    @Test fun aWalkListThatCannotBeFetchedShowsItsMessage() {
        offline {
            launch()
            rule.click("Choose walk")
            rule.until { lastToast() == "Failed to load walks" }
        }
    }

    @Test fun aRouteThatCannotBeFetchedShowsItsMessageAndLoadsNothing() {
        launch()
        rule.click("Choose walk")
        rule.awaitText("Morecambe Promenade Loop")
        // The walk list is fetched while online, so only the route fetch fails.
        offline {
            rule.click("Morecambe Promenade Loop")
            rule.until { lastToast() == "Failed to load route" }
        }
        // A failed route fetch must leave no walk selected.
        assertNull(TrackingManager.currentWalkName)
    }
}
