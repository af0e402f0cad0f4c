/*
 * Sends a restart request to the walks server and shows its reply or any error as a toast.
 */
package com.example.morecambewalks

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun restartServer(client: OkHttpClient, context: Context) {
    try {
        val req = Request.Builder()
            .url("https://walks.example/api/admin/restart?pwd=PASSWORD_PLACEHOLDER")
            .build()
        // HTTP error statuses do not throw, so their body is shown too.
        val resp = client.newCall(req).execute()
        // A null body yields fixed fallback text.
        val msg = resp.body?.string() ?: "No response"
        withContext(Dispatchers.Main) { showMessageToast(context, msg) }
    } catch (e: Exception) {
        // Exceptions from building or executing the call are caught here.
        withContext(Dispatchers.Main) { showRestartErrorToast(context, e) }
    }
}
