/*
 * Shows a short toast saying a route failed to load.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast

fun showRouteLoadFailure(context: Context) {
    Toast.makeText(context, "Failed to load route", Toast.LENGTH_SHORT).show()
}
