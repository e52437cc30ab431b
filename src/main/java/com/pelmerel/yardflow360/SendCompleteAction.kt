/*
 * Sends a complete action with an empty payload for one movement and acknowledges the outcome.
 */
package com.pelmerel.yardflow360

import org.json.JSONObject

suspend fun MainActivity.sendCompleteAction(mv: JSONObject) {
        val result = repo.mutate(
            "/api/movements/${mv.optString("id")}/actions",
            body = JSONObject().put("action", "complete").put("payload", JSONObject())
        )
        // queued is checked before ok, so a queued result always reports as queued whatever ok
        // holds.
        ack(if (result.queued) "Queued offline." else if (result.ok) "Work completed." else result.error ?: "Failed.")
    }
