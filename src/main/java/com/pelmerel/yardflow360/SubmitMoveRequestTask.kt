/*
 * Posts a prepared move request to the jockey task endpoint, closes the dialog, and shows a
 * message chosen from the result.
 */
package com.pelmerel.yardflow360

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

internal class SubmitMoveRequestTask(
    private val activity: MainActivity,
    private val body: JSONObject,
    private val dialog: AlertDialog,
) {
    suspend fun execute() {
        val result = activity.repo.mutate("/api/jockey-tasks", body = body)
        dialog.dismiss()
        val message = when {
            result.queued -> "Move request queued offline."
            result.ok -> "Move request sent to the jockey queue."
            // An error mentioning Unknown API route is shown as an unsupported-feature message
            // rather than the raw error text.
            result.error?.contains("Unknown API route") == true -> "This server build does not support yard moves yet."
            else -> result.error ?: "Request failed."
        }
        activity.ack(message)
    }
}
