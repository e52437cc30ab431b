/*
 * Posts a gate rejection, either dismissing the dialog and returning home on success or offline
 * queueing, or leaving it open with an error.
 */
package com.pelmerel.yardflow360

import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.json.JSONObject

private suspend fun GateScreen.submitRejection(payload: JSONObject, dialog: AlertDialog, errorView: TextView) {
        val result = repo.mutate("/api/gate-rejections", body = payload)
        // Failure here means neither accepted nor queued, so the dialog stays open for another
        // try.
        if (!result.ok && !result.queued) {
            errorView.text = result.error ?: "Rejection failed."
        } else {
            dialog.dismiss()
            act.ack(if (result.queued) "Rejection queued offline." else "Trailer rejected at gate.")
            act.openScreen("home")
        }
    }
