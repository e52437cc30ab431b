/*
 * Locks a dock out for maintenance or restores it by sending the active flag, the trimmed reason
 * and the technician to the dock's maintenance endpoint. If that call fails with an error
 * mentioning a route, the same change is retried as a PUT on the dock record itself. The dialog is
 * then closed and a message is shown for whichever result came last.
 */
package com.pelmerel.yardflow360

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.time.Instant
import org.json.JSONObject

internal class ToggleMaintenanceTask(
    private val activity: MainActivity,
    private val dock: JSONObject,
    private val reason: EditText,
    private val tech: EditText,
    private val active: Boolean,
    private val dialog: AlertDialog,
) {
    suspend fun execute() {
        val body = JSONObject()
            .put("active", active)
            .put("reason", reason.text.toString().trim())
            .put("tech", tech.text.toString().trim())
        var result = activity.repo.mutate("/api/docks/${dock.optString("id")}/maintenance", body = body)
        // When the server rejects the maintenance route, update the dock record directly instead.
        if (!result.ok && result.error?.contains("route", ignoreCase = true) == true) {
            // With active true the status becomes OUT_OF_SERVICE and the current instant is stored
            // as the opening time; with false it becomes AVAILABLE and the opening time is cleared
            // to JSON null.
            val fallback = JSONObject()
                .put("status", if (active) "OUT_OF_SERVICE" else "AVAILABLE")
                .put("maintenanceReason", body.optString("reason"))
                .put("maintenanceTech", body.optString("tech"))
                .put("maintenanceOpenedAt", if (active) Instant.now().toString() else JSONObject.NULL)
            result = activity.repo.mutate("/api/docks/${dock.optString("id")}", "PUT", fallback)
        }
        dialog.dismiss()
        activity.ack(
            when {
                result.queued -> "Maintenance change queued offline."
                result.ok -> if (active) "Dock locked out." else "Dock restored."
                else -> result.error ?: "Maintenance change failed."
            },
        )
    }
}
