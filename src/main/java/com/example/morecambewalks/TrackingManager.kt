/*
 * Keeps the app-wide walk state in one singleton: most fields are Compose snapshot state behind
 * plain properties, so composables that read them recompose on change, while the off-route
 * counters and recording thresholds are plain fields. Recorded points live in recordedPoints and
 * in current_track.txt, one colon-separated line per point; persistPoint appends a line,
 * loadPersistedPoints rebuilds the list from the file, and clearPersistedPoints wipes both. Load
 * and append first run checkAndClearOldData, so a track last written before the latest 02:00
 * boundary is discarded along with the loaded walk. resetCurrentWalk clears route, waypoint and
 * off-route state and undoes the simulation offsets.
 */
package com.example.morecambewalks

import android.content.Context
import android.location.Location
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.Calendar
import org.osmdroid.util.GeoPoint

object TrackingManager {
    // State for Recording
    var recordedPoints = mutableStateListOf<RecordedPoint>()
    /**
     * Each private State holds the value and the public property beside it reads and writes
     * through it, so composables reading the property recompose when it changes.
     */
    private var lastSpokenNoteState = mutableStateOf<String?>(null)
    var lastSpokenNote: String?
        get() = lastSpokenNoteState.value
        set(value) { lastSpokenNoteState.value = value }
    
    private var photoPromptActiveState = mutableStateOf(false)
    var photoPromptActive: Boolean
        get() = photoPromptActiveState.value
        set(value) { photoPromptActiveState.value = value }
        
    /**
     * resetCurrentWalk sets this to a copy of lastPhysicalLocation when one is known.
     */
    private var lastRecordedLocationState = mutableStateOf<Location?>(null)
    var lastRecordedLocation: Location?
        get() = lastRecordedLocationState.value
        set(value) { lastRecordedLocationState.value = value }
    
    var otherParticipants = mutableStateListOf<OtherParticipant>()
    
    // State for Group Walks (GPX Loading)
    var loadedRoutePoints = mutableStateListOf<RoutePoint>()
    var loadedFeatures = mutableStateListOf<FeaturePoint>()
    private var currentWalkNameState = mutableStateOf<String?>(null)
    var currentWalkName: String?
        get() = currentWalkNameState.value
        set(value) { currentWalkNameState.value = value }
    
    private var currentWalkIdState = mutableStateOf<Int?>(null)
    var currentWalkId: Int?
        get() = currentWalkIdState.value
        set(value) { currentWalkIdState.value = value }
    
    private var groupCodeState = mutableStateOf("public")
    var groupCode: String
        get() = groupCodeState.value
        set(value) { groupCodeState.value = value }
    
    private var totalDistanceState = mutableStateOf(0.0)
    var totalDistance: Double
        get() = totalDistanceState.value
        set(value) { totalDistanceState.value = value }
    
    private var remainingDistanceState = mutableStateOf(0.0)
    var remainingDistance: Double
        get() = remainingDistanceState.value
        set(value) { remainingDistanceState.value = value }
    
    private var isCircularState = mutableStateOf(true)
    var isCircular: Boolean
        get() = isCircularState.value
        set(value) { isCircularState.value = value }
    
    /**
     * Exposed as raw MutableState, unlike the wrapped properties, so callers go through .value;
     * resetCurrentWalk nulls both.
     */
    var distanceToNext = mutableStateOf<String?>(null)
    var activeWaypointNote = mutableStateOf<String?>(null)
    /**
     * -1 means no route point reached yet, and resetCurrentWalk restores it; as a plain field its
     * changes do not trigger recomposition.
     */
    var lastReachedIndex = -1

    /**
     * Start from BuildConfig values and are plain fields, so runtime changes are not observed by
     * Compose.
     */
    var recordingDistance = BuildConfig.RECORDING_DISTANCE
    var recordingAngle = BuildConfig.RECORDING_ANGLE
    
    private var showRecordedTrackState = mutableStateOf(true)
    var showRecordedTrack: Boolean
        get() = showRecordedTrackState.value
        set(value) { showRecordedTrackState.value = value }

    private var showOtherParticipantsState = mutableStateOf(true)
    var showOtherParticipants: Boolean
        get() = showOtherParticipantsState.value
        set(value) { showOtherParticipantsState.value = value }

    private var showHistoryState = mutableStateOf(false)
    var showHistory: Boolean
        get() = showHistoryState.value
        set(value) { showHistoryState.value = value }
    
    var historyPoints = mutableStateListOf<GeoPoint>()
    
    // Boolean flag to control whether we are heavily populating recordedPoints
    private var isLoggingState = mutableStateOf(true)
    var isLogging: Boolean
        get() = isLoggingState.value
        set(value) { isLoggingState.value = value }

    // Boolean flag to control whether GPS is ON or OFF
    private var isTrackingEnabledState = mutableStateOf(false)
    var isTrackingEnabled: Boolean
        get() = isTrackingEnabledState.value
        set(value) { isTrackingEnabledState.value = value }
    
    private var voicePromptsEnabledState = mutableStateOf(true)
    var voicePromptsEnabled: Boolean
        get() = voicePromptsEnabledState.value
        set(value) { voicePromptsEnabledState.value = value }
    
    private var offTrackDistanceThresholdState = mutableDoubleStateOf(BuildConfig.OFF_TRACK_DISTANCE_THRESHOLD)
    var offTrackDistanceThreshold: Double
        get() = offTrackDistanceThresholdState.doubleValue
        set(value) { offTrackDistanceThresholdState.doubleValue = value }
    
    private var offTrackCountThresholdState = mutableIntStateOf(BuildConfig.OFF_TRACK_COUNT_THRESHOLD)
    var offTrackCountThreshold: Int
        get() = offTrackCountThresholdState.intValue
        set(value) { offTrackCountThresholdState.intValue = value }
    
    var customChimeUri: String? = null

    /**
     * Off-route bookkeeping is plain, non-observable state; resetCurrentWalk zeroes all six fields
     * so a new walk starts with no alert raised.
     */
    var offTrackCounter = 0
    var isOffRouteAlerted = false
    var lastDistanceToNext = 0.0
    var lastXte = 0.0
    var distanceIncreaseCounter = 0
    var lastOffRouteAlertTime = 0L
    
    var deviceId: String = ""
    var userName: String = ""
    private var userStatusState = mutableStateOf(0)
    var userStatus: Int
        get() = userStatusState.value
        set(value) { userStatusState.value = value }

    /**
     * Plain list, not observable, and not cleared by resetCurrentWalk.
     */
    val recentBearings = mutableListOf<Float>()
    
    // Simulation / Test Mode
    private var testModeEnabledState = mutableStateOf(false)
    var testModeEnabled: Boolean
        get() = testModeEnabledState.value
        set(value) { testModeEnabledState.value = value }
    
    private var testBearingState = mutableFloatStateOf(0f)
    var testBearing: Float
        get() = testBearingState.floatValue
        set(value) { testBearingState.floatValue = value }

    private var latOffsetState = mutableDoubleStateOf(0.0)
    var latOffset: Double
        get() = latOffsetState.doubleValue
        set(value) { latOffsetState.doubleValue = value }

    private var lonOffsetState = mutableDoubleStateOf(0.0)
    var lonOffset: Double
        get() = lonOffsetState.doubleValue
        set(value) { lonOffsetState.doubleValue = value }

    /**
     * Clears the saved file, recordedPoints and the loaded walk when the file predates the latest
     * 02:00. At 09:00 the cut-off is today 02:00, so a file written yesterday at 23:00 is cleared;
     * at 01:30 the cut-off is yesterday 02:00, so it is kept. isLogging is left unchanged.
     */
    private fun checkAndClearOldData(context: Context) {
        val trackFile = File(context.filesDir, "current_track.txt")
        if (!trackFile.exists()) return
        
        val lastModified = trackFile.lastModified()
        val now = Calendar.getInstance()
        // The clone keeps today's date; the lines below step it back a day if needed and pin the
        // time to exactly 02:00:00.000.
        val refreshTime = now.clone() as Calendar
        
        if (now.get(Calendar.HOUR_OF_DAY) < 2) {
            // Before 02:00 AM, check against yesterday's 02:00 AM
            refreshTime.add(Calendar.DAY_OF_YEAR, -1)
        }
        refreshTime.set(Calendar.HOUR_OF_DAY, 2)
        refreshTime.set(Calendar.MINUTE, 0)
        refreshTime.set(Calendar.SECOND, 0)
        refreshTime.set(Calendar.MILLISECOND, 0)
        
        if (lastModified < refreshTime.timeInMillis) {
            trackFile.delete()
            recordedPoints.clear()
            resetCurrentWalk()
        }
    }

    /**
     * Replaces recordedPoints with the file contents after the age check; with no file the list
     * stays as the age check left it.
     */
    fun loadPersistedPoints(context: Context) {
        checkAndClearOldData(context)
        val file = File(context.filesDir, "current_track.txt")
        if (file.exists()) {
            try {
                val points = file.readLines().mapNotNull { line ->
                    val parts = line.split(":")
                    // Each line holds latitude:longitude:altitude:accuracy. Lines with any other
                    // field count, or a field that is not a number, are skipped rather than failing the load.
                    if (parts.size == 4) {
                        try {
                            RecordedPoint(parts[0].toDouble(), parts[1].toDouble(), parts[2].toDouble(), parts[3].toFloat())
                        } catch (e: NumberFormatException) { null }
                    } else null
                }
                recordedPoints.clear()
                recordedPoints.addAll(points)
                // isLogging is only switched on when at least one point was restored; an empty or
                // fully unparsable file leaves it unchanged.
                if (points.isNotEmpty()) isLogging = true
            } catch (e: Exception) {
                // Any other failure, such as a read error, deletes the file so the next load
                // starts without it.
                file.delete()
            }
        }
    }

    /**
     * Appends one line in the latitude:longitude:altitude:accuracy order that loadPersistedPoints
     * parses and does not touch recordedPoints. Since the age check runs first, the first point
     * written after the 02:00 cut-off starts a new file and clears the loaded walk.
     */
    fun persistPoint(context: Context, point: RecordedPoint) {
        checkAndClearOldData(context)
        val file = File(context.filesDir, "current_track.txt")
        file.appendText("${point.latitude}:${point.longitude}:${point.altitude}:${point.accuracy}\n")
    }

    /**
     * Unlike the time-based clear, this also turns isLogging back on.
     */
    fun clearPersistedPoints(context: Context) {
        val file = File(context.filesDir, "current_track.txt")
        if (file.exists()) file.delete()
        recordedPoints.clear()
        resetCurrentWalk()
        isLogging = true
    }
    
    // Tracking simulation persistence
    var lastPhysicalLocation: Location? = null
    
    /**
     * Clears only walk and simulation state; recordedPoints, participants, history points, display
     * toggles and user settings are untouched.
     */
    fun resetCurrentWalk() {
        loadedRoutePoints.clear()
        loadedFeatures.clear()
        currentWalkName = null
        currentWalkId = null
        totalDistance = 0.0
        remainingDistance = 0.0
        lastReachedIndex = -1
        distanceToNext.value = null
        activeWaypointNote.value = null
        
        offTrackCounter = 0
        isOffRouteAlerted = false
        lastDistanceToNext = 0.0
        lastXte = 0.0
        distanceIncreaseCounter = 0
        lastOffRouteAlertTime = 0L
        
        // Reset simulation persistence to actual physical location
        latOffset = 0.0
        lonOffset = 0.0
        testBearing = 0f
        // With a known physical fix, the last recorded location becomes a copy of it to match the
        // zeroed offsets; with none, lastRecordedLocation keeps its current value.
        lastPhysicalLocation?.let { lastRecordedLocation = Location(it) }
    }
}
