/*
 * Reads a photo from a Uri on the IO dispatcher, then passes the JSON to the optional callback in
 * the caller's context.
 */
package com.pelmerel.yardflow360

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LoadPhotoTask(
    private val activity: MainActivity,
    private val uri: Uri,
    private val callback: ((JSONObject?) -> Unit)?,
) {
    suspend fun execute() {
        val photo = withContext(Dispatchers.IO) { PhotoUtils.fromUri(activity, uri) }
        callback?.invoke(photo)
    }
}
