/*
 * Posts an assign-dock action for one movement to the repository and reports the result through
 * ack.
 */
package com.pelmerel.yardflow360

import org.json.JSONObject

suspend fun MainActivity.assignDockMovement(mv: JSONObject, dock: JSONObject) {
        val body = JSONObject()
            .put("action", "assign-dock")
            .put("payload", JSONObject().put("dockId", dock.optString("id")))

        val result = repo.mutate("/api/movements/${mv.optString("id")}/actions", body = body)
        ack(
            if (result.ok) {
                "Trailer ${mv.optString("trailerNumber")} assigned."
            } else {
                // Falls back to a fixed message when the failed result has no error text.
                result.error ?: "Assign failed."
            }
        )
    }
