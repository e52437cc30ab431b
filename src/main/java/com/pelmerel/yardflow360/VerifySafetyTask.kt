/*
 * Submits a prebuilt safety-check payload as a verify-safety action on one movement, then closes
 * the dialog and reports the result.
 */
package com.pelmerel.yardflow360

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

internal class VerifySafetyTask(
    private val activity: MainActivity,
    private val mv: JSONObject,
    private val payload: JSONObject,
    private val dialog: AlertDialog,
) {
    suspend fun execute() {
        val result = activity.repo.mutate(
            "/api/movements/${mv.optString("id")}/actions",
            body = JSONObject().put("action", "verify-safety").put("payload", payload),
        )
        dialog.dismiss()
        // Queued takes precedence over ok when the message is chosen.
        activity.ack(if (result.queued) "Queued offline." else if (result.ok) "Safety checks saved." else result.error ?: "Failed.")
    }
}
