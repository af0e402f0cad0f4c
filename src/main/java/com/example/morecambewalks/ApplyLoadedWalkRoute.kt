/*
 * Copies a loaded walk into TrackingManager's shared state, treats it as circular unless the last
 * point's note contains "<END>", and trims the total distance for one-way routes. It then copies
 * the points into Compose state, switches to the map screen, bumps the zoom trigger and sends
 * LocationService a "SEND_PING" intent.
 */
package com.example.morecambewalks

import android.content.Context
import android.content.Intent
import android.location.Location
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

fun applyLoadedWalkRoute(
    points: List<RoutePoint>,
    features: List<FeaturePoint>,
    walkName: String,
    id: Int,
    totalDist: Double,
    context: Context,
    loadedRoutePoints: MutableState<List<RoutePoint>>,
    currentScreen: MutableState<AppScreen>,
    zoomToRouteTrigger: MutableIntState
) {
    TrackingManager.loadedRoutePoints.clear()
    TrackingManager.loadedRoutePoints.addAll(points)
    TrackingManager.loadedFeatures.clear()
    TrackingManager.loadedFeatures.addAll(features)
    // Resets progress so that no point of the new route counts as reached yet.
    TrackingManager.lastReachedIndex = -1
    TrackingManager.currentWalkName = walkName
    TrackingManager.currentWalkId = id

    // An empty list or a null note on the last point yields false, so the route is treated as
    // circular.
    val hasExplicitEnd = points.lastOrNull()?.note?.contains("<END>", ignoreCase = true) == true
    TrackingManager.isCircular = !hasExplicitEnd

    var finalTotalDist = totalDist
    // A route marked with <END> is one-way: drop the leg from the last point back to the start
    if (hasExplicitEnd && points.size > 1) {
        val start = points.first().geoPoint
        val end = points.last().geoPoint
        val res = FloatArray(1)
        // This is the straight-line distance in metres from the end back to the start; a 1609 m
        // gap takes about 1.0 mile off the total.
        Location.distanceBetween(end.latitude, end.longitude, start.latitude, start.longitude, res)
        // metres to miles
        finalTotalDist -= (res[0] * 0.000621371)
    }

    TrackingManager.totalDistance = finalTotalDist
    TrackingManager.remainingDistance = finalTotalDist

    loadedRoutePoints.value = points
    currentScreen.value = AppScreen.Map

    zoomToRouteTrigger.intValue++
    Toast.makeText(context, "Loaded: $walkName", Toast.LENGTH_SHORT).show()

    val syncIntent = Intent(context, LocationService::class.java)
    syncIntent.action = "SEND_PING"
    context.startForegroundService(syncIntent)
}
