/*
 * Sends a release-red-tag action with the trimmed notes for one movement, then closes the dialog
 * and reports the outcome.
 */
package com.pelmerel.yardflow360

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

internal class ReleaseRedTagTask(
    private val activity: MainActivity,
    private val mv: JSONObject,
    private val notes: EditText,
    private val dialog: AlertDialog,
) {
    suspend fun execute() {
        val result = activity.repo.mutate(
            "/api/movements/${mv.optString("id")}/actions",
            body = JSONObject().put("action", "release-red-tag").put("payload", JSONObject().put("notes", notes.text.toString().trim())),
        )
        dialog.dismiss()
        // Queued is checked before ok, so a release held offline reports as queued; a failure with
        // no error text shows Failed.
        activity.ack(if (result.queued) "Release queued offline." else if (result.ok) "Red tag released." else result.error ?: "Failed.")
    }
}
