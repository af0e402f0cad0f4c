/*
 * Turns a picked image into a bitmap and posts it as a multipart form to the server's photo
 * endpoint. decodeUriToBitmap reads the content uri, and uploadPhoto compresses the result to
 * JPEG. uploadPhoto reads the walker's device, name, walk and last position from TrackingManager
 * at the moment of the call, so those must be set before it runs. The request runs on OkHttp's own
 * thread, and both outcomes are passed back through the caller's scope on Dispatchers.Main to be
 * shown.
 */
package com.example.morecambewalks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Null for a null uri or one that cannot be read or decoded.
 */
fun decodeUriToBitmap(context: Context, uri: Uri?): Bitmap? {
    if (uri == null) return null
    return try {
        // openInputStream may return null, and decodeStream returns null for bytes that are not an
        // image; in both cases the result is null, and use closes the stream even if decoding
        // throws.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        // Any exception from opening or reading the uri, such as a missing file, also ends as
        // null.
        null
    }
}

/**
 * Posts the bitmap as a JPEG of the given quality with the walker's device, name, walk and position; the outcome is
 * reported on the main thread.
 */
fun uploadPhoto(scope: CoroutineScope, baseUrl: String, client: OkHttpClient, bitmap: Bitmap?, quality: Int, context: Context) {
    // A null bitmap, for example from a failed decode, sends nothing and reports nothing.
    if (bitmap == null) return
    val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
    // Read once so that latitude and longitude come from the same fix; with no fix both are sent
    // as 0.0, and with no current walk walk_id is sent as 0.
    val location = TrackingManager.lastRecordedLocation
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("device_id", TrackingManager.deviceId)
        .addFormDataPart("user_name", TrackingManager.userName)
        .addFormDataPart("walk_id", (TrackingManager.currentWalkId ?: 0).toString())
        .addFormDataPart("latitude", (location?.latitude ?: 0.0).toString())
        .addFormDataPart("longitude", (location?.longitude ?: 0.0).toString())
        .addFormDataPart("photo", "photo.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
        .build()
    client.newCall(Request.Builder().url("$baseUrl/api/photo").post(body).build()).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            scope.launch(Dispatchers.Main) { showUploadConnectionError(context, e) }
        }
        override fun onResponse(call: Call, response: Response) {
            // The body is read here on OkHttp's thread because string() does I/O and can be called
            // only once; a missing body becomes an empty string.
            val responseBody = response.body?.string() ?: ""
            scope.launch(Dispatchers.Main) { showUploadResult(response, context, response.code, responseBody) }
        }
    })
}
