package com.example.morecambewalks

import android.content.Context
import android.location.Location
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the first and last recorded points and each point where the direction turns by more than
 * BuildConfig.WALK_EXPORT_ANGLE, measured from the last kept point.
 */
fun turningPoints(points: List<RecordedPoint>): List<RecordedPoint> {
    // With fewer than three points there is no interior point to test, so the list is returned
    // unchanged.
    if (points.size < 3) return points
    fun bearing(a: RecordedPoint, b: RecordedPoint) =
        Location("").apply { latitude = a.latitude; longitude = a.longitude }
            .bearingTo(Location("").apply { latitude = b.latitude; longitude = b.longitude })
    val kept = mutableListOf(points.first())
    for (i in 1 until points.size - 1) {
        // Compares the heading from the last kept point to this point with the heading from this
        // point on to the next one.
        var turn = abs(bearing(kept.last(), points[i]) - bearing(points[i], points[i + 1]))
        // Bearings run from -180 to 180, so a raw difference of 350 is really a 10 degree turn:
        // 360 - 350 = 10.
        if (turn > 180) turn = 360f - turn
        if (turn > BuildConfig.WALK_EXPORT_ANGLE) kept.add(points[i])
    }
    kept.add(points.last())
    return kept
}

/**
 * Posts the recorded track's turning points as a new walk; runs off the main thread.
 */
suspend fun exportWalk(client: OkHttpClient, context: Context, newName: String) {
    try {
        val points = JSONArray()
        turningPoints(TrackingManager.recordedPoints.toList()).forEach {
            points.put(JSONObject().put("latitude", it.latitude).put("longitude", it.longitude))
        }
        val form = FormBody.Builder().add("name", newName).add("points", points.toString()).build()
        val response = client.newCall(Request.Builder().url("${BuildConfig.BASE_URL}/api/admin/export").post(form).build()).execute()
        // A missing body becomes an empty message instead of an error.
        val resultMsg = response.body?.string() ?: ""
        withContext(Dispatchers.Main) { showExportResult(response, context, resultMsg, newName) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showExportError(context, e) }
    }
}
