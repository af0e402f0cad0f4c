/*
 * Loads one walk's points from an OkHttp reply: a JSON array of latitude/longitude objects becomes
 * GeoPoints, which replace TrackingManager.historyPoints, turn on showHistory and then call
 * onWalkSelected. Failures only show a toast and leave existing history untouched.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.osmdroid.util.GeoPoint

class WalkPointsCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onWalkSelected: () -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        scope.launch { Toast.makeText(context, "Failed to load points", Toast.LENGTH_SHORT).show() }
    }
    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string() ?: ""
        try {
            val arr = JSONArray(json)
            val points = mutableListOf<GeoPoint>()
            for (i in 0 until arr.length()) {
                val pObj = arr.getJSONObject(i)
                // getDouble throws on a missing or non-numeric field, so one bad point sends the
                // whole walk to the catch branch.
                points.add(GeoPoint(pObj.getDouble("latitude"), pObj.getDouble("longitude")))
            }
            // Update state
            scope.launch {
                // Clearing first means the track holds only this response's points rather than
                // adding to an earlier walk.
                TrackingManager.historyPoints.clear()
                TrackingManager.historyPoints.addAll(points)
                TrackingManager.showHistory = true
                onWalkSelected()
            }
        } catch (e: Exception) {
            scope.launch { Toast.makeText(context, "Error parsing history", Toast.LENGTH_SHORT).show() }
        }
    }
}
