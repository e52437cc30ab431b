/*
 * Yard jobs away from the dock board: the jockey queue (17), the Safety tab's release and ticket
 * PDF (18, 23), and a move that arrives live and alerts the jockey (25, 26).
 */
package com.pelmerel.yardflow360

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class YardJobsTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication() as App

    @After fun stop() { app.repo.stop(); server.stop() }

    @Test fun jockeyStartsThenCompletesAMove() {
        val moves = app.signedIn(server, "jockey", "jockey360").tab(103).window.decorView
        moves.tap("START MOVE")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Move started. Drive safe." && texts(moves).contains("MARK COMPLETED") }
        moves.tap("MARK COMPLETED")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Move completed. Trailer location updated." }
        assertEquals("Y-20", server.item("movements", "m4").optString("yardSpot"))
        assertEquals("COMPLETED", server.item("jockeyTasks", "t1").optString("status"))
    }

    @Test fun releaseARedTagThenShareItsTicket() {
        val activity = app.signedIn(server, "dock_sup", "dock360").tab(105)
        val safety = activity.window.decorView
        safety.tap("Ticket PDF")
        latestDialog().window!!.decorView.tap("Share PDF")
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val pdf = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.pelmerel.yardflow360.files", pdf.authority)
        assertTrue(app.contentResolver.openInputStream(pdf)!!.use { String(it.readNBytes(5)) } == "%PDF-")
        safety.tap("Release hold")
        val release = latestDialog() as AlertDialog
        release.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Resolution notes are required.", ShadowToast.getTextOfLatestToast())
        (release.window!!.decorView.find("Tire replaced, seal re-verified…") as TextView).text = "Tire replaced"
        release.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Red tag released." }
        assertEquals("RELEASED", server.item("movements", "m4").optString("redTagStatus"))
    }

    @Test fun aNewMoveArrivesLiveAndAlertsTheJockey() {
        val moves = app.signedIn(server, "jockey", "jockey360").tab(103).window.decorView
        waitUntil { texts(moves.rootView).any { it.contains("Live · SSE connected") } }
        val request = JSONObject().put("movementId", "m2").put("trailerNumber", "TR-2002").put("priority", "URGENT")
            .put("destinationType", "DOCK").put("destinationDockId", "d2")
        runBlocking { Api.request(server.url, server.token("dock_sup", "dock360"), "POST", "/api/jockey-tasks", request.toString()) }
        waitUntil { texts(moves).contains("TR-2002") }
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Priority yard move", alert.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("REQ-0002 · TR-2002 → Dock D02", alert.extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test fun anEventDuringARefreshIsNotLost() {
        app.signIn(server, "jockey", "jockey360")
        val request = JSONObject().put("movementId", "m2").put("destinationType", "DOCK").put("destinationDockId", "d2")
        var posted = false
        // The event comes while the refresh is still running, after its bootstrap has been read.
        app.repo.addListener { kind ->
            if (kind == "data" && !posted) {
                posted = true
                runBlocking { Api.request(server.url, server.token("dock_sup", "dock360"), "POST", "/api/jockey-tasks", request.toString()) }
                app.repo.requestRefresh()
            }
        }
        app.repo.requestRefresh()
        waitUntil { app.repo.tasks().size == 2 }
    }
}
