/*
 * The sign-in kept across restarts in SharedPreferences: server address, token, the user's JSON
 * and the sunlight colour mode. clear() ends the sign-in but keeps the server address.
 */
package com.pelmerel.yardflow360

import android.content.Context

class Session(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) { prefs.edit().putString("token", value).apply() }
    var baseUrl: String
        get() = prefs.getString("baseUrl", null) ?: BuildConfig.DEFAULT_SERVER_URL
        set(value) { prefs.edit().putString("baseUrl", value).apply() }
    var userJson: String?
        get() = prefs.getString("userJson", null)
        set(value) { prefs.edit().putString("userJson", value).apply() }
    var sunlight: Boolean
        get() = prefs.getBoolean("sunlight", false)
        set(value) { prefs.edit().putBoolean("sunlight", value).apply() }
    val isLoggedIn get() = !token.isNullOrBlank()

    fun clear() { prefs.edit().remove("token").remove("userJson").apply() }
}
