/*
 * Reports a failed export as a long Toast showing the exception's localized message.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast

fun showExportError(
    context: Context,
    e: Exception
) {
    Toast.makeText(context, "Export Error: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
}
