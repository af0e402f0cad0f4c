/*
 * Shows a short toast saying the walk list could not be parsed.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast

fun showWalksParseError(context: Context) {
    Toast.makeText(context, "Error parsing walks", Toast.LENGTH_SHORT).show()
}
