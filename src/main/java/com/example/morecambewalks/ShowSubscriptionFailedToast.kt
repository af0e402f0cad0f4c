/*
 * Shows a fixed short toast telling the user that subscription failed.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast

suspend fun showSubscriptionFailedToast(context: Context) {
    Toast.makeText(context, "Subscription failed", Toast.LENGTH_SHORT).show()
}
