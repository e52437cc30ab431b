/*
 * Jobs 1-4 through LoginActivity against the stand-in server: sign-in, test connection, setup
 * link and setup QR, and the stored session that skips the form.
 */
package com.pelmerel.yardflow360

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Only the server is stopped afterwards; no test here calls the repo.
 */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication() as App

    @After fun stop() = server.stop()

    /**
     * setup() takes the activity through create, start and resume; a null intent starts it
     * plainly.
     */
    private fun login(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /**
     * Finds a field by its hint text and types into it.
     */
    private fun type(activity: Activity, hint: String, value: String) { (activity.window.decorView.find(hint) as TextView).text = value }

    /**
     * The status line is the first text starting with Error or Connected, or "" while there is
     * none.
     */
    private fun status(activity: Activity) = texts(activity.window.decorView).firstOrNull { it.startsWith("Error") || it.startsWith("Connected") }.orEmpty()

    @Test fun signInStoresTheSessionAndOpensMain() {
        val activity = login()
        type(activity, "https://server.example", server.url)
        type(activity, "Username or email", "dock_sup")
        type(activity, "Password", "dock360")
        activity.window.decorView.find("Sign in").performClick()
        // Sign-in finishes after the click returns, so the test waits for the next activity to be
        // started.
        waitUntil { shadowOf(activity).nextStartedActivity != null }
        assertTrue(activity.isFinishing)
        // The address is stored exactly as typed.
        assertEquals(server.url, app.session.baseUrl)
        assertEquals("dock_sup", org.json.JSONObject(app.session.userJson!!).getString("username"))
    }

    @Test fun signInMistakesShowTheirError() {
        val activity = login()
        type(activity, "https://server.example", server.url)
        type(activity, "Username or email", "dock_sup")
        activity.window.decorView.find("Sign in").performClick()
        // The missing password is caught before any request, so the error shows without waiting.
        assertEquals("Error · Enter the server, username and password.", status(activity))
        type(activity, "Password", "wrong")
        activity.window.decorView.find("Sign in").performClick()
        // The message comes from the server's reply to the wrong password.
        waitUntil { status(activity) == "Error · Invalid username or password." }
        assertTrue(!app.session.isLoggedIn)
    }

    @Test fun testConnectionFindsTheServerBehindATypedAddress() {
        val activity = login()
        // The trailing slash is typed on purpose: the address that is stored and shown has it
        // trimmed.
        type(activity, "https://server.example", "${server.url}/")
        activity.window.decorView.find("Test connection").performClick()
        waitUntil { status(activity).isNotEmpty() }
        assertEquals("Connected to ${server.url}", status(activity))
        assertEquals(server.url, app.session.baseUrl)
        server.stop()
        activity.window.decorView.find("Test connection").performClick()
        waitUntil { status(activity).startsWith("Error") }
        // With the server stopped, no candidate answers the health check, so the error shows.
        assertEquals("Error · No YardFlow360 server answered. Check the URL and network.", status(activity))
    }

    @Test fun setupLinkAsksFirstThenConnects() {
        val activity = login(Intent(Intent.ACTION_VIEW, Uri.parse("yardflow360://setup?server=${server.url}")))
        val dialog = latestDialog() as AlertDialog
        // The stored server stays unchanged until the user accepts the dialog.
        assertEquals("https://server.example", app.session.baseUrl)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { status(activity) == "Connected to ${server.url}" }
    }

    @Test fun setupQrFormsAndANonSetupQr() {
        val activity = login()
        for ((qr, expected) in listOf("YF360|SETUP|${server.url}" to "Connected to ${server.url}",
                "YARDFLOW360|SERVER|${server.url}/" to "Connected to ${server.url}",
                "yardflow360://setup?server=${server.url}" to "Connected to ${server.url}",
                "TRAILER-42" to "Error · This is not a YardFlow360 setup QR.")) {
            // Resetting the server before each scan makes every success come from that scan alone.
            app.session.baseUrl = "https://server.example"
            activity.window.decorView.find("Scan setup QR").performClick()
            activity.answerScanner(qr)
            // All three setup forms connect, the one with a trailing slash included; any other
            // text gives the error.
            waitUntil { status(activity) == expected }
        }
    }

    @Test fun storedSessionSkipsTheForm() {
        // Only a token is stored; no sign-in form is used.
        app.session.token = server.token("gate", "gate360")
        val activity = login()
        // A stored token makes LoginActivity start MainActivity and finish without showing the
        // form.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
