/*
 * Submits a conversion action with a payload built by the caller. The dialog closes only when the
 * result is ok or queued.
 */
package com.pelmerel.yardflow360

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

suspend fun MainActivity.sendConversion(mv: JSONObject, action: String, payload: JSONObject, dialog: AlertDialog, errorView: TextView) {
        val result = repo.mutate("/api/movements/${mv.optString("id")}/actions", body = JSONObject().put("action", action).put("payload", payload))
        if (result.ok || result.queued) {
            dialog.dismiss()
            ack(if (result.queued) "Conversion queued offline." else "Conversion saved.")
        } else {
            // On failure the dialog stays open and the error appears in errorView, so the user can
            // change the input and resubmit.
            errorView.text = result.error ?: "Conversion failed."
        }
    }
