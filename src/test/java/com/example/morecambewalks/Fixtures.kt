package com.example.morecambewalks

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isNotDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Shared set-up for the job tests: TrackingManager is a process-wide object, so each test starts it afresh. */
object Fixtures {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** A new device (its own ANDROID_ID, so the stand-in server holds nothing for it yet) and a clean TrackingManager. */
    fun freshDevice(id: String = "device-${System.nanoTime()}") {
        // The app takes its device id from ANDROID_ID, as StartTest checks.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)
        // Location permissions are granted up front so the app never waits on a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // FileProvider keeps each authority's folders in a static cache; Robolectric gives every test new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // commit rather than apply, so the cleared preferences are written before the app is
        // launched and reads them.
        app.getSharedPreferences("morecambe_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        TrackingManager.apply {
            lastPhysicalLocation = null
            clearPersistedPoints(app)
            lastRecordedLocation = null
            otherParticipants.clear(); historyPoints.clear(); recentBearings.clear()
            showHistory = false; testModeEnabled = false; isTrackingEnabled = false; photoPromptActive = false
            voicePromptsEnabled = true; showOtherParticipants = true; showRecordedTrack = true
            // "public" matches ping's default group.
            deviceId = ""; userName = ""; groupCode = "public"; customChimeUri = null; lastSpokenNote = null
        }
    }

    /** Idles the main looper until the condition holds; OkHttp and the service's coroutines run on their own threads. */
    fun await(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Each pass sleeps so other threads can finish, then idles the main looper to run what
        // they posted; the condition is checked first, so one that already holds returns at once.
        while (!condition()) {
            // Throws IllegalStateException once the deadline passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Compose's test rule with effects queued for the main thread, as in the app (OkHttp callbacks post to it). */
    @OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
    fun appRule() = createEmptyComposeRule(StandardTestDispatcher())

    /** Starts the app as the launcher does. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Waits for the condition, running both the composition's effects and what the app posts to Dispatchers.Main. */
    fun ComposeTestRule.until(condition: () -> Boolean) = waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * A substring match that accepts any number of matching nodes, unlike onNodeWithText, which
     * needs exactly one.
     */
    fun ComposeTestRule.awaitText(text: String) =
        until { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Fails unless exactly one node carries this exact text.
     */
    fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

    /** Opens the walk list from the map and chooses the named walk. */
    fun ComposeTestRule.chooseWalk(name: String) {
        click("Choose walk")
        awaitText(name)
        click(name)
        // The click alone does not mean the walk has loaded; callers read loadedRoutePoints
        // afterwards.
        until { TrackingManager.currentWalkName == name }
    }

    /** Opens a screen from the drawer, whose head shows the app's name. */
    fun ComposeTestRule.open(entry: String) {
        click("Menu")
        until { onNodeWithText("Morecambe Walks").isDisplayed() }
        // hasClickAction picks the drawer entry over any other node with the same text.
        onNode(hasText(entry) and hasClickAction()).performClick()
        // Waits for the drawer to close, so later actions reach the opened screen.
        until { onNodeWithText("Morecambe Walks").isNotDisplayed() }
    }

    /**
     * Needs exactly one text field on screen; replacement clears existing text, so an empty string
     * empties the field.
     */
    fun ComposeTestRule.type(text: String) = onNode(hasSetTextAction()).performTextReplacement(text)

    /** Makes the stand-in server see this device where the app would: a ping on a walk. */
    fun ping(walkId: Int, lat: Double, lon: Double, device: String = TrackingManager.deviceId, group: String = "public") {
        // Values are put into the URL without encoding, so device and group must be URL-safe.
        val url = "https://tracker.example/api/user/ping?call=ping&device_id=$device&user_name=Bo&group_code=$group" +
            "&latitude=$lat&longitude=$lon&walk_id=$walkId"
        // execute is synchronous, so the ping is recorded before this returns; close releases the
        // connection.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().close()
    }

    /** Runs a block with HTTPS sent through a proxy port where nothing listens, so every new call the app makes fails. */
    fun offline(block: () -> Unit) {
        // Nothing listens on local port 9, so each connection attempt is refused; only connections
        // opened while these are set are affected.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
        // The proxy properties are cleared even when the block throws, so later tests are back
        // online.
        try { block() } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort") }
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Starts LocationService as Android does, with the TTS engine's onInit played by the test. */
    fun startService(action: String? = null): ServiceController<LocationService> {
        val controller = Robolectric.buildService(LocationService::class.java, Intent().setAction(action)).create()
        // Flags 0, start id 1.
        controller.startCommand(0, 1)
        // onInit has to be played by hand or speech never starts; this does nothing if the service
        // made no TextToSpeech.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        return controller
    }

    fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList.toList() } ?: emptyList()

    /** Feeds one GPS fix through Android's LocationManager, a few seconds after the last. */
    fun fix(lat: Double, lon: Double, bearing: Float = 0f, speed: Float = 1.4f) {
        // Advances the looper clock by 4 s and runs whatever falls due, spacing consecutive fixes
        // in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; this.bearing = bearing; this.speed = speed
            // elapsedRealtimeNanos is taken from SystemClock so it follows the clock just
            // advanced.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Delivers the location callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
