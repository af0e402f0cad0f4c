/*
 * Shows a long Toast for an export response: resultMsg alone on a 2xx status, otherwise prefixed
 * with "Export Failed" and newName.
 */
package com.example.morecambewalks

import android.content.Context
import android.widget.Toast
import okhttp3.Response

fun showExportResult(
    response: Response,
    context: Context,
    resultMsg: String,
    newName: String
) {
    if (response.isSuccessful) {
        Toast.makeText(context, resultMsg, Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "Export Failed ($newName): $resultMsg", Toast.LENGTH_LONG).show()
    }
}
