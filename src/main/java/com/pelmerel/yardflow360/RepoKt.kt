/*
 * Small helpers that read JSON arrays leniently and format ISO-8601 instants for display,
 * returning empty or fallback values instead of throwing.
 */
@file:JvmName("RepoKt")

package com.pelmerel.yardflow360

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

// ---- JSON + formatting helpers shared by screens -----------------------------

fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    val out = mutableListOf<JSONObject>()
    // Entries that are not JSON objects are skipped, so the result can be shorter than the array.
    for (i in 0 until length()) optJSONObject(i)?.let { out.add(it) }
    return out
}

fun JSONObject.objects(name: String): List<JSONObject> = optJSONArray(name).objects()

fun JSONObject.strings(name: String): List<String> {
    val array = optJSONArray(name) ?: return emptyList()
    return (0 until array.length()).map { array.optString(it) }
}

fun isoToLocal(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    return try {
        val instant = Instant.parse(iso)
        // Shows the hour and minute in the device's zone; input that cannot be parsed also gives
        // the dash.
        DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(instant)
    } catch (_: Exception) {
        "—"
    }
}

fun minutesSince(iso: String?): Long {
    if (iso.isNullOrBlank()) return 0
    return try {
        // Integer division floors, e.g. 119,999 ms counts as 1 minute; timestamps in the future
        // clamp to 0.
        val instant = Instant.parse(iso)
        ((System.currentTimeMillis() - instant.toEpochMilli()) / 60000).coerceAtLeast(0)
    } catch (_: Exception) {
        0
    }
}

fun durationText(minutes: Long): String {
    val m = minutes.coerceAtLeast(0)
    // For example, 135 gives "2h 15m" and 45 gives "45m".
    return if (m >= 60) "${m / 60}h ${m % 60}m" else "${m}m"
}
