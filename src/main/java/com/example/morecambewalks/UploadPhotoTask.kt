/*
 * Forwards a photo upload to uploadPhoto with every argument passed through unchanged.
 */
package com.example.morecambewalks

import android.content.Context
import android.graphics.Bitmap

import kotlinx.coroutines.CoroutineScope

import okhttp3.OkHttpClient

suspend fun uploadPhotoTask(bitmap: Bitmap?, quality: Int, context: Context, scope: CoroutineScope, baseUrl: String, client: OkHttpClient) {
    // Arguments bind by name, so uploadPhoto's parameter order doesn't matter here.
    uploadPhoto(
        scope = scope,
        baseUrl = baseUrl,
        client = client,
        bitmap = bitmap,
        quality = quality,
        context = context
    )
}
