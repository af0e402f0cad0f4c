/*
 * Shows a long toast reporting a connection error with the IOException's localized message.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast

import java.io.IOException

fun showUploadConnectionError(context: Context, e: IOException) {
    Toast.makeText(context, "Connection Error: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
}
