/*
 * Runs a foreground service that follows the user's position along a loaded route of waypoints. It
 * chimes and speaks each waypoint's note when the waypoint is reached, warns when the walker
 * drifts off the line between waypoints, and reports position to a server that answers with other
 * participants' positions. Every location fix enters through onLocationChanged, which applies the
 * test-mode offset and then runs the proximity check, the cross-track check, live streaming and
 * the notification update, in that order. Route, progress and settings live in shared
 * TrackingManager state, which this service both reads and writes. Speech goes through
 * speakWithReplacement, which expands placeholder tags, splits out pause tags and counts queued
 * items, so that audio focus is released only after the last item ends.
 */
package com.example.morecambewalks

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Implements TextToSpeech.OnInitListener so the engine created in onCreate can report back through
 * onInit; until then isTtsReady stays false, and notes are either held in pendingMessage or
 * skipped.
 */
class LocationService : Service(), TextToSpeech.OnInitListener {
    /**
     * Partial wake lock acquired in onCreate with no timeout and released only in onDestroy, so
     * the CPU keeps running for the whole life of the service.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Non-null exactly while location updates are registered; startTracking uses it as the guard
     * against registering twice, and stopTracking clears it.
     */
    private var locationCallback: LocationCallback? = null
    private var trackingJob: Job? = null
    /**
     * Timer that clears the on-screen waypoint note 20 seconds after a chime; playChimes cancels
     * it first so an older timer cannot blank a newer note.
     */
    private var alertJob: Job? = null
    /**
     * SupervisorJob keeps one failed coroutine, such as a chime or speech job, from cancelling the
     * others; the whole scope is cancelled in onDestroy, which also drops a delayed stop that is
     * still waiting.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    private var tts: TextToSpeech? = null
    private var isTtsReady = false
    /**
     * Holds at most one note that arrived before the engine was ready; a later note replaces it,
     * and onInit speaks it once initialisation succeeds.
     */
    private var pendingMessage: String? = null
    private var toneGenerator: ToneGenerator? = null
    private var soundPool: SoundPool? = null
    /**
     * Zero means no chime was loaded, and playDefaultChimes then falls back to two tone-generator
     * beeps.
     */
    private var chimeSoundId: Int = 0

    /**
     * Only a successful init configures the engine and marks it ready; on failure isTtsReady stays
     * false, so every speech path in the service is skipped and any held note stays unspoken.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.UK
            tts?.setSpeechRate(BuildConfig.TTS_SPEECH_RATE)
            tts?.setPitch(BuildConfig.TTS_PITCH)
            // Speech is tagged as navigation guidance, matching the attributes of the audio focus
            // request built in requestAudioFocus.
            tts?.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            // Set before the held note is spoken, because speakWithReplacement itself does not
            // check readiness.
            isTtsReady = true
            pendingMessage?.let {
                speakWithReplacement(it, TextToSpeech.QUEUE_FLUSH, "pending_note")
                pendingMessage = null
            }
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    // Read by playChimes to tell whether the engine has been on its current
                    // utterance for more than ten seconds.
                    lastSpeechStartTime = System.currentTimeMillis()
                }
                override fun onDone(utteranceId: String?) {
                    // pendingSpeechCount counts queued utterances and pauses. Focus is given up
                    // only when the last one finishes, fails or is flushed. <= 0 tolerates callbacks
                    // for items that were never counted.
                    if (pendingSpeechCount.decrementAndGet() <= 0) {
                        abandonAudioFocus()
                    }
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    if (pendingSpeechCount.decrementAndGet() <= 0) {
                        abandonAudioFocus()
                    }
                }
                // Items dropped by a flush-mode note are reported here, not in onDone, and count the same.
                override fun onStop(utteranceId: String?, interrupted: Boolean) = onDone(utteranceId)
            })
        }
    }

    /**
     * Two 250 ms pulses separated by a 200 ms gap, with no initial delay; the repeat index -1
     * plays the pattern once.
     */
    private fun triggerVibration() {
        val vibrator = getSystemService(Vibrator::class.java)
        val pattern = longArrayOf(0, 250, 200, 250)
        val effect = VibrationEffect.createWaveform(pattern, -1)
        vibrator.vibrate(effect)
    }

    /**
     * Each ping request gives up after five seconds at the connect, write or read stage, and
     * sendPing's failure callback ignores the error.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    
    private val pingUrl = "https://tracker.example/api/user/ping"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MorecambeWalks:TrackingWakeLock")
        wakeLock?.acquire()
        
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // ToneGenerator construction can throw; the field then stays null and the beep fallback in
        // playDefaultChimes makes no sound.
        try {
            toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // ANDROID_ID is fetched only when no device id is already set, so an existing id is kept;
        // checkLiveStreaming sends nothing while the id is blank.
        if (TrackingManager.deviceId.isBlank()) {
            TrackingManager.deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }
        
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        
        // The channel must exist before onStartCommand posts the foreground notification on it.
        createNotificationChannel()
        
        TrackingManager.loadPersistedPoints(this)
        
        // The engine initialises asynchronously and calls onInit on this service when it is done.
        tts = TextToSpeech(this, this)

        // Init SoundPool
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // One stream is enough because only the single chime sound is played through this pool.
        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(audioAttributes)
            .build()
        // getIdentifier returns 0 when no such raw resource exists, in which case chimeSoundId
        // stays 0.
        val soundResId = resources.getIdentifier("waypoint_chime", "raw", packageName)
        if (soundResId != 0) {
            chimeSoundId = soundPool?.load(this, soundResId, 1) ?: 0
        }
    }

    /**
     * Low importance keeps the ongoing tracking notification from making a sound; both
     * notification builders post to this channel id.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            "location_tracking",
            "Location Tracking",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        // Falls back to placeholder text until checkProximityAlerts has set a distance text.
        val distanceText = TrackingManager.distanceToNext.value ?: "Recording your walk..."
        return NotificationCompat.Builder(this, "location_tracking")
            .setContentTitle("Morecambe Walks")
            .setContentText(distanceText)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }

    /**
     * The request object is built once and then reused, so the same instance can later be passed
     * to abandonAudioFocusRequest. The gain lets other audio duck rather than stop, delayed gain
     * is accepted, and the focus change listener ignores every change.
     */
    private fun requestAudioFocus() {
        val gain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        if (focusRequest == null || focusRequest?.focusGain != gain) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            focusRequest = AudioFocusRequest.Builder(gain)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener {}
                .build()
        }
        audioManager?.requestAudioFocus(focusRequest!!)
    }

    /**
     * Called when the speech count falls to zero, when a chime ends without speech, and in
     * onDestroy; it does nothing if focus was never requested.
     */
    private fun abandonAudioFocus() {
        focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
    }

    /**
     * Releases the wake lock, location updates, players and speech engine; cancelling serviceScope
     * also stops any chime, speech or delayed-stop coroutine that is still waiting.
     */
    override fun onDestroy() {
        super.onDestroy()
        wakeLock?.let { if (it.isHeld) it.release() }
        abandonAudioFocus()
        stopTracking()
        trackingJob?.cancel()
        serviceScope.cancel()
        toneGenerator?.release()
        soundPool?.release()
        tts?.stop()
        tts?.shutdown()
    }

    /**
     * A STOP_SERVICE intent is handled before startForeground and returns early, never reaching
     * startTracking. Every other start posts the foreground notification, runs the action's
     * one-off task and then makes sure location updates are running.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "STOP_SERVICE") {
            // Attempt a final ping before stopping
            try {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Prefers the service's last effective fix, then the system's last GPS fix, then
                // the network fix; any exception, including a missing permission, just skips the
                // final ping.
                val lastLoc = lastKnownLocation 
                    ?: locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) 
                    ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                
                lastLoc?.let { sendPing(it) }
            } catch (e: Exception) {}
            
            stopTracking()
            
            // If a message is passed, speak it and wait before stopping the service
            val messageToSpeak = intent.getStringExtra("note")
            if (messageToSpeak != null && isTtsReady) {
                // Flush mode discards anything still queued, so the stop note is heard
                // immediately.
                speakWithReplacement(messageToSpeak, TextToSpeech.QUEUE_FLUSH, "stop_note")
                // Give it a few seconds to speak before killing the service
                serviceScope.launch {
                    // Three seconds is a fixed allowance; a longer note is cut off when stopSelf
                    // leads to onDestroy shutting the engine down.
                    delay(3000)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            } else {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            
            return START_NOT_STICKY
        }

        val hasFineLocation = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarseLocation = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // The location foreground-service type is declared only when a location permission is
        // held; without one the type is 0.
        val foregroundServiceType = if (hasFineLocation || hasCoarseLocation) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0

        // If startForeground throws on API level S or later, the service stops without tracking;
        // on older levels the exception is ignored and startup continues.
        try {
            startForeground(1, createNotification(), foregroundServiceType)
        } catch (e: Exception) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                 stopSelf()
                 return START_NOT_STICKY
            }
        }
        
        // A missing or unrecognised action does nothing here and falls through to startTracking.
        when (intent?.action) {
            "SEND_PING" -> {
                // Sends an immediate ping with the best known location
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                
                // Fall back to the system's last known fixes
                try {
                    val lastLoc = lastKnownLocation 
                        ?: locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) 
                        ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    
                    // Sends a ping only when some fix is available; with no fix this action does
                    // nothing.
                    lastLoc?.let { sendPing(it) }
                } catch (e: SecurityException) { }
            }
            "MOCK_MOVE" -> {
                // Missing extras default to 0.0, so a MOCK_MOVE intent without coordinates moves
                // the test position towards latitude and longitude zero.
                val targetLat = intent.getDoubleExtra("lat", 0.0)
                val targetLon = intent.getDoubleExtra("lon", 0.0)
                val targetBearing = intent.getFloatExtra("bearing", 0f)
                // Read by the checks that run under onLocationChanged and cleared at the end of
                // it, so it silences only the recalculation started below.
                isSilentMockMove = intent.getBooleanExtra("silent", false)
                
                // Instead of moving a pin, calculate the offset from physical position
                val physical = TrackingManager.lastPhysicalLocation
                // The offsets make physical position plus offset equal the target right now, and
                // later physical movement carries on from there. For example, physical latitude
                // 10.0 and target 10.001 give latOffset 0.001. The offsets only take effect while
                // testModeEnabled is set, and they are left unchanged when there is no physical
                // fix yet.
                if (physical != null) {
                    TrackingManager.latOffset = targetLat - physical.latitude
                    TrackingManager.lonOffset = targetLon - physical.longitude
                }
                // The test bearing is stored even without a physical fix; in test mode it replaces
                // the heading used for clock-face directions.
                TrackingManager.testBearing = targetBearing
                
                // Trigger a recalculation immediately with the last physical location
                physical?.let {
                    onLocationChanged(it)
                    // Force a ping so the user location updates in the app just like GPS
                    sendPing(TrackingManager.lastRecordedLocation!!)
                }
            }
            "SPEAK_NOTE" -> {
                // A missing or blank note is ignored; before the engine is ready the note waits in
                // pendingMessage, replacing any note already waiting there.
                val note = intent.getStringExtra("note") ?: ""
                if (note.isNotBlank()) {
                    if (isTtsReady) {
                        speakWithReplacement(note, TextToSpeech.QUEUE_FLUSH, "manual_note")
                    } else {
                        pendingMessage = note
                    }
                }
            }
            "REPLAY_VOICE" -> {
                // Replays the last note handed to a chime; it is expanded again by
                // speakWithReplacement, so tags such as the distance left reflect current values.
                val note = TrackingManager.lastSpokenNote
                if (note != null && isTtsReady) {
                    speakWithReplacement(note, TextToSpeech.QUEUE_FLUSH, "replay_note")
                }
            }
            "STOP_SERVICE" -> {
                return START_NOT_STICKY
            }
        }
        
        // Runs on every non-stop start; startTracking returns early when updates are already
        // registered.
        startTracking()
        return START_STICKY
    }

    private var lastNotificationText: String? = null

    private var lastKnownLocation: Location? = null

    private var isSilentMockMove = false

    /**
     * Asks for a fix every 1000 ms with no minimum distance and at most 100 ms of batching,
     * delivered on the main looper, so onLocationChanged and everything it calls run on the main
     * thread.
     */
    private fun startTracking() {
        if (locationCallback != null) return
        
        // Always use the high-precision tracking request.
        // In Test Mode, the offsets and test bearing are applied in onLocationChanged.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
            .setMinUpdateDistanceMeters(0f) 
            .setMaxUpdateDelayMillis(100)
            .setWaitForAccurateLocation(false)
            .build()

        // One result can carry several batched fixes; each one is processed in order as a separate
        // fix.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    onLocationChanged(location)
                }
            }
        }
        
        // Without a location permission, the SecurityException is swallowed and no updates are
        // registered.
        try {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback!!, Looper.getMainLooper())
        } catch (e: SecurityException) { }
    }

    /**
     * Clearing the callback lets a later startTracking register again.
     */
    private fun stopTracking() {
        locationCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
            locationCallback = null
        }
    }

    /**
     * Entry point for every fix, whether it comes from the location callback or from MOCK_MOVE.
     * checkProximityAlerts runs first because it can advance lastReachedIndex and set the distance
     * text, which checkCrossTrackError and updateNotification then use.
     */
    private fun onLocationChanged(location: Location) {
        // Always keep track of the TRUE physical location for the offset math
        if (location.provider != "mock") {
            // Fixes whose provider is named "mock" are kept out, so the MOCK_MOVE offset is always
            // measured from a real fix.
            TrackingManager.lastPhysicalLocation = location
        }

        // In test mode a shifted copy is made, so the raw fix stored above keeps its real
        // coordinates.
        val effectiveLocation = if (TrackingManager.testModeEnabled) {
            Location(location).apply {
                latitude = location.latitude + TrackingManager.latOffset
                longitude = location.longitude + TrackingManager.lonOffset
            }
        } else {
            location
        }
        
        // Both this field and the shared one hold the shifted position, which is what pings and
        // the <C> speech tag use.
        lastKnownLocation = effectiveLocation
        TrackingManager.lastRecordedLocation = effectiveLocation
        
        // Check progress and alerts using logic that respects waypoint order
        checkProximityAlerts(effectiveLocation)
        checkCrossTrackError(effectiveLocation)
        checkLiveStreaming(effectiveLocation)
        updateNotification(effectiveLocation)
        
        // Reset the flag so that physical movements still trigger chimes normally
        isSilentMockMove = false
    }

    /**
     * Compares the fix with the leg from the last reached waypoint to the next one. It may move
     * the target ahead when a later waypoint is clearly closer; otherwise it measures the sideways
     * distance from the leg and raises spoken and haptic off-route alerts with clock-face
     * directions. Counters, the last distance, the last XTE and the alert time persist between
     * fixes in TrackingManager.
     */
    private fun checkCrossTrackError(location: Location) {
        val lastIndex = TrackingManager.lastReachedIndex
        val points = TrackingManager.loadedRoutePoints
        
        // Reset off-track state if no walk is active
        if (lastIndex < 0 || points.isEmpty()) {
            TrackingManager.offTrackCounter = 0
            TrackingManager.distanceIncreaseCounter = 0
            return
        }

        // On a circular route the leg after the last waypoint leads back to waypoint 0; on a
        // linear route no leg is left, so the off-track state is cleared.
        var nextIndex = lastIndex + 1
        if (nextIndex >= points.size) {
            if (TrackingManager.isCircular) {
                nextIndex = 0
            } else {
                // Reset off-track state if we are at the end
                TrackingManager.offTrackCounter = 0
                TrackingManager.distanceIncreaseCounter = 0
                return
            }
        }

        val p1Geo = points[lastIndex].geoPoint
        val p2Geo = points[nextIndex].geoPoint
        
        val p1 = Location("").apply { latitude = p1Geo.latitude; longitude = p1Geo.longitude }
        val p2 = Location("").apply { latitude = p2Geo.latitude; longitude = p2Geo.longitude }
        
        // Calculate distance to target waypoint
        val currentDistanceToNext = location.distanceTo(p2).toDouble()

        // Predictive "Look-ahead": If we are clearly closing in on a WAYPOINT even if not "reached" yet
        for (skip in 1..3) {
            // Looks up to three waypoints beyond the target, wrapping on circular routes. A jump
            // needs two things: a waypoint nearer than 70% of the target distance, and a target
            // distance that has grown since the previous fix. For example, with the target 200 m
            // away (190 m on the last fix) and the waypoint two ahead at 120 m, 120 < 140 holds,
            // so that waypoint becomes the target.
            val skipIndex = if (TrackingManager.isCircular) (nextIndex + skip) % points.size else nextIndex + skip
            if (skipIndex < points.size && (skipIndex != nextIndex || TrackingManager.isCircular)) {
                val skipGeo = points[skipIndex].geoPoint
                val skipLoc = Location("").apply { latitude = skipGeo.latitude; longitude = skipGeo.longitude }
                val distanceToSkip = location.distanceTo(skipLoc)
                
                // Advancement Trigger: If a subsequent waypoint is nearer than 70% of the distance to the current target AND we are moving away from the current target
                if (distanceToSkip < (currentDistanceToNext * 0.7)) {
                    if (currentDistanceToNext > TrackingManager.lastDistanceToNext && TrackingManager.lastDistanceToNext > 0) {
                        // Setting the reached index to the waypoint before skipIndex makes
                        // skipIndex the next target; for index 0 on a circular route, that is the
                        // last waypoint. The early return also leaves lastDistanceToNext and
                        // lastXte as they were on the previous fix.
                        TrackingManager.lastReachedIndex = if (skipIndex == 0) points.size - 1 else skipIndex - 1
                        // Reset the distance increase counter when skipping ahead successfully
                        TrackingManager.distanceIncreaseCounter = 0 
                        return // Let the loop re-calculate next tick with the new index
                    }
                }
            }
        }

        // Standard XTE Logic
        val d13 = p1.distanceTo(location).toDouble()
        val theta13 = p1.bearingTo(location).toDouble()
        val theta12 = p1.bearingTo(p2).toDouble()
        
        // Calculate angle difference normalised to -180..180 degrees
        var diffDegrees = theta13 - theta12
        // bearingTo gives -180..180, so the raw difference lies in -360..360; folding it back
        // keeps the smaller turn, for example 170 - (-170) = 340 becomes -20.
        while (diffDegrees > 180) diffDegrees -= 360
        while (diffDegrees < -180) diffDegrees += 360
        
        // Cross-track distance: how far left or right of the line (abs value for display)
        val xte = Math.abs(kotlin.math.sin(Math.toRadians(diffDegrees)) * d13)

        // Within 10 m of the waypoint just reached, the angle is unreliable, so all off-route
        // state is cleared instead of measured.
        if (d13 < 10.0) {
            // Close to line start, resets
            TrackingManager.offTrackCounter = 0
            TrackingManager.distanceIncreaseCounter = 0
            TrackingManager.isOffRouteAlerted = false
        } else if (xte > TrackingManager.offTrackDistanceThreshold) {
            // Counts fixes beyond the threshold since the last reset; only the near-start branch
            // and the back-on-line branch reset it.
            TrackingManager.offTrackCounter++
            
            // Increase Detection: Are we getting further from the target waypoint while off-route?
            if (TrackingManager.isOffRouteAlerted) {
                // Tracked only after the first alert, this counter drives repeat warnings; an
                // unchanged XTE leaves it as it is.
                if (xte > TrackingManager.lastXte) {
                    TrackingManager.distanceIncreaseCounter++
                } else if (xte < TrackingManager.lastXte) {
                    // Reset counter if we are actually progressing (closing XTE)
                    TrackingManager.distanceIncreaseCounter = 0
                }
            }

            // Compass/Clock calculation
            val bearingToTarget = location.bearingTo(p2)
            // In test mode the heading comes from the MOCK_MOVE bearing; otherwise it is the fix's
            // own bearing of travel.
            val deviceHeading = if (TrackingManager.testModeEnabled) TrackingManager.testBearing else location.bearing
            
            // This is the target's bearing relative to the heading, in the range 0..360. bearingTo is
            // -180..180 and the heading 0..360, so adding 720 first keeps the % result from going negative.
            val relativeBearingTarget = (bearingToTarget - deviceHeading + 720f) % 360f
            // Clock mapping: 0-15 is 12, 15-45 is 1, etc.
            var clockFaceTarget = ((relativeBearingTarget + 15f) / 30f).toInt()
            if (clockFaceTarget == 0) clockFaceTarget = 12
            if (clockFaceTarget > 12) clockFaceTarget -= 12

            // Calculate following waypoint (the one after target)
            var clockFaceFollowing: Int? = null
            // The waypoint after the target, wrapping on a circular route; on a linear route past
            // the end there is none, and only the target is announced.
            val followingIndex = if (TrackingManager.isCircular) (nextIndex + 1) % points.size else nextIndex + 1
            if (followingIndex < points.size && (followingIndex != nextIndex || TrackingManager.isCircular)) {
                val followingGeo = points[followingIndex].geoPoint
                val followingLoc = Location("").apply { latitude = followingGeo.latitude; longitude = followingGeo.longitude }
                val bearingToFollowing = location.bearingTo(followingLoc)
                val relBearingFollowing = (bearingToFollowing - deviceHeading + 720f) % 360f
                var clockFace = ((relBearingFollowing + 15f) / 30f).toInt()
                if (clockFace == 0) clockFace = 12
                if (clockFace > 12) clockFace -= 12
                clockFaceFollowing = clockFace
            }

            // A repeat warning needs an earlier alert plus three rises in XTE since that alert or
            // since the counter was last reset.
            val moving = TrackingManager.isOffRouteAlerted && TrackingManager.distanceIncreaseCounter >= 3
            val timeSinceLastAlert = System.currentTimeMillis() - TrackingManager.lastOffRouteAlertTime

            // ONLY alert or trigger if we are NOT at the 12 position
            val isAt12 = (clockFaceTarget == 12)

            // The first alert fires on any fix at or past the threshold, so a fix blocked by the
            // cooldown or the 12 o'clock check only delays it. Repeats need three straight
            // increases in XTE after an alert has been given.
            val shouldAlert = (TrackingManager.offTrackCounter >= TrackingManager.offTrackCountThreshold && !TrackingManager.isOffRouteAlerted) ||
                             (moving) // Only repeat if moving AND cooldown passed

            // Alerts are at least 10 seconds apart and are never given while the target is
            // straight ahead. Setting the alerted flag stops the first-alert condition from firing
            // again until the walker comes back on line.
            if (shouldAlert && timeSinceLastAlert > 10000 && !isAt12) {
                TrackingManager.isOffRouteAlerted = true
                TrackingManager.distanceIncreaseCounter = 0 // Reset for next check
                TrackingManager.lastOffRouteAlertTime = System.currentTimeMillis()
                
                // Example: 1530 m is spoken as "1.5 kilometres", and 850 m as "850 metres".
                val distanceStr = if (currentDistanceToNext > 1000) {
                    String.format("%.1f kilometres", currentDistanceToNext / 1000.0)
                } else {
                    "${currentDistanceToNext.toInt()} metres"
                }
                
                // The following waypoint is mentioned only when it lies at a different hour from
                // the target.
                val directionMsg = if (clockFaceFollowing != null && clockFaceFollowing != clockFaceTarget) {
                    "Target waypoint at $clockFaceTarget o'clock, then next at $clockFaceFollowing o'clock"
                } else {
                    "Next waypoint at $clockFaceTarget o'clock"
                }

                // Sound and speech run off the main thread. A silent test move suppresses focus,
                // vibration and speech, but the alert state above is still updated.
                serviceScope.launch {
                    if (!isSilentMockMove) {
                        requestAudioFocus()
                        triggerVibration()
                        if (TrackingManager.voicePromptsEnabled && isTtsReady) {
                            val prefix = if (moving) "Still off route. " else "Off route warning. "
                            val baseMsg = "$prefix$directionMsg, $distanceStr away"
                            // Added to the queue rather than flushing it, so an off-route warning
                            // never cuts off a waypoint note that is already being spoken.
                            speakWithReplacement(baseMsg, TextToSpeech.QUEUE_ADD, "off_route")
                        }
                    }
                }
            } else if (isAt12) {
                // Heading straight at the target: no alert, and the increase counter starts over
                TrackingManager.distanceIncreaseCounter = 0
            }
        } else if (xte < TrackingManager.offTrackDistanceThreshold * 0.7) {
            TrackingManager.offTrackCounter = 0
            TrackingManager.distanceIncreaseCounter = 0
            TrackingManager.isOffRouteAlerted = false
        }
        // Saved for the next fix: the look-ahead compares against lastDistanceToNext, and the
        // increase counter compares against lastXte.
        TrackingManager.lastDistanceToNext = currentDistanceToNext
        TrackingManager.lastXte = xte
    }

    /**
     * Reposts under id 1, the id passed to startForeground, so the foreground notification is
     * replaced rather than a second one added; identical text is skipped to avoid reposting.
     */
    private fun updateNotification(location: Location) {
        val distanceText = TrackingManager.distanceToNext.value ?: "Tracking active..."
        if (distanceText == lastNotificationText) return
        lastNotificationText = distanceText
        
        val notification = NotificationCompat.Builder(this, "location_tracking")
            .setContentTitle("Morecambe Walks")
            .setContentText(distanceText)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setSilent(true) // Ensure no sound/haptics on background updates
            .build()
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(1, notification)
    }

    /**
     * Marks any unalerted waypoint within the proximity distance as reached and chimes for it. It
     * then finds the next unreached waypoint to set the distance text and the remaining distance
     * along the route. Every waypoint is tested, not only the next one, so waypoints can be
     * reached out of order, and the last one reached in a fix sets lastReachedIndex.
     */
    private fun checkProximityAlerts(location: Location) {
        // 1. Check for reaching waypoints (10m)
        TrackingManager.loadedRoutePoints.forEachIndexed { index, point ->
            if (!point.hasBeenAlerted) {
                val loc = Location("").apply {
                    latitude = point.geoPoint.latitude
                    longitude = point.geoPoint.longitude
                }
                if (location.distanceTo(loc) < BuildConfig.PROXIMITY_ALERT_DISTANCE) {
                    // Marked before the chime so the same waypoint never triggers twice;
                    // lastReachedIndex moves to it even when it lies behind the previous value.
                    TrackingManager.loadedRoutePoints[index].hasBeenAlerted = true
                    TrackingManager.lastReachedIndex = index
                    playChimes(point.note)
                }
            }
        }

        // 2. Find the immediate next unreached waypoint to calculate precise distance
        var nextUnreachedIndex = -1
        val size = TrackingManager.loadedRoutePoints.size
        
        // Look forward from the last reached index
        for (i in (TrackingManager.lastReachedIndex + 1) until size) {
            if (!TrackingManager.loadedRoutePoints[i].hasBeenAlerted) {
                nextUnreachedIndex = i
                break
            }
        }
        
        // If we are a loop and didn't find any unreached ahead, check from start (index 0)
        if (nextUnreachedIndex == -1 && TrackingManager.isCircular) {
            // With nothing reached, the range 0..-1 is empty, so this wrap-around search only runs
            // after some waypoint has been reached.
            for (i in 0..TrackingManager.lastReachedIndex) {
                if (!TrackingManager.loadedRoutePoints[i].hasBeenAlerted) {
                    nextUnreachedIndex = i
                    break
                }
            }
        }

        if (nextUnreachedIndex != -1) {
            val nextWaypoint = TrackingManager.loadedRoutePoints[nextUnreachedIndex]
            val nextWaypointLoc = Location("").apply {
                latitude = nextWaypoint.geoPoint.latitude
                longitude = nextWaypoint.geoPoint.longitude
            }
            val dist = location.distanceTo(nextWaypointLoc) // Straight-line distance
            
            // Format string correctly
            val distStr = if (dist > 1000) {
                // Example: 2345.6 m shows as "2.3 km", and 812.9 m as "812 m".
                String.format("%.1f km", dist / 1000.0)
            } else {
                "${dist.toInt()} m"
            }
            TrackingManager.distanceToNext.value = "Next: $distStr"
            
            // Update remainingDistance for the Walks screen
            // This is dist (to next wp) + sum of distances from that wp onwards
            var accumulatedDist = dist.toDouble()
            var lastFoundIndex = nextUnreachedIndex
            var count = 1
            val totalWps = TrackingManager.loadedRoutePoints.size

            while (count < totalWps) {
                val currentWp = TrackingManager.loadedRoutePoints[lastFoundIndex].geoPoint
                val nextIdx = (lastFoundIndex + 1) % totalWps
                
                // Stop if we hit an already alerted point (end of current segment)
                if (TrackingManager.loadedRoutePoints[nextIdx].hasBeenAlerted) break
                if (!TrackingManager.isCircular && nextIdx == 0) break // Linear end

                val nextWp = TrackingManager.loadedRoutePoints[nextIdx].geoPoint
                val l1 = Location("").apply { latitude = currentWp.latitude; longitude = currentWp.longitude }
                val l2 = Location("").apply { latitude = nextWp.latitude; longitude = nextWp.longitude }
                accumulatedDist += l1.distanceTo(l2)
                
                lastFoundIndex = nextIdx
                count++
            }
            
            // Converts metres to miles; 1609 m gives about 1.0 mile.
            val finalMiles = 0.000621371 * accumulatedDist
            
            // Before the first waypoint is reached, clamp to the walk's total distance
            if (TrackingManager.lastReachedIndex == -1) {
                // Ensure remaining doesn't jump erratically if we are just walking around the start area
                TrackingManager.remainingDistance = min(TrackingManager.totalDistance, finalMiles)
                
                // If we've walked significantly past where we started but haven't reached wp 1,
                // we should transition out of the 'at start' clamp
                if (finalMiles > TrackingManager.totalDistance + 0.1) {
                    // Example with a 3.0 mile walk: a computed 3.05 miles is held at 3.0 by the
                    // min above, while 3.2 is more than 3.1 and replaces it.
                    TrackingManager.remainingDistance = finalMiles
                }
            } else {
                TrackingManager.remainingDistance = finalMiles
            }
        } else {
            // Nothing to tell, we finished.
            TrackingManager.distanceToNext.value = null
            // Reached when every waypoint is marked, or on a linear route when none is left after
            // the last reached one; the notification then shows its placeholder text.
            TrackingManager.remainingDistance = 0.0
        }
    }

    /**
     * Expands placeholder tags into spoken text, then splits the result at pause tags and queues
     * each part on the engine: text parts as SSML speech, pause tags as silent utterances. The
     * caller's queue mode applies only to the first spoken part; every later part and pause is
     * added behind it. Each item raises pendingSpeechCount before it is queued, and the progress
     * listener set in onInit lowers it, releasing audio focus at zero.
     */
    private fun speakWithReplacement(text: String, queueMode: Int, utteranceId: String) {
        // The name placeholders match regardless of case and gain a full stop, which
        // convertSegmentToSsml later turns into a pause.
        var processedText = text.replace("<USER>", "${TrackingManager.userName}.", ignoreCase = true)
        
        // Handle <U> as a shortcut for username with period
        processedText = processedText.replace("<U>", "${TrackingManager.userName}.", ignoreCase = true)

        // Handle <PHOTO> and <WP> replacements
        processedText = processedText
            .replace("<PHOTO>", "Please take a photo at this point, it can be a selfie if you like. Warning: The photo will be uploaded to our server and be publicly viewable..", ignoreCase = true)
            .replace("<WP>", "", ignoreCase = true)

        // Handle (x) references to waypoints (e.g., "This is waypoint (1)" becomes "This is waypoint 1")
        val wpRefRegex = "This is waypoint \\((\\d+)\\)".toRegex(RegexOption.IGNORE_CASE)
        // Only this exact phrase with a bracketed number is rewritten; other bracketed numbers are
        // left as they are.
        processedText = processedText.replace(wpRefRegex) { "This is waypoint ${it.groupValues[1]}" }

        // Handle <WELCOME> and <W> replacements
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // By the device clock, hours 0 to 11 are morning, 12 to 16 afternoon, and 17 to 23
        // evening.
        val greeting = when {
            hour in 0..11 -> "Good morning"
            hour in 12..16 -> "Good afternoon"
            else -> "Good evening"
        }
        val title = TrackingManager.currentWalkName ?: "this walk"
        // Example: 2.5 miles becomes "2 point 5". Writing the decimal point as a word also keeps
        // convertSegmentToSsml from turning the dot into a half-second break.
        val distStr = String.format("%.1f", TrackingManager.totalDistance).replace(".", " point ")
        val welcomeMsg = "$greeting ${TrackingManager.userName}. Welcome to $title, this walk is $distStr miles long."
        processedText = processedText.replace("<WELCOME>", "$welcomeMsg.", ignoreCase = true)
            .replace("<W>", "$welcomeMsg.", ignoreCase = true)
            
            // Handle <TOTDIST> and <T> replacements
            val totDistMsg = "Walk distance $distStr miles"
            processedText = processedText.replace("<TOTDIST>", "$totDistMsg.", ignoreCase = true)
                .replace("<T>", "$totDistMsg.", ignoreCase = true)
                
                // Handle <DISTLEFT> and <D> replacements
                val remStr = String.format("%.1f", TrackingManager.remainingDistance).replace(".", " point ")
                val leftMsg = "You have $remStr miles to go, to your destination"
                processedText = processedText.replace("<DISTLEFT>", "$leftMsg.", ignoreCase = true)
                    .replace("<D>", "$leftMsg.", ignoreCase = true)

                    // Handle <C> (Compass/Direction to next waypoint)
                    val nextWpIdx = if (TrackingManager.isCircular && TrackingManager.loadedRoutePoints.isNotEmpty()) {
                        (TrackingManager.lastReachedIndex + 1) % TrackingManager.loadedRoutePoints.size
                    } else {
                        TrackingManager.lastReachedIndex + 1
                    }
                    
                    // The next waypoint follows the last reached one, wrapping on circular routes;
                    // with nothing reached, it is waypoint 0.
                    if (nextWpIdx >= 0 && nextWpIdx < TrackingManager.loadedRoutePoints.size) {
                        val nextWp = TrackingManager.loadedRoutePoints[nextWpIdx].geoPoint
                        val lastLocation = TrackingManager.lastRecordedLocation
                        if (lastLocation != null) {
                            val nextWpLoc = Location("").apply {
                                latitude = nextWp.latitude
                                longitude = nextWp.longitude
                            }
                            val bearing = lastLocation.bearingTo(nextWpLoc).toInt()
                            // bearingTo gives -180..180, so adding 360 and taking the remainder
                            // yields 0..359; for example, -90 becomes 270 degrees.
                            val correctedBearing = (bearing + 360) % 360
                            processedText = processedText.replace("<C>", "next waypoint, $correctedBearing degrees.", ignoreCase = true)
                        }
                    } else {
                        processedText = processedText.replace("<C>", "", ignoreCase = true)
                    }

                    // --- Phonetic Replacement ---
                    // Spell out local place names phonetically
                    val phonetics = mapOf(
                        "Morecambe" to "Mor-cum",
                        "Heysham" to "Hee-shum",
                        "Bare" to "Bear"
                    )
                    // Each key is replaced as a plain substring, ignoring case, wherever it
                    // appears in the text.
                    phonetics.forEach { (word, fix) ->
                        processedText = processedText.replace(word, fix, ignoreCase = true)
                    }

                    // --- Tight Phonetic Separation ---
                    processedText = processedText.replace("\\s*<T>\\s*".toRegex(RegexOption.IGNORE_CASE), "-")

                    // --- Enhanced SSML Transformation ---
                    // Handles both <ms> and <W#> tags
                    val specialTagRegex = "<(\\d+)>|<W(\\d+)>".toRegex(RegexOption.IGNORE_CASE)
                    // Splits the text into plain segments and pause tags, keeping each tag as its
                    // own segment. "<500>" is a pause in milliseconds and "<W2>" a pause in
                    // seconds. For example, "Hello<500>there<W2>" yields "Hello", "<500>", "there"
                    // and "<W2>".
                    val matches = specialTagRegex.findAll(processedText)
                    val segments = mutableListOf<String>()
                    var lastIndex = 0

                    matches.forEach { matchResult ->
                        if (matchResult.range.first > lastIndex) {
                            segments.add(processedText.substring(lastIndex, matchResult.range.first))
                        }
                        segments.add(matchResult.value)
                        lastIndex = matchResult.range.last + 1
                    }
                    if (lastIndex < processedText.length) {
                        segments.add(processedText.substring(lastIndex))
                    }

                    // Only the first spoken segment uses the caller's mode. A flush there clears
                    // earlier items, and the rest are appended so the message does not cut itself
                    // off.
                    var currentQueueMode = queueMode

                    // One Bundle carrying the caller's utterance id is shared by every spoken
                    // segment, so callbacks cannot tell the segments apart; the count, not the id,
                    // decides when focus is released.
                    val params = Bundle().apply {
                        putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
                    }

                    segments.forEach { segment ->
                        val cleanSegment = segment.trim()
                        // Trimming is used only for the blank test and for tag matching; the
                        // untrimmed segment is what gets converted and spoken.
                        if (cleanSegment.isBlank()) return@forEach

                        val msMatch = "<(\\d+)>".toRegex().matchEntire(cleanSegment)
                        val waitMatch = "<W(\\d+)>".toRegex(RegexOption.IGNORE_CASE).matchEntire(cleanSegment)

                        when {
                            msMatch != null -> {
                                val duration = msMatch.groupValues[1].toLong()
                                // Incremented before queuing, so a fast completion callback cannot
                                // see a count that leaves this item out; each pause produces its
                                // own completion callback.
                                pendingSpeechCount.incrementAndGet()
                                tts?.playSilentUtterance(duration, TextToSpeech.QUEUE_ADD, "${utteranceId}_pause")
                            }
                            waitMatch != null -> {
                                // Example: "<W2>" becomes a 2000 ms pause.
                                val duration = waitMatch.groupValues[1].toLong() * 1000L
                                pendingSpeechCount.incrementAndGet()
                                tts?.playSilentUtterance(duration, TextToSpeech.QUEUE_ADD, "${utteranceId}_pause")
                            }
                            else -> {
                                // Text segments go through convertSegmentToSsml, which wraps them
                                // in a speak element with breaks for punctuation.
                                val ssmlSegment = convertSegmentToSsml(segment)
                                pendingSpeechCount.incrementAndGet()
                                tts?.speak(ssmlSegment, currentQueueMode, params, utteranceId)
                                currentQueueMode = TextToSpeech.QUEUE_ADD
                            }
                        }
                    }
                }

                /**
                 * Turns plain text into SSML. XML characters are escaped first so leftover angle
                 * brackets or ampersands cannot form markup, with the ampersand done first so the
                 * new entities are not escaped again. Runs of dots then become 500 ms breaks and
                 * runs of commas 200 ms breaks. Finally, escaped single-letter tags E, H, L, F or
                 * S are removed along with the spaces after them. For example, "Hi, there."
                 * becomes "<speak>Hi<break time="200ms"/> there<break time="500ms"/></speak>".
                 */
                private fun convertSegmentToSsml(input: String): String {
        // Escape XML characters
        var processed = input
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

        // 1. Dot/Ellipsis replacement with long break
        // Matches ".", "..", "..." etc.
        processed = processed.replace("\\.+".toRegex(), "<break time=\"500ms\"/>")

        // 2. Comma replacement with small break
        processed = processed.replace(",+".toRegex(), "<break time=\"200ms\"/>")

        // 3. Handle tags and remove them from the text
        val tagPattern = "&lt;([EHLFS])&gt;\\s*".toRegex(RegexOption.IGNORE_CASE)

        // The tags are matched in escaped form because the escaping above has already rewritten
        // their brackets.
        processed = processed.replace(tagPattern, "")

        return "<speak>$processed</speak>"
    }


    /**
     * Runs when a waypoint is reached. Unless the move is silent, it plays a custom or default
     * chime with vibration and audio focus. It then shows the note in the UI, speaks it if voice
     * prompts are on, and clears it from the UI 20 seconds later. A blank note only cancels the
     * pending clear-up and does nothing else.
     */
    private fun playChimes(note: String) {
        alertJob?.cancel()
        if (note.isBlank()) return

        // How long, in milliseconds, the note stays on screen.
        val alertDuration = 20000L
        // The flag is read now: onLocationChanged clears it before this coroutine runs.
        val silent = isSilentMockMove
        serviceScope.launch {
            if (!silent) {
                // Request audio focus in the background
                requestAudioFocus()
                triggerVibration()

                // A user-chosen chime plays with alarm usage through its own MediaPlayer; if
                // opening, preparing or starting it fails, the player is released and the default
                // chime plays instead.
                val uriString = TrackingManager.customChimeUri
                if (!uriString.isNullOrBlank()) {
                    val mediaPlayer = MediaPlayer()
                    try {
                        val uri = Uri.parse(uriString)
                        mediaPlayer.setDataSource(applicationContext, uri)
                        mediaPlayer.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        // prepare blocks until the player is ready; this coroutine runs on the IO
                        // dispatcher, not the main thread.
                        mediaPlayer.prepare() // In background
                        mediaPlayer.start()
                        
                        // The player releases itself once playback ends. If start fails, the catch
                        // releases it and falls back to the default chime.
                        mediaPlayer.setOnCompletionListener { it.release() }
                    } catch (e: Exception) {
                        mediaPlayer.release()
                        playDefaultChimes()
                    }
                } else {
                    playDefaultChimes()
                }
            }
            
            // Update UI
            withContext(Dispatchers.Main) {
                // Posted on the main thread; the photo flag is taken from the raw note, before
                // speakWithReplacement expands the tag.
                TrackingManager.activeWaypointNote.value = note
                TrackingManager.lastSpokenNote = note
                TrackingManager.photoPromptActive = note.contains("<PHOTO>")
            }
            
            // Without speech, focus is held for one second so a non-silent chime can finish, then
            // released; with speech, the progress listener releases it once the queue drains.
            if (!TrackingManager.voicePromptsEnabled || !isTtsReady) {
                if (!silent) delay(1000) 
                abandonAudioFocus()
            } else {
                // If it's a mock move, zero delay! Speak immediately.
                if (!silent) {
                    // A short gap separates the chime from the spoken note.
                    delay(300) 
                }

                // --- Stuttering Detection ---
                // Only stutter if the engine has been talking for longer than 10 seconds
                val isCooldownOver = System.currentTimeMillis() - lastSpeechStartTime > 10000L
                
                // lastSpeechStartTime is 0 before any speech, so the cooldown always counts as
                // over until the engine has started an utterance.
                if (tts?.isSpeaking == true && isCooldownOver) {
                    speakWithReplacement(BuildConfig.TTS_WAIT_SNIPPET, TextToSpeech.QUEUE_ADD, "wait_snippet")
                }

                // Three or more items still counted, pauses included, add a configured slow-down
                // message ahead of the note.
                if (pendingSpeechCount.get() >= 3) {
                    speakWithReplacement(BuildConfig.TTS_SLOW_DOWN_MESSAGE, TextToSpeech.QUEUE_ADD, "slow_down")
                }
                
                // Queued behind everything else, so an off-route warning or an earlier note is
                // never cut short by this one.
                speakWithReplacement(note, TextToSpeech.QUEUE_ADD, "waypoint_note")
            }

            // UI Cleanup
            alertJob = serviceScope.launch {
                // Started only after the chime and speech have been queued, so the 20 seconds
                // count from then; a later playChimes cancels it through alertJob.
                delay(alertDuration)
                withContext(Dispatchers.Main) {
                    TrackingManager.activeWaypointNote.value = null
                    TrackingManager.photoPromptActive = false
                }
            }
        }
    }

    /**
     * Set in onCreate; null only before then.
     */
    private var audioManager: AudioManager? = null
    /**
     * Wall-clock start of the latest utterance, written by the progress listener.
     */
    private var lastSpeechStartTime: Long = 0
    /**
     * Built on first use by requestAudioFocus and kept for abandonAudioFocus.
     */
    private var focusRequest: AudioFocusRequest? = null

    /**
     * Plays the loaded chime and waits 750 ms; without a loaded chime, it plays two 250 ms beeps
     * 450 ms apart and then waits 300 ms. The waits let the sound play out before playChimes moves
     * on.
     */
    private suspend fun playDefaultChimes() {
        if (chimeSoundId != 0) {
            soundPool?.play(chimeSoundId, 1f, 1f, 1, 0, 1f)
            delay(750)
        } else {
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 250)
            delay(450)
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 250)
            delay(300)
        }
    }
    /**
     * Counts queued speech items and pauses. It is atomic because it is raised from main-thread
     * and IO-coroutine callers and lowered from the engine's progress callbacks.
     */
    private val pendingSpeechCount = AtomicInteger(0)

    /**
     * State for checkLiveStreaming: whether the first ping has gone out, when the walker last
     * moved, and the location and time of the last three-second sample.
     */
    private var hasSentFirstPing = false
    private var lastMovementTime = 0L
    private var lastCheckLocation: Location? = null
    private var lastCheckTime = 0L

    /**
     * Decides which fixes are sent to the server and, while logging, recorded. It skips fixes
     * worse than 40 m accuracy, fixes while standing still, and any fix when no device id is set.
     * After the first moving fix, a fix is sent only when samples at least three seconds apart
     * show movement of the recording distance and the recent bearings agree within the recording
     * angle.
     */
    private fun checkLiveStreaming(location: Location) {
        // 1. Basic sanity checks for streaming (exclude bad accuracy or unset ID)
        if (TrackingManager.deviceId.isBlank() || (location.hasAccuracy() && location.accuracy > 40f)) return

        // Standing still: forget the bearing history after a minute without movement
        if (location.hasSpeed() && location.speed < 0.3f) {
            // Below 0.3 m/s counts as standing still; the bearing history is dropped only once a
            // minute has passed since the last moving fix, so a short stop keeps it.
            if (System.currentTimeMillis() - lastMovementTime > 60000) {
                TrackingManager.recentBearings.clear()
            }
            return
        }
        lastMovementTime = System.currentTimeMillis()

        // The first moving fix is always sent
        if (!hasSentFirstPing) {
            hasSentFirstPing = true
            // The first moving fix goes out straight away, without waiting for a sample or a
            // consistent bearing.
            sendPing(location)
            return
        }

        // 2. Sample movement at most every 3 seconds
        val now = System.currentTimeMillis()
        // Fixes within three seconds of the last sample are ignored; the first sample only sets
        // the baseline, so no bearing exists until the second.
        val elapsedSinceLastCheck = now - lastCheckTime
        
        // Minimum 3 seconds between distance samples
        if (elapsedSinceLastCheck < 3000) return 

        val lastLoc = lastCheckLocation
        lastCheckLocation = location
        lastCheckTime = now

        if (lastLoc == null) return

        val distanceMoved = lastLoc.distanceTo(location)
        
        // If we've moved more than the 'Recording distance', we have a valid move for this window
        if (distanceMoved >= TrackingManager.recordingDistance) {
            // Keeps at most the five latest sample bearings, removing the oldest first, and needs
            // at least two before any ping is sent.
            val bearing = lastLoc.bearingTo(location)
            TrackingManager.recentBearings.add(bearing)
            if (TrackingManager.recentBearings.size > 5) TrackingManager.recentBearings.removeAt(0)
            
            if (TrackingManager.recentBearings.size >= 2) {
                // Every pair of kept bearings must lie within recordingAngle of each other, so
                // after a turn, pings stop until enough new samples in the new direction replace
                // the old ones. The history is also cleared whenever a sample shows too little
                // movement.
                if (isDirectionConsistent(TrackingManager.recentBearings, TrackingManager.recordingAngle)) {
                    // Send Ping to Server
                    sendPing(location)
                    
                    // Also handle background recording if active
                    if (TrackingManager.isLogging) {
                        // Points are recorded only for fixes that were also pinged, and each one
                        // is kept in memory and persisted as well.
                        val newPoint = RecordedPoint(
                            latitude = location.latitude,
                            longitude = location.longitude,
                            altitude = location.altitude,
                            accuracy = location.accuracy
                        )
                        TrackingManager.recordedPoints.add(newPoint)
                        TrackingManager.persistPoint(this, newPoint)
                    }
                }
            }
        } else {
            // No significant movement since the last sample
            TrackingManager.recentBearings.clear()
        }
    }

    /**
     * Compares every pair, going the shorter way round the circle: 170 and -170 from bearingTo
     * differ by 340, which folds to 20. Returns true for fewer than two bearings.
     */
    private fun isDirectionConsistent(bearings: List<Float>, threshold: Float): Boolean {
        for (i in bearings.indices) {
            for (j in i + 1 until bearings.size) {
                var bDiff = kotlin.math.abs(bearings[i] - bearings[j])
                if (bDiff > 180) bDiff = 360f - bDiff
                if (bDiff > threshold) return false
            }
        }
        return true
    }

    /**
     * Sends the fix and identity fields as query parameters of an asynchronous GET request,
     * ignoring failures. The reply lists other participants; OkHttp's callback thread parses it,
     * then the shared list is replaced on the main thread.
     */
    private fun sendPing(location: Location) {
        // A URL that cannot be parsed sends nothing.
        val httpUrl = pingUrl.toHttpUrlOrNull() ?: return
        
        // A missing walk id is sent as 0, and test mode as 1 or 0.
        val url = httpUrl.newBuilder()
            .addQueryParameter("call", "ping")
            .addQueryParameter("device_id", TrackingManager.deviceId)
            .addQueryParameter("user_name", TrackingManager.userName)
            .addQueryParameter("group_code", TrackingManager.groupCode)
            .addQueryParameter("latitude", location.latitude.toString())
            .addQueryParameter("longitude", location.longitude.toString())
            .addQueryParameter("altitude", location.altitude.toString())
            .addQueryParameter("accuracy", location.accuracy.toString())
            .addQueryParameter("bearing", location.bearing.toString())
            .addQueryParameter("test_mode", if (TrackingManager.testModeEnabled) "1" else "0")
            .addQueryParameter("walk_id", (TrackingManager.currentWalkId ?: 0).toString())
            .build()
            .toString()

        val request = Request.Builder().url(url).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                // A reply without a colon is treated as carrying no data and leaves both the name
                // and the list unchanged.
                val bodyString = response.body?.string() ?: ""
                if (bodyString.contains(":")) {
                    try {
                        val parts = bodyString.split(":")
                        var startIndex = 0
                        
                        // The response may start with USER_NAME:<name>
                        if (parts.size >= 2 && parts[0] == "USER_NAME") {
                            // A name from the server replaces the local one unless it is blank or
                            // one of two generic names, compared ignoring case.
                            val serverName = parts[1].trim()
                            if (serverName.isNotBlank() && serverName.lowercase() != "participant" && serverName.lowercase() != "anonymous") {
                                TrackingManager.userName = serverName
                            }
                            startIndex = 2
                        }
                        
                        val subParts = parts.drop(startIndex)
                        val participants = mutableListOf<OtherParticipant>()
                        var i = 0
                        // Reads records of six fields: device id, name, latitude, longitude, age
                        // in seconds and colour; a trailing incomplete record is skipped. For
                        // example, "d1:name:1.5:2.5:30:c" becomes one participant seen 30 seconds
                        // ago, unless d1 is this device.
                        while (i <= subParts.size - 6) {
                            val id = subParts[i]
                            if (id != TrackingManager.deviceId) {
                                participants.add(OtherParticipant(
                                    deviceId = id,
                                    name = subParts[i + 1],
                                    latitude = subParts[i + 2].toDouble(),
                                    longitude = subParts[i + 3].toDouble(),
                                    time = (System.currentTimeMillis() - (subParts[i + 4].toLong() * 1000)),
                                    color = subParts[i + 5]
                                ))
                            }
                            i += 6
                        }
                        // A number that fails to parse throws into the catch below, and then the
                        // list is not replaced at all.
                        CoroutineScope(Dispatchers.Main).launch {
                            TrackingManager.otherParticipants.clear()
                            TrackingManager.otherParticipants.addAll(participants)
                        }
                    } catch (e: Exception) { e.printStackTrace() }
                }
                // Closes the response after reading, also after a parse failure, since the catch
                // does not rethrow.
                response.close()
            }
        })
    }
}
