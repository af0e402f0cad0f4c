/*
 * Shows a short toast saying the walk list failed to load.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast

fun showFetchWalksFailure(context: Context) {
    Toast.makeText(context, "Failed to load walks", Toast.LENGTH_SHORT).show()
}
