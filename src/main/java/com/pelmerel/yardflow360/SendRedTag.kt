/*
 * Sends a red-tag action with the given payload for one movement and then closes the dialog.
 */
package com.pelmerel.yardflow360

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

suspend fun MainActivity.sendRedTag(mv: JSONObject, payload: JSONObject, dialog: AlertDialog) {
        val result = repo.mutate("/api/movements/${mv.optString("id")}/actions", body = JSONObject().put("action", "red-tag").put("payload", payload))
        // The dialog closes before the result is checked, so a failure shows only through ack and
        // never inline.
        dialog.dismiss()
        ack(if (result.queued) "Red tag queued offline." else if (result.ok) "Red tag hold opened." else result.error ?: "Failed.")
    }
