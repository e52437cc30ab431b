/*
 * Talks to the YardFlow360 site server over HTTP(S) with OkHttp: JSON requests with the bearer
 * token, sign-in, finding the server behind what the user typed, and the client for the live
 * event stream. An HTTP error becomes ApiException; an unreachable server an IOException.
 */
package com.pelmerel.yardflow360

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Api {
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
    private val json = "application/json; charset=utf-8".toMediaType()

    suspend fun request(base: String, token: String?, method: String, path: String, body: String? = null): String = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(normalizeBase(base) + path).header("Accept", "application/json")
        if (token != null) builder.header("Authorization", "Bearer $token")
        builder.method(method, if (method == "GET") null else (body ?: "{}").toRequestBody(json))
        client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val error = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw ApiException(resp.code, error?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.code}")
            }
            text
        }
    }

    suspend fun login(base: String, user: String, pass: String): JSONObject = withContext(Dispatchers.IO) {
        val body = JSONObject().put("username", user).put("password", pass).toString()
        JSONObject(request(base, null, "POST", "/api/auth/login", body))
    }

    /** The first base that answers the health probe as a YardFlow360 server, else null. */
    suspend fun resolveServer(raw: String): String? {
        val typed = raw.trim()
        if (typed.isBlank()) return null
        val candidates = if (typed.contains("://")) listOf(normalizeBase(typed))
            else listOf("https://", "http://").map { normalizeBase(it + typed) }
        return candidates.firstOrNull { base ->
            runCatching { JSONObject(request(base, null, "GET", "/api/health")).optString("app") == "YardFlow360" }.getOrDefault(false)
        }
    }

    fun normalizeBase(url: String): String {
        val value = url.trim()
        return (if (value.contains("://")) value else "https://$value").trimEnd('/')
    }

    fun streamClient(): OkHttpClient = client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
}
