/*
 * Shows the given text briefly as a short Android toast.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast

suspend fun showMessageToast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
