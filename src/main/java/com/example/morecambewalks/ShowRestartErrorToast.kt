/*
 * Shows a short toast with Restart Error and the exception's localized message.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast

suspend fun showRestartErrorToast(context: Context, e: Exception) {
    Toast.makeText(context, "Restart Error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
}
