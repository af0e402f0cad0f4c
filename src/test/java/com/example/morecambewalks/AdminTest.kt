/*
 * Robolectric tests of the drawer's admin entries. They are hidden on an ordinary device and shown
 * when ANDROID_ID equals BuildConfig.ADMIN_DEVICE_ID. When shown, restart and export call the
 * server and report the result in toasts. freshDevice has to run before launch so the activity
 * starts with that id and with TrackingManager cleared.
 */
package com.example.morecambewalks

import com.example.morecambewalks.Fixtures.appRule
import com.example.morecambewalks.Fixtures.chooseWalk
import com.example.morecambewalks.Fixtures.click
import com.example.morecambewalks.Fixtures.freshDevice
import com.example.morecambewalks.Fixtures.lastToast
import com.example.morecambewalks.Fixtures.launch
import com.example.morecambewalks.Fixtures.open
import com.example.morecambewalks.Fixtures.type
import com.example.morecambewalks.Fixtures.until
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 320dp wide: under Robolectric a text field in a dialog window wider than that never lets Compose go idle. */
@Config(qualifiers = "w320dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule val rule = appRule()

    /**
     * Opens the export dialog from the drawer, replaces the text of its text field with the name
     * and confirms; the name may be empty.
     */
    private fun export(name: String) {
        rule.open("Export walk")
        rule.type(name)
        rule.click("Export")
    }

    @Test fun theAdminEntriesAreAbsentOnAnOrdinaryDevice() {
        freshDevice()
        launch()
        rule.click("Menu")
        rule.until { rule.onNodeWithText("Morecambe Walks").isDisplayed() }
        rule.onNodeWithText("Restart server").assertDoesNotExist()
        rule.onNodeWithText("Export walk").assertDoesNotExist()
    }

    @Test fun restartShowsTheServersAnswer() {
        freshDevice(BuildConfig.ADMIN_DEVICE_ID)
        launch()
        rule.open("Restart server")
        rule.until { lastToast() == "Server restarted: live positions cleared" }
    }

    @Test fun anExportSendsOnlyTheTurningPointsAndBecomesAWalk() {
        freshDevice(BuildConfig.ADMIN_DEVICE_ID)
        launch()
        // Waits until start-up has filled in the device id before recorded points are added and
        // exported.
        rule.until { TrackingManager.deviceId.isNotEmpty() }
        // Seven fixes: north in steps of 0.001, then east in steps of 0.002, then north again.
        // Points 0, 2, 4 and 6 are the ends of straight runs, and 1, 3 and 5 lie on the lines
        // between them, so 4 points should survive.
        val zigZag = listOf(54.0 to -2.8, 54.001 to -2.8, 54.002 to -2.8, 54.002 to -2.798, 54.002 to -2.796,
            54.003 to -2.796, 54.004 to -2.796)
        zigZag.forEach { (lat, lon) -> TrackingManager.recordedPoints.add(RecordedPoint(lat, lon, 0.0, 5f)) }
        // The nanoTime suffix keeps the name unique, so chooseWalk cannot pick a walk exported by
        // an earlier test.
        val name = "Zig zag ${System.nanoTime()}"
        export(name)
        rule.until { lastToast() == "Exported '$name' with 4 points" }
        rule.chooseWalk(name)
        val expected = listOf(zigZag[0], zigZag[2], zigZag[4], zigZag[6]).map { GeoPoint(it.first, it.second) }
        // Loading the exported walk back gives exactly the four kept points, in order.
        assertEquals(expected, TrackingManager.loadedRoutePoints.map { it.geoPoint })
    }

    @Test fun aBlankExportNameIsRefusedWithTheServersMessage() {
        freshDevice(BuildConfig.ADMIN_DEVICE_ID)
        launch()
        TrackingManager.recordedPoints.add(RecordedPoint(54.0, -2.8, 0.0, 5f))
        TrackingManager.recordedPoints.add(RecordedPoint(54.001, -2.8, 0.0, 5f))
        export("")
        // Two points are recorded, so the refusal comes from the blank name, and the toast carries
        // the server's message.
        rule.until { lastToast() == "Export Failed (): A name and at least 2 points are needed" }
    }
}
