/*
 * Test helper: runs the stand-in site server (stubs/YardServer.java) as a child process on a free
 * port of 127.0.0.1 with a fresh copy of its seed, plus the small waits that the app's background
 * work needs under Robolectric's paused main looper.
 */
package com.pelmerel.yardflow360

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import androidx.core.content.FileProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StubServer : AutoCloseable {
    val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process: Process

    init {
        // Robolectric gives each test a new cache folder, while FileProvider keeps the first one in a static cache.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, "-cp", compiled, "YardServer", "$port", "stubs/seed.json").redirectErrorStream(true).start()
        val line = process.inputStream.bufferedReader().readLine()
        check(line?.contains("listening") == true) { "stub server did not start: $line" }
    }

    fun token(user: String, password: String): String =
        JSONObject(runBlocking { Api.request(url, null, "POST", "/api/auth/login", JSONObject().put("username", user).put("password", password).toString()) }).getString("token")

    /** The server's next bootstrap for that user, read past the app. */
    fun bootstrap(user: String = "admin", password: String = "admin360"): JSONObject =
        JSONObject(runBlocking { Api.request(url, token(user, password), "GET", "/api/bootstrap") })

    /** One item of a bootstrap collection, by id, as the server holds it now. */
    fun item(collection: String, id: String): JSONObject = bootstrap().objects(collection).first { it.optString("id") == id }

    fun stop() { process.destroy(); process.waitFor() }
    override fun close() = stop()

    companion object {
        private val compiled: String by lazy {
            val out = File("target/stub-server").apply { mkdirs() }
            val javac = File(System.getProperty("java.home"), "bin/javac").path
            val rc = ProcessBuilder(javac, "-d", out.path, "stubs/YardServer.java").inheritIO().start().waitFor()
            check(rc == 0) { "stubs/YardServer.java did not compile" }
            out.path
        }
    }
}

/** Runs the main looper until [done] holds, while the app's IO threads talk to the server. */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(25)
    }
}

/** Stores that user's fresh sign-in on [server] in the app's session. */
fun App.signIn(server: StubServer, user: String, password: String) {
    session.baseUrl = server.url
    session.token = server.token(user, password)
}

/** MainActivity started with that user's fresh sign-in, once its first bootstrap has arrived. */
fun App.signedIn(server: StubServer, user: String, password: String): MainActivity {
    signIn(server, user, password)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitUntil { repo.data != null }
    return activity
}

/** Picks a bottom tab (NAV_ id) as a tap would. */
fun MainActivity.tab(id: Int): MainActivity {
    val nav = window.decorView.firstOf(BottomNavigationView::class.java)!!
    waitUntil { nav.menu.findItem(id) != null }
    nav.selectedItemId = id
    waitUntil { true }
    return this
}

/** Taps the nearest clickable view around [text]. */
fun View.tap(text: String) {
    var view: View = find(text)
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    waitUntil { true }
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Selects the first item that starts with [prefix]. */
fun Spinner.choose(prefix: String) = setSelection((0 until count).first { getItemAtPosition(it).toString().startsWith(prefix) })

/** Draws one stroke, as a finger would. */
fun SignaturePad.sign() {
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP))
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f + action * 20, 20f, 0))
}

/** Answers the scanner that the activity started with [code], as the scanning app returns it. */
fun Activity.answerScanner(code: String) {
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
}

/** Answers the camera that the app started: writes a small picture to its output uri, then returns OK. */
fun MainActivity.feedCameraShot() {
    val camera = shadowOf(this).nextStartedActivityForResult.intent
    val shot = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    File(File(cacheDir, "camera"), shot.lastPathSegment!!).outputStream().use {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    shadowOf(this).receiveResult(camera, Activity.RESULT_OK, Intent())
    waitUntil { true }
}

/** Every text (or hint of an empty field) that a view tree shows, in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is EditText && view.text.isEmpty() -> listOfNotNull(view.hint?.toString()?.let { "[$it]" })
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    else -> emptyList()
}

/** The visible views of that type in a view tree, depth first. */
fun <T : View> View.allOf(type: Class<T>): List<T> = if (visibility != View.VISIBLE) emptyList() else listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
    ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allOf(type) } } ?: emptyList())

fun <T : View> View.firstOf(type: Class<T>): T? = allOf(type).firstOrNull()

/** The visible view that shows [text] (or has it as an empty field's hint). */
fun View.find(text: String): View = findAll(this, text).firstOrNull() ?: error("no view shows \"$text\" in ${texts(this)}")

private fun findAll(view: View, text: String): List<View> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { findAll(view.getChildAt(it), text) }
    view is TextView && (view.text.toString() == text || view.hint?.toString() == text) -> listOf(view)
    else -> emptyList()
}
