/*
 * The guardhouse jobs on the Gate tab as a gate user runs them: the four-step check-in with TDR,
 * camera photo and signature (20), and the turnaway with its own photo and signature and its PDF (21).
 */
package com.pelmerel.yardflow360

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Each test starts its own server; screen reads the decor view of whichever activity gateTab
 * stored most recently.
 */
@RunWith(RobolectricTestRunner::class)
class GateJobsTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var activity: MainActivity
    private val screen: View get() = activity.window.decorView

    @After fun stop() { app.repo.stop(); server.stop() }

    /**
     * Signs in as gate with password gate360 and opens the tab with item id 102.
     */
    private fun gateTab() { activity = app.signedIn(server, "gate", "gate360").tab(102) }

    /** Steps past the direction page and types [trailer] on the trailer page, which needs one. */
    private fun trailerPage(trailer: String) {
        screen.tap("Next")
        screen.tap("Next")
        // The second Next, pressed on an empty trailer page, is refused; this both checks the rule
        // and confirms which page is showing.
        assertTrue(texts(screen).contains("Enter or scan the trailer number."))
        (screen.find("T-NST12345") as TextView).text = trailer
    }

    /**
     * Throws NoSuchElementException if no text on screen starts with one of the three words.
     */
    private fun errorShown(): String = texts(screen).first { it.startsWith("Complete") || it.startsWith("Enter") || it.startsWith("The") }

    @Test fun checkInAfterTheInspectionPasses() {
        gateTab()
        trailerPage("TR-5005")
        screen.tap("Next")
        // The first spinner on the page after the trailer page picks the dock, here D02.
        screen.allOf(Spinner::class.java).first().choose("D02")
        screen.tap("Next")
        // No inspection items are filled in yet, so Next is refused.
        assertEquals("Complete all TDR inspection items with a passing value.", errorShown())
        screen.tap("Pass")
        // The last spinner also needs a passing value before Next goes on.
        screen.allOf(Spinner::class.java).last().choose("Pass")
        // The reefer temperature is not a required item, so it may stay blank.
        screen.tap("Next")
        // Counting images before the shot lets the test notice the added thumbnail.
        val pictures = screen.allOf(ImageView::class.java).size
        screen.tap("Add camera photo")
        activity.feedCameraShot()
        waitUntil { screen.allOf(ImageView::class.java).size > pictures }
        screen.firstOf(SignaturePad::class.java)!!.sign()
        screen.tap("Submit check-in")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Trailer TR-5005 checked in." }
        val mv = server.bootstrap().objects("movements").first { it.optString("trailerNumber") == "TR-5005" }
        assertEquals("d2", mv.optString("dockId"))
        // One photo was attached, and no cargo was entered, so the cargo list stays empty.
        assertEquals(1, mv.getJSONArray("photosInbound").length())
        assertEquals(0, mv.getJSONArray("cargo").length())
        // Checking a trailer in at d2 marks that dock OCCUPIED on the server.
        assertEquals("OCCUPIED", server.item("docks", "d2").optString("status"))
    }

    @Test fun rejectAtTheGateNeedsNotesPhotoAndSignature() {
        gateTab()
        screen.tap("Reject at gate (turnaway)")
        // With no trailer number, the reject button only shows a toast and opens no dialog.
        assertEquals("Enter the trailer number before you reject it.", ShadowToast.getTextOfLatestToast())
        trailerPage("TR-6006")
        // After Back, the typed number is kept, which is why the second reject opens its dialog.
        screen.tap("Back")
        screen.tap("Reject at gate (turnaway)")
        val reject = latestDialog() as AlertDialog
        val root = reject.window!!.decorView
        val send = reject.getButton(AlertDialog.BUTTON_POSITIVE)
        send.performClick()
        // Submits are refused in order: first for notes, then for the photo, then for the
        // signature, each shown inside the dialog.
        assertTrue(texts(root).contains("Rejection notes are required."))
        (root.find("What did the officer see?") as TextView).text = "Hole in the roof"
        send.performClick()
        assertTrue(texts(root).contains("Attach one camera photo."))
        root.tap("Camera photo")
        activity.feedCameraShot()
        waitUntil { texts(root).contains("Photo attached") }
        send.performClick()
        assertTrue(texts(root).contains("Sign the rejection."))
        root.firstOf(SignaturePad::class.java)!!.sign()
        send.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Gate rejection recorded." }
        val rejection = server.bootstrap().objects("gateRejections").first { it.optString("trailerNumber") == "TR-6006" }
        // No reason was picked, so the stored reason is the one the dialog had selected already.
        assertEquals("Severe trailer damage", rejection.optString("reason"))
        waitUntil { texts(screen).contains("TR-6006") }
        screen.allOf(TextView::class.java).first { it.text == "Rejection PDF" }.performClick()
        // The PDF is written to the activity's cache under documents and named after the trailer;
        // every PDF file begins with %PDF-.
        assertTrue(File(activity.cacheDir, "documents/gate-rejection-TR-6006.pdf").readText().startsWith("%PDF-"))
    }
}
