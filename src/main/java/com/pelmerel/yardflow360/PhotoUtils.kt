/*
 * Turns camera shots and picked images into photo JSON objects and shows photos in ImageViews.
 * newCapture hands out a cache file and content uri for the camera. fromUri shrinks the image,
 * encodes it as JPEG and stores it as a base64 data URL under "data". load draws such inline data
 * on the calling thread. Otherwise it resolves a network source through sourceUrl, fetches it on
 * the shared IO scope with the shared OkHttp client, and posts the bitmap back to the view.
 */
package com.pelmerel.yardflow360

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Camera capture and photo loading. Inline base64 photos are decoded locally;
 * photos with a URL are loaded over the network.
 */
object PhotoUtils {

    /**
     * SupervisorJob keeps one failed or cancelled photo fetch from cancelling the other loads
     * started on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Allocate a cache file + FileProvider uri for the system camera intent. */
    fun newCapture(context: Context): Pair<File, Uri> {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "shot-${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        return file to uri
    }

    /** Convert a picked image uri into a photo JSON object (capped at 1280px). */
    fun fromUri(context: Context, uri: Uri): JSONObject? {
        return try {
            val resolver = context.contentResolver
            // A null stream or an image that cannot be decoded makes the whole method return null.
            val original = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return null
            val maxEdge = 1280f
            // This only ever shrinks. A 4000×3000 image gives scale 1280/4000 = 0.32 and becomes
            // 1280×960. An 800×600 image gives 1.6, which is capped to 1, so it is kept as is.
            val scale = minOf(1f, maxEdge / maxOf(original.width, original.height))
            val bitmap = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    original,
                    (original.width * scale).toInt(),
                    (original.height * scale).toInt(),
                    true,
                )
            } else original
            val stream = java.io.ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, stream)
            // Recycling comes after compress, because the pixels must still be valid while
            // encoding; the scaled copy is freed only when it is a separate bitmap.
            if (bitmap !== original) bitmap.recycle()
            original.recycle()
            val b64 = android.util.Base64.encodeToString(
                stream.toByteArray(), android.util.Base64.NO_WRAP,
            )
            JSONObject()
                .put("data", "data:image/jpeg;base64,$b64")
                .put("caption", "Camera photo")
                .put("at", java.time.Instant.now().toString())
        } catch (_: Exception) {
            null
        }
    }

    /** Decode a `data:image/...;base64,` payload to a bitmap, for instant local render. */
    fun decodeDataUrl(dataUrl: String): Bitmap? {
        return try {
            // Everything after the first comma is treated as the payload; with no comma the whole
            // string is decoded.
            val base64 = dataUrl.substringAfter(',')
            val bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Resolve the network source for an entity photo: an absolute URL, a server-relative
     * path prefixed with the session's base URL, or else the photo's `url` field.
     */
    fun sourceUrl(photo: JSONObject): String {
        val data = photo.optString("data")
        if (data.startsWith("http")) return data
        if (data.startsWith("/")) return Api.normalizeBase(App.instance.session.baseUrl) + data
        return photo.optString("url")
    }

    /** Load a photo into an ImageView: inline data decodes locally, network urls fetch. */
    fun load(photo: JSONObject, imageView: ImageView) {
        val data = photo.optString("data")
        if (data.startsWith("data:image")) {
            // This returns only when decoding succeeds; a broken data URL falls through to the
            // network source.
            decodeDataUrl(data)?.let { imageView.setImageBitmap(it); return }
        }
        val source = sourceUrl(photo)
        if (source.isBlank()) return
        scope.launch {
            try {
                val request = Request.Builder().url(source).build()
                // A non-success status or a missing body yields null, so nothing is set and the
                // view keeps what it showed.
                val payload = http.newCall(request).execute().use { response ->
                    if (response.isSuccessful) response.body?.bytes() else null
                }
                val bitmap = payload?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                // The fetch runs on an IO thread, so the bitmap is handed to the view through
                // post.
                if (bitmap != null) imageView.post { imageView.setImageBitmap(bitmap) }
            } catch (_: Exception) {
                // leave placeholder
            }
        }
    }

    fun recycle(imageView: ImageView) {
        // Only bitmap drawables are recycled, and the view must not draw this bitmap again
        // afterwards.
        val bitmap = (imageView.drawable as? BitmapDrawable)?.bitmap
        bitmap?.recycle()
    }

    // Shared client for photo loads.
    internal val http = OkHttpClient()
}
