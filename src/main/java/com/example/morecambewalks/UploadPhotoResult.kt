/*
 * Shows a toast for a finished photo upload. On success it also clears
 * TrackingManager.photoPromptActive. On failure it shows the status code and body and leaves the
 * flag unchanged.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast

import okhttp3.Response

suspend fun showUploadResult(response: Response, context: Context, code: Int, responseBody: String) {
    if (response.isSuccessful) {
        Toast.makeText(context, "Photo uploaded successfully!", Toast.LENGTH_SHORT).show()
        TrackingManager.photoPromptActive = false
    } else {
        Toast.makeText(context, "Server Error ($code): $responseBody", Toast.LENGTH_LONG).show()
    }
}
