/*
 * Fetches the walk history list: the body of an OkHttp reply is parsed as a JSON array into
 * HistorySummary items, and the results reach Compose state through a coroutine launched on the
 * given scope. Each handled outcome (loaded list, network failure, parse error) ends by clearing
 * isLoading.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray

class HistoryCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val historyList: MutableState<List<HistorySummary>>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        scope.launch { isLoading.value = false; Toast.makeText(context, "Failed to load history", Toast.LENGTH_SHORT).show() }
    }
    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string() ?: ""
        try {
            val arr = JSONArray(json)
            val list = mutableListOf<HistorySummary>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // getInt and getString throw if a key is missing or of the wrong type, so one bad
                // entry discards the whole list and shows the parse-error toast.
                list.add(HistorySummary(
                    walk_number = obj.getInt("walk_number"),
                    last_point = obj.getString("last_point"),
                    point_count = obj.getInt("point_count")
                ))
            }
            // historyList is set before isLoading is cleared, so the list is already in place when
            // loading ends.
            scope.launch {
                historyList.value = list
                isLoading.value = false
            }
        } catch (e: Exception) { scope.launch { isLoading.value = false; Toast.makeText(context, "Error parsing history", Toast.LENGTH_SHORT).show() } }
    }
}
