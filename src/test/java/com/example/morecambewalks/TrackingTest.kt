/*
 * Drives the tracking service through Robolectric with simulated GPS fixes and checks what it
 * announces, shows and stores. Each test resets the device, loads a small route through the same
 * function the app uses, starts the service and feeds fixes. It then waits on the shared
 * TrackingManager state or on the spoken text. Tests cover waypoint arrival, off-route warnings,
 * speech-queue bookkeeping, pinging and recording, the stored-track lifetime and stopping the
 * service.
 */
package com.example.morecambewalks

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.example.morecambewalks.Fixtures.app
import com.example.morecambewalks.Fixtures.await
import com.example.morecambewalks.Fixtures.fix
import com.example.morecambewalks.Fixtures.freshDevice
import com.example.morecambewalks.Fixtures.ping
import com.example.morecambewalks.Fixtures.spoken
import com.example.morecambewalks.Fixtures.startService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @Before fun setUp() = freshDevice()

    /**
     * Places one point per note, each 0.001° of latitude (about 111 m) north of the last, and
     * hands them to applyLoadedWalkRoute with new, empty state holders.
     */
    private fun load(vararg notes: String) {
        val points = notes.mapIndexed { i, note -> RoutePoint(GeoPoint(54.07 + i * 0.001, -2.86), note) }
        applyLoadedWalkRoute(points, emptyList(), "Test walk", 7, 0.2, app,
            mutableStateOf(emptyList()), mutableStateOf(AppScreen.WalkSelector), mutableIntStateOf(0))
    }

    @Test fun reachingWaypointsChimesShowsAndSpeaksNotesOnAOneWayWalk() {
        TrackingManager.userName = "Ann"
        // The last note carries <END>, and the test expects that to make the walk one-way. The
        // second test has no such tag and expects a circular walk.
        load("<WELCOME> Hello <USER>", "The jetty. <PHOTO> <D>", "The end. <END>")
        assertFalse(TrackingManager.isCircular)
        startService()
        fix(54.07, -2.86)
        await { spoken().any { "Welcome to Test walk" in it } }
        assertEquals("<WELCOME> Hello <USER>", TrackingManager.activeWaypointNote.value)
        assertTrue(spoken().last().contains("Hello Ann"))
        assertTrue(TrackingManager.distanceToNext.value!!.startsWith("Next: 11"))
        // Two legs of about 111 m each make about 222 m, and 222 × 0.000621371 gives about 0.138
        // miles.
        assertEquals(0.138, TrackingManager.remainingDistance, 0.01)

        fix(54.071, -2.86)
        await { TrackingManager.photoPromptActive && spoken().any { "Please take a photo" in it } }
        // One leg of about 0.069 miles is left, which the test expects to be spoken rounded to one
        // decimal place.
        assertTrue(spoken().last().contains("You have 0 point 1 miles to go"))
        fix(54.072, -2.86)
        await { TrackingManager.activeWaypointNote.value == "The end. <END>" }
        assertEquals(null, TrackingManager.distanceToNext.value)
        // Once the last waypoint is reached, the next-point distance is cleared and nothing is
        // left to walk.
        assertEquals(0.0, TrackingManager.remainingDistance, 0.0)
    }

    @Test fun walkingOffRouteWarnsWithAClockDirectionEvenWhenTheThresholdFixPointsAhead() {
        load("Start", "Second", "Third")
        assertTrue(TrackingManager.isCircular)
        startService()
        fix(54.07, -2.86)
        fix(54.0703, -2.8594)
        fix(54.0704, -2.8594)
        fix(54.0705, -2.8594, bearing = -40f) // heading at the target: 12 o'clock, no warning
        assertFalse(spoken().any { "Off route" in it })
        fix(54.0706, -2.8594, bearing = 350f) // target at about -41°: 11 o'clock, not 12
        // At 30° per clock hour, −41° is about −1.4 hours, which rounds to one hour anticlockwise,
        // so the warning must say 11 o'clock.
        await { spoken().any { "Off route warning" in it } }
        assertTrue(spoken().last { "Off route" in it }.contains("11 o'clock"))
    }

    @Test fun notesCutOffByAFlushNoLongerCountAsQueued() {
        load("Start <W1> <W1> <W1>", "Second", "Third")
        val service = startService().get()
        fix(54.07, -2.86)
        await { spoken().any { "Start" in it } }
        // A SPEAK_NOTE command flushes the speech queue, which drops the pauses still waiting
        // behind the first note.
        service.onStartCommand(android.content.Intent().setAction("SPEAK_NOTE").putExtra("note", "Hello"), 0, 2)
        // The engine reports each of the three queued pauses that the flush dropped.
        val listener = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).utteranceProgressListener
        repeat(3) { listener.onStop("waypoint_note_pause", false) }
        fix(54.071, -2.86)
        await { spoken().any { "Second" in it } }
        // If the stopped pauses were still counted as queued, the service would ask the walker to
        // slow down at the next waypoint.
        assertFalse(spoken().any { "slow down" in it })
    }

    @Test fun movingFixesArePingedRecordedAndBringBackTheOtherWalkers() {
        // A group code unique to this run keeps walkers pinged by other tests out of this group.
        TrackingManager.groupCode = "group-${System.nanoTime()}"
        // Pinging another device first gives the service a second walker to fetch, and the test
        // expects that walker's name to be Bo.
        ping(0, 54.08, -2.87, device = "other", group = TrackingManager.groupCode)
        startService()
        for (i in 0..4) {
            if (i > 1) Thread.sleep(3100) // the service samples movement at most every 3 s of wall-clock time
            fix(54.07 + i * 0.0001, -2.86)
        }
        await { TrackingManager.otherParticipants.any { it.deviceId == "other" } }
        assertEquals("Bo", TrackingManager.otherParticipants.single().name)
        assertTrue(TrackingManager.recordedPoints.isNotEmpty())
        // The stored track holds one line per recorded point.
        assertEquals(TrackingManager.recordedPoints.size, File(app.filesDir, "current_track.txt").readLines().size)
    }

    @Test fun aTrackFromBeforeTheLatest2amIsDroppedAndAFreshOneRestored() {
        val file = File(app.filesDir, "current_track.txt")
        // Writes one stored point, which should be restored as soon as the service starts.
        file.writeText("54.07:-2.86:10.0:5.0\n")
        startService()
        assertEquals(1, TrackingManager.recordedPoints.size)
        // Setting the file's time two days back places it before the latest 2 am, so reloading
        // drops the points and deletes the file.
        file.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)
        TrackingManager.loadPersistedPoints(app)
        assertTrue(TrackingManager.recordedPoints.isEmpty())
        assertFalse(file.exists())
    }

    @Test fun stopServiceStopsIt() {
        val service = startService().get()
        // The STOP_SERVICE command should make the service stop itself.
        service.onStartCommand(android.content.Intent().setAction("STOP_SERVICE"), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
