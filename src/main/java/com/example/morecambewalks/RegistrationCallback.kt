/*
 * Handles the reply to a registration request by switching each outcome into the given coroutine
 * scope, which clears isSubmitting and shows a Toast. A successful response whose JSON body holds
 * "registered_name" stores that name in TrackingManager and shared preferences, then calls
 * onRegistered. Every other outcome only reports an error.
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
import org.json.JSONException
import org.json.JSONObject

class RegistrationCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val isSubmitting: MutableState<Boolean>,
    private val onRegistered: () -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        scope.launch {
            isSubmitting.value = false
            Toast.makeText(context, "Network error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() consumes the one-shot body, so it is read once here and the resulting String is
        // captured by the coroutine.
        val responseBody = response.body?.string()
        scope.launch {
            // Cleared before branching so that the early return on bad JSON still resets the flag.
            isSubmitting.value = false
            if (response.isSuccessful && responseBody != null) {
                // A success body without "registered_name" or with invalid JSON is reported as a
                // failure.
                val finalName = try {
                    val json = JSONObject(responseBody)
                    json.getString("registered_name")
                } catch (e: JSONException) {
                    Toast.makeText(context, "Failed: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    // Leaves only this coroutine, skipping the save and onRegistered.
                    return@launch
                }
                
                // Save the registered name
                TrackingManager.userName = finalName
                // Persisted under "user_name"; apply() writes asynchronously.
                context.getSharedPreferences("morecambe_prefs", Context.MODE_PRIVATE)
                    .edit().putString("user_name", finalName).apply()
                
                Toast.makeText(context, "Registered successfully as $finalName", Toast.LENGTH_LONG).show()
                onRegistered()
            } else {
                val errorMsg = try {
                    // A successful response with a null body also lands here. A null or non-JSON
                    // body, or one without "error", makes this throw, so the HTTP reason phrase is
                    // shown instead.
                    JSONObject(responseBody ?: "{}").getString("error")
                } catch (e: Exception) {
                    response.message
                }
                Toast.makeText(context, "Failed: $errorMsg", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
