/*
 * Robolectric tests that look past Compose into the osmdroid MapView, checking the overlays it
 * draws and the service intents its controls send. mapOf walks the activity's view tree to find
 * the map. Overlays are picked by type and by marker title, so the asserts depend on the order in
 * which the screen adds them. State is changed directly on TrackingManager, and waitForIdle lets
 * the composition redraw before the overlays are read.
 */
package com.example.morecambewalks

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.example.morecambewalks.Fixtures.app
import com.example.morecambewalks.Fixtures.appRule
import com.example.morecambewalks.Fixtures.chooseWalk
import com.example.morecambewalks.Fixtures.click
import com.example.morecambewalks.Fixtures.freshDevice
import com.example.morecambewalks.Fixtures.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule val rule = appRule()

    @Before fun setUp() = freshDevice()

    /**
     * Searches the decor view depth first; if there are several MapViews the last one visited is
     * kept, and if there is none the test fails at map!!.
     */
    private fun mapOf(scenario: ActivityScenario<MainActivity>): MapView {
        var map: MapView? = null
        fun find(view: View) {
            if (view is MapView) map = view else if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        scenario.onActivity { find(it.window.decorView) }
        return map!!
    }

    private fun markers(map: MapView) = map.overlays.filterIsInstance<Marker>()

    @Test fun theMapDrawsTheRouteFeaturesWalkersAndTracks() {
        val scenario = launch()
        rule.chooseWalk("Morecambe Promenade Loop")
        val now = System.currentTimeMillis()
        TrackingManager.otherParticipants.add(OtherParticipant("b", "Bo", 54.072, -2.862, now, "#00FF00"))
        // Cy's last update is three hours old (3 × 3,600,000 ms) while Bo's is current; the alpha
        // check below expects Cy at 0.35 and Bo at 1.
        TrackingManager.otherParticipants.add(OtherParticipant("c", "Cy", 54.073, -2.862, now - 3 * 3600_000L, "#0000FF"))
        // Own position and name, which produce the marker titled "Ann".
        TrackingManager.lastRecordedLocation = Location("gps").apply { latitude = 54.0716; longitude = -2.8649 }
        TrackingManager.userName = "Ann"
        TrackingManager.recordedPoints.add(RecordedPoint(54.0716, -2.8649, 0.0, 5f))
        TrackingManager.recordedPoints.add(RecordedPoint(54.0720, -2.8640, 0.0, 5f))
        rule.waitForIdle()
        val map = mapOf(scenario)
        val lines = map.overlays.filterIsInstance<Polyline>()
        // The first polyline is the route, coloured from BuildConfig and holding the walk's 5
        // points; the second is the recorded track with its 2 points.
        assertEquals(Color.parseColor(BuildConfig.ROUTE_LINE_COLOR), lines[0].outlinePaint.color)
        assertEquals(5, lines[0].actualPoints.size)
        assertEquals(2, lines[1].actualPoints.size)
        val titles = markers(map).map { it.title }
        // Marker order is start, view and bus, then one marker per route point titled by its note,
        // then the other walkers, then the user.
        assertEquals(listOf("start", "view", "bus"), titles.take(3))
        assertEquals(TrackingManager.loadedRoutePoints.map { it.note } + listOf("Bo", "Cy", "Ann"), titles.drop(3))
        assertEquals(listOf(1f, 0.35f), markers(map).filter { it.title in listOf("Bo", "Cy") }.map { it.alpha })

        TrackingManager.showOtherParticipants = false
        TrackingManager.showRecordedTrack = false
        rule.waitForIdle()
        // With both flags off, only the route line is left and the other walkers' markers are
        // gone.
        assertEquals(1, map.overlays.filterIsInstance<Polyline>().size)
        assertFalse(markers(map).any { it.title == "Bo" })
    }

    @Test fun controlsSwitchTheirFlagsAndIconsStartTrackingAndMoveTheWalkerInTestMode() {
        val scenario = launch()
        // Each control's label shows its current state, and a click flips it, so "Voice on"
        // becomes "Voice off".
        rule.click("Voice on")
        assertFalse(TrackingManager.voicePromptsEnabled)
        rule.onNodeWithText("Voice off").assertIsDisplayed()

        rule.click("Not tracking")
        rule.waitForIdle()
        // Turning tracking on starts LocationService, and turning it off sends the same service a
        // STOP_SERVICE action.
        assertEquals(ComponentName(app, LocationService::class.java), shadowOf(app).nextStartedService.component)
        assertTrue(TrackingManager.isTrackingEnabled)
        rule.click("Tracking")
        assertEquals("STOP_SERVICE", shadowOf(app).nextStartedService.action)
        assertFalse(TrackingManager.isTrackingEnabled)

        rule.chooseWalk("Heysham Village to Half Moon Bay")
        // Clears the intents queued so far, so the next started service can only come from the
        // tap.
        shadowOf(app).clearStartedServices()
        rule.click("Test off")
        assertTrue(TrackingManager.testModeEnabled)
        val map = mapOf(scenario)
        val waypoint = markers(map).first { it.title == TrackingManager.loadedRoutePoints[0].note }
        // A finger tap: osmdroid works out each marker's bounds while drawing, and confirms a single tap after the double-tap timeout.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val at = map.projection.toPixels(waypoint.position, null)
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // ACTION_DOWN is 0 and ACTION_UP is 1, so the action also sets the event time: down at
            // time, up 50 ms later.
            map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50L * it, it, at.x.toFloat(), at.y.toFloat(), 0))
        }
        // Robolectric's main looper does not move its clock by itself, so this advances it far
        // enough for the delayed single-tap confirmation to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val intent = shadowOf(app).nextStartedService
        assertEquals("MOCK_MOVE", intent.action)
        // A delta of 0.0 requires the intent to carry the marker's exact position.
        assertEquals(waypoint.position.latitude, intent.getDoubleExtra("lat", 0.0), 0.0)
        assertEquals(waypoint.position.longitude, intent.getDoubleExtra("lon", 0.0), 0.0)
    }
}
