/*
 * Shows the osmdroid map with overlays rebuilt from TrackingManager state, a status panel at the
 * top left and a column of toggles and actions at the top right. The MapView is created once per
 * visit and kept with remember. drawMap runs as AndroidView's update and clears and redraws every
 * overlay on each pass. Starting tracking goes through a location-permission request and then
 * LocationService, and every other service action is sent as an intent through sendToService. A
 * photo is taken into a cached file through a FileProvider uri, read back, and uploaded at a
 * quality the user chooses. Tapping a route waypoint either moves a mock location there in test
 * mode or speaks the waypoint's note.
 */
package com.example.morecambewalks

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

@Composable
fun MapScreen(
    client: OkHttpClient,
    drawerState: DrawerState,
    currentScreen: MutableState<AppScreen>,
    zoomToRouteTrigger: MutableIntState
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The zoom level and fixed centre apply only when a new instance is made. Because MapScreen
    // leaves composition when another screen is shown, coming back builds a fresh MapView with
    // this default view.
    val mapView = remember {
        MapView(context).apply {
            setMultiTouchControls(true)
            controller.setZoom(BuildConfig.DEFAULT_ZOOM_LEVEL)
            controller.setCenter(GeoPoint(54.0716, -2.8649))
        }
    }
    // Keyed by icon name, so featureIcon's resource lookup and bitmap scaling run once per name
    // across redraws. Names with no drawable store null, which getOrPut treats as absent, so those
    // names are looked up again on each pass.
    val featureIcons = remember { mutableMapOf<String, Drawable?>() }
    val capturedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val showResolutionDialog = remember { mutableStateOf(false) }
    // Every photo uses the same cache path, so each new picture overwrites the last. mkdirs
    // creates the photos folder before the camera writes into it. getUriForFile throws unless a
    // FileProvider with this exact authority covers the file.
    val photoFile = remember { File(context.cacheDir, "photos/photo.jpg").apply { parentFile?.mkdirs() } }
    val photoUri = remember { FileProvider.getUriForFile(context, "com.example.morecambewalks.fileprovider", photoFile) }
    // TakePicture reports only whether the image was saved. The picture itself is read back from
    // photoUri on Dispatchers.IO.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) scope.launch(Dispatchers.IO) { loadCapturedPhoto(context, photoUri, capturedBitmap, showResolutionDialog) }
    }
    // Tracking starts if either fine or coarse location was granted. If both are denied, nothing
    // changes and the toggle stays off.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) {
            context.startForegroundService(Intent(context, LocationService::class.java))
            TrackingManager.isTrackingEnabled = true
        }
    }

    // Runs on first composition and again whenever the counter changes. At 0 it does nothing.
    // Because the counter lives in MainScreen, returning to the map with a value above 0 zooms to
    // the route again. It reads TrackingManager.loadedRoutePoints, not MainScreen's
    // loadedRoutePoints state. The 64 is the border, in pixels, kept around the route's bounding
    // box.
    LaunchedEffect(zoomToRouteTrigger.intValue) {
        val points = TrackingManager.loadedRoutePoints.map { it.geoPoint }
        if (zoomToRouteTrigger.intValue > 0 && points.isNotEmpty()) {
            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false, 64)
        }
    }

    Box(Modifier.fillMaxSize()) {
        // clipToBounds keeps the map's tiles and overlays from drawing outside the Box.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize().clipToBounds(), update = { drawMap(it, context, featureIcons) })

        Column(Modifier.align(Alignment.TopStart).padding(top = 32.dp, start = 8.dp, end = 96.dp)
            .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.85f)).padding(8.dp)) {
            Button(onClick = { scope.launch { drawerState.open() } }) { Text("Menu") }
            TrackingManager.currentWalkName?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            TrackingManager.distanceToNext.value?.let { Text(it) }
            if (TrackingManager.currentWalkName != null) {
                // Shown only while a walk is loaded. Both distances are formatted to one decimal
                // place, so 2.34 and 5.0 give "Remaining 2.3 of 5.0 miles".
                Text(String.format("Remaining %.1f of %.1f miles", TrackingManager.remainingDistance, TrackingManager.totalDistance))
            }
            // Replay asks LocationService to speak again. The note shown here is read from
            // TrackingManager.
            TrackingManager.activeWaypointNote.value?.let { note ->
                Text(note)
                TextButton(onClick = { sendToService(context, "REPLAY_VOICE") }) { Text("Replay") }
            }
            if (TrackingManager.photoPromptActive) {
                // The camera writes straight into photoUri, and cameraLauncher's result callback
                // then loads the picture.
                Button(onClick = { cameraLauncher.launch(photoUri) }) { Text("Photo") }
            }
        }

        Column(Modifier.align(Alignment.TopEnd).padding(top = 32.dp, end = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Stopping sends STOP_SERVICE and clears the flag at once. Starting only requests
            // permissions; the flag is set in permissionLauncher's callback after a grant comes
            // back.
            MapToggle(TrackingManager.isTrackingEnabled, R.drawable.trackon, R.drawable.trackoff, "Tracking", "Not tracking") {
                if (TrackingManager.isTrackingEnabled) {
                    sendToService(context, "STOP_SERVICE")
                    TrackingManager.isTrackingEnabled = false
                } else {
                    permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }
            }
            MapToggle(TrackingManager.voicePromptsEnabled, R.drawable.speakon, R.drawable.speakoff, "Voice on", "Voice off") {
                TrackingManager.voicePromptsEnabled = !TrackingManager.voicePromptsEnabled
            }
            MapToggle(TrackingManager.showOtherParticipants, R.drawable.peopleon, R.drawable.peopleoff, "Others on", "Others off") {
                TrackingManager.showOtherParticipants = !TrackingManager.showOtherParticipants
            }
            MapToggle(TrackingManager.showRecordedTrack, R.drawable.trackshow, R.drawable.trackhide, "Trail shown", "Trail hidden") {
                TrackingManager.showRecordedTrack = !TrackingManager.showRecordedTrack
            }
            MapToggle(TrackingManager.testModeEnabled, R.drawable.teston, R.drawable.testoff, "Test on", "Test off") {
                TrackingManager.testModeEnabled = !TrackingManager.testModeEnabled
            }
            MapControl(R.drawable.cleartrail, "Clear trail") { TrackingManager.clearPersistedPoints(context) }
            // Does nothing until a location has been recorded.
            MapControl(R.drawable.locon, "Locate me") {
                TrackingManager.lastRecordedLocation?.let { mapView.controller.setCenter(GeoPoint(it.latitude, it.longitude)) }
            }
            MapControl(R.drawable.selwalk, "Choose walk") { currentScreen.value = AppScreen.WalkSelector }
        }
    }

    // Offered after a photo has been loaded. Each choice passes its quality value (40, 70 or 95)
    // and the held bitmap to uploadPhotoTask on Dispatchers.IO. There is no confirm button, and
    // dismissing the dialog uploads nothing while capturedBitmap stays set.
    if (showResolutionDialog.value) {
        AlertDialog(
            onDismissRequest = { showResolutionDialog.value = false },
            title = { Text("Photo quality") },
            text = {
                Column {
                    listOf("Low" to 40, "Medium" to 70, "High" to 95).forEach { (label, quality) ->
                        TextButton(onClick = {
                            showResolutionDialog.value = false
                            scope.launch(Dispatchers.IO) {
                                uploadPhotoTask(capturedBitmap.value, quality, context, scope, BuildConfig.BASE_URL, client)
                            }
                        }) { Text("$label ($quality%)") }
                    }
                }
            },
            confirmButton = {}
        )
    }
}

/**
 * Draws an icon over a small label, with the whole column clickable. It is used for plain actions
 * and, through MapToggle, for on and off states.
 */
@Composable
private fun MapControl(icon: Int, label: String, onClick: () -> Unit) {
    Column(Modifier.padding(4.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource(icon), label, Modifier.size(36.dp))
        Text(label, fontSize = 10.sp)
    }
}

/**
 * Chooses the icon and label from the current state. Every caller's onClick changes that state, or
 * starts the change.
 */
@Composable
private fun MapToggle(on: Boolean, onIcon: Int, offIcon: Int, onLabel: String, offLabel: String, onClick: () -> Unit) =
    MapControl(if (on) onIcon else offIcon, if (on) onLabel else offLabel, onClick)

/**
 * startForegroundService requires the service to call startForeground soon after starting.
 * STOP_SERVICE is sent with plain startService, so that requirement does not apply to it. Every
 * other action goes through startForegroundService, which also starts the service if it is not
 * running.
 */
private fun sendToService(context: Context, action: String, extras: Intent.() -> Unit = {}) {
    val intent = Intent(context, LocationService::class.java).setAction(action).apply(extras)
    if (action == "STOP_SERVICE") context.startService(intent) else context.startForegroundService(intent)
}

/**
 * Converts dp to whole pixels by truncating. For example, 9 dp at density 2.75 is 24.75, which
 * gives 24.
 */
private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

/**
 * Draws a filled circle with a 2 dp white outline, sized at twice the radius, so a radius of 8
 * gives a 16 dp circle.
 */
private fun dot(context: Context, color: Int, radiusDp: Int): Drawable =
    GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        setStroke(dp(context, 2), Color.WHITE)
        setSize(dp(context, radiusDp * 2), dp(context, radiusDp * 2))
    }

private fun line(mapView: MapView, points: List<GeoPoint>, color: Int, widthDp: Int) = Polyline(mapView).apply {
    setPoints(points)
    outlinePaint.color = color
    outlinePaint.strokeWidth = dp(mapView.context, widthDp).toFloat()
}

private fun marker(mapView: MapView, at: GeoPoint, icon: Drawable, title: String) = Marker(mapView).apply {
    position = at
    this.icon = icon
    this.title = title
    // With a centred anchor, the middle of the dot sits on the point rather than its bottom edge.
    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
}

/** The drawable named by a feature's icon, scaled to FEATURE_ICON_SIZE_DP; null when the app has none by that name. */
private fun featureIcon(context: Context, iconName: String): Drawable? {
    val id = context.resources.getIdentifier(iconName, "drawable", context.packageName)
    if (id == 0) return null
    val size = dp(context, BuildConfig.FEATURE_ICON_SIZE_DP)
    val bitmap = (context.getDrawable(id) as BitmapDrawable).bitmap
    // Scaled to a square with filtering, so a non-square source is stretched to fit.
    return BitmapDrawable(context.resources, Bitmap.createScaledBitmap(bitmap, size, size, true))
}

/**
 * Rebuilds the overlays from TrackingManager; AndroidView runs it again whenever a state it reads changes.
 */
private fun drawMap(mapView: MapView, context: Context, featureIcons: MutableMap<String, Drawable?>) {
    // Clearing first means nothing from the previous pass survives. Overlays draw in list order,
    // so the history, route and trail lines lie under feature icons, waypoint dots and other
    // walkers, with the walker's own dot added last and drawn on top.
    val overlays = mapView.overlays
    overlays.clear()
    // The tap receiver is added again on each pass because clear removes it as well.
    overlays.add(MapEventsOverlay(MapTapReceiver()))
    if (TrackingManager.showHistory && TrackingManager.historyPoints.isNotEmpty()) {
        overlays.add(line(mapView, TrackingManager.historyPoints.toList(), Color.rgb(128, 0, 160), BuildConfig.ROUTE_LINE_WIDTH_DP))
    }
    // toList takes one snapshot, which the route line and the waypoint markers below both use.
    val route = TrackingManager.loadedRoutePoints.toList()
    if (route.isNotEmpty()) {
        overlays.add(line(mapView, route.map { it.geoPoint }, Color.parseColor(BuildConfig.ROUTE_LINE_COLOR), BuildConfig.ROUTE_LINE_WIDTH_DP))
    }
    if (TrackingManager.showRecordedTrack && TrackingManager.recordedPoints.isNotEmpty()) {
        val track = TrackingManager.recordedPoints.map { GeoPoint(it.latitude, it.longitude) }
        overlays.add(line(mapView, track, Color.BLUE, 3))
    }
    TrackingManager.loadedFeatures.toList().forEach { feature ->
        featureIcons.getOrPut(feature.iconName) { featureIcon(context, feature.iconName) }
            ?.let { overlays.add(marker(mapView, feature.geoPoint, it, feature.iconName)) }
    }
    val waypointColor = Color.parseColor(BuildConfig.ROUTE_WAYPOINT_COLOR)
    route.forEach { point ->
        overlays.add(marker(mapView, point.geoPoint, dot(context, waypointColor, BuildConfig.ROUTE_WAYPOINT_RADIUS_DP), point.note).apply {
            // The listener replaces the marker's default tap handling, and returning true consumes
            // the tap.
            setOnMarkerClickListener { _, _ -> onWaypointTapped(context, point); true }
        })
    }
    if (TrackingManager.showOtherParticipants) {
        // Converts minutes to milliseconds. A threshold of 10 gives 600 000 ms, and a walker whose
        // last time is older than that is drawn at 35% alpha.
        val fadeAfter = BuildConfig.PARTICIPANT_FADE_THRESHOLD_MINUTES * 60_000L
        TrackingManager.otherParticipants.toList().forEach { other ->
            val color = try { Color.parseColor(other.color) } catch (e: IllegalArgumentException) { Color.GRAY }
            overlays.add(marker(mapView, GeoPoint(other.latitude, other.longitude), dot(context, color, 8), other.name).apply {
                if (System.currentTimeMillis() - other.time > fadeAfter) alpha = 0.35f
            })
        }
    }
    TrackingManager.lastRecordedLocation?.let {
        overlays.add(marker(mapView, GeoPoint(it.latitude, it.longitude), dot(context, WALKER_COLOR, 9), TrackingManager.userName))
    }
    // Asks the map to repaint with the new overlay list.
    mapView.invalidate()
}

/** The walker's own dot on the map and in the symbol key. */
val WALKER_COLOR = Color.rgb(25, 90, 200)

/**
 * In test mode the tap sends MOCK_MOVE to the waypoint's coordinates, with the bearing from the
 * last recorded location, or 0 when there is none. Otherwise the waypoint's note is sent to be
 * spoken.
 */
private fun onWaypointTapped(context: Context, point: RoutePoint) {
    if (TrackingManager.testModeEnabled) {
        val target = Location("").apply { latitude = point.geoPoint.latitude; longitude = point.geoPoint.longitude }
        val bearing = TrackingManager.lastRecordedLocation?.bearingTo(target) ?: 0f
        sendToService(context, "MOCK_MOVE") {
            putExtra("lat", point.geoPoint.latitude)
            putExtra("lon", point.geoPoint.longitude)
            putExtra("bearing", bearing)
        }
    } else {
        sendToService(context, "SPEAK_NOTE") { putExtra("note", point.note) }
    }
}
