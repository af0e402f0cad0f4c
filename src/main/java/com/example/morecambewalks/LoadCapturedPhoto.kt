/*
 * Decodes the image at a URI into a bitmap, then on the main thread either stores it and opens the
 * resolution dialog or shows an error toast.
 */
package com.example.morecambewalks

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadCapturedPhoto(
    context: Context,
    uri: Uri?,
    capturedBitmap: MutableState<Bitmap?>,
    showResolutionDialog: MutableState<Boolean>
) {
    // The decode runs on the caller's dispatcher, and only the state updates and the toast switch
    // to Main.
    val bmp = decodeUriToBitmap(context, uri)
    withContext(Dispatchers.Main) {
        if (bmp != null) {
            capturedBitmap.value = bmp
            showResolutionDialog.value = true
        } else {
            Toast.makeText(context, "Error loading image", Toast.LENGTH_SHORT).show()
        }
    }
}
