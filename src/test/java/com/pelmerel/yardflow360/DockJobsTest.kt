/*
 * Dock board jobs (10, 12-16, 18, 19, 22, 24) as a dock supervisor taps them: Docks tab, a dock card, the dock
 * sheet's action, its dialog; checked on the toast and on the server's next bootstrap.
 */
package com.pelmerel.yardflow360

import android.app.Dialog
import android.net.ConnectivityManager
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric gives each test a fresh application, and each test instance starts its own
 * StubServer through the field below.
 */
@RunWith(RobolectricTestRunner::class)
class DockJobsTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication() as App

    /**
     * Runs after every test, so neither the repo nor this test's server is left running into the
     * next test.
     */
    @After fun stop() { app.repo.stop(); server.stop() }

    /**
     * Set by docksTab, so a test can still read the board after the dialogs it opened have closed.
     */
    private lateinit var activity: MainActivity

    /**
     * Signs in as dock_sup with password dock360 against this test's server, opens the tab with
     * item id 104 and keeps the activity.
     */
    private fun docksTab(): MainActivity = app.signedIn(server, "dock_sup", "dock360").tab(104).also { activity = it }

    /** Opens [dock]'s sheet from the Docks tab, taps [action] there and returns the dialog it opens. */
    private fun sheetAction(dock: String, action: String): Dialog {
        // Views are found by their visible text: first the dock number on its card, then the
        // action's label in the sheet.
        docksTab().window.decorView.tap(dock)
        latestDialog().window!!.decorView.tap(action)
        return latestDialog()
    }

    @Test fun assignAWaitingTrailerToAFreeDock() {
        val assign = sheetAction("D02", "Assign a trailer to D02") as AlertDialog
        // The test picks the row whose text starts with TR-2002, not a fixed position, so the
        // order of the waiting trailers does not matter.
        val index = (0 until assign.listView.adapter.count).first { assign.listView.adapter.getItem(it).toString().startsWith("TR-2002") }
        assign.listView.performItemClick(null, index, 0)
        // The assignment finishes after the click returns, so the test polls for the toast before
        // it reads the server.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Trailer TR-2002 assigned." }
        val mv = server.item("movements", "m2")
        // Dock D02 is stored on the server as id d2.
        assertEquals("d2", mv.optString("dockId"))
    }

    @Test fun completeUnloadingAfterConfirm() {
        (sheetAction("D01", "Complete unloading") as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Work completed." }
        val mv = server.item("movements", "m1")
        // A completedTime that is no longer null shows that the server recorded the completion.
        assertFalse(mv.isNull("completedTime"))
    }

    @Test fun safetyInterlockNeedsEveryStepThenSeals() {
        val safety = sheetAction("D03", "Two-step safety interlock") as AlertDialog
        val root = safety.window!!.decorView
        root.tap("Forklift clear and dock door closed")
        safety.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // No wait is needed here, because the refusal comes before any request is sent.
        assertEquals("Complete both interlock steps first.", ShadowToast.getTextOfLatestToast())
        root.tap("Wheel chocks / dock lock released, kingpin lock installed")
        root.tap("Outbound seal verified")
        root.tap("Kingpin lock verified")
        (root.find("Seal / marchamo") as android.widget.TextView).text = "SEAL-77"
        safety.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Safety checks saved." }
        val mv = server.item("movements", "m3")
        // The movement on D03 is m3 on the server; it now carries the typed seal and a locked
        // kingpin.
        assertEquals("SEAL-77", mv.optString("outboundSeal"))
        assertTrue(mv.optBoolean("kingpinLocked"))
    }

    /** Job 19, and job 10: the board shows the dock's new status. */
    @Test fun lockADockOutNeedsAReason() {
        val lockOut = sheetAction("D05", "Take dock out of service") as AlertDialog
        // Pressing confirm with an empty reason is refused at once with a toast.
        lockOut.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Enter the maintenance reason.", ShadowToast.getTextOfLatestToast())
        (lockOut.window!!.decorView.find("Door, leveler or restraint fault") as android.widget.TextView).text = "Broken leveler"
        lockOut.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Dock locked out." }
        // windowed(2) looks for the dock number followed directly by the status label. DocksScreen
        // adds the title and then the chip to a card's head row, so this pair shows the new status
        // on D05's own card.
        waitUntil { texts(activity.window.decorView).windowed(2).contains(listOf("D05", "OUT OF SERVICE")) }
        val dock = server.item("docks", "d5")
        // The server stores the status as OUT_OF_SERVICE, while the board's label shows it with
        // spaces.
        assertEquals("OUT_OF_SERVICE", dock.optString("status"))
        assertEquals("Broken leveler", dock.optString("maintenanceReason"))
    }

    @Test fun returnUnloadNeedsASignatureAndPassingItems() {
        val convert = sheetAction("D03", "Complete return unload → ready to load") as AlertDialog
        val root = convert.window!!.decorView
        val submit = convert.getButton(AlertDialog.BUTTON_POSITIVE)
        // Here errors appear as text inside the dialog, not as toasts, and the dialog stays open
        // after each refused submit.
        submit.performClick()
        assertTrue(texts(root).contains("Sign the inspection before you continue."))
        root.firstOf(SignaturePad::class.java)!!.sign()
        submit.performClick()
        assertTrue(texts(root).contains("All required inspection items must pass."))
        root.tap("Pass")
        // The target spinner is the one preselected on D03; switching it to D06 is refused by the
        // server with its own message.
        val target = root.allOf(Spinner::class.java).first { it.selectedItem.toString().startsWith("D03") }
        target.choose("D06")
        submit.performClick()
        waitUntil { texts(root).contains("Dock D06 is out of service") }
        // The refused attempt leaves m3 still in RETURN_UNLOAD.
        assertEquals("RETURN_UNLOAD", server.item("movements", "m3").optString("outboundStage"))
        target.choose("D03")
        submit.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Conversion saved." }
        val mv = server.item("movements", "m3")
        // optString returns "" both for an empty value and for a missing key, so this passes
        // either way once the stage is cleared.
        assertEquals("", mv.optString("outboundStage"))
        // The prefix matches what SignaturePad.toDataUrl builds.
        assertTrue(mv.getJSONObject("tdr").getString("signature").startsWith("data:image/png;base64,"))
    }

    @Test fun requestAYardMoveNeedsADestinationDock() {
        val request = sheetAction("D01", "Request yard move") as AlertDialog
        val send = request.getButton(AlertDialog.BUTTON_POSITIVE)
        send.performClick()
        assertEquals("Select a destination dock.", ShadowToast.getTextOfLatestToast())
        // The test relies on the order of the dialog's spinners: the third one takes the
        // destination dock.
        request.window!!.decorView.allOf(Spinner::class.java)[2].choose("D02")
        send.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Move request sent to the jockey queue." }
        // The newest jockey task is the last one in the bootstrap the server sends next.
        val task = server.bootstrap().objects("jockeyTasks").last()
        assertEquals("TR-1001", task.optString("trailerNumber"))
        assertEquals("Dock D02", task.optString("destinationLabel"))
    }

    /** Job 18 with job 22: the camera shot travels with the hold and shows in the evidence viewer. */
    @Test fun openARedTagWithACameraPhoto() {
        val hold = sheetAction("D01", "Open red tag hold") as AlertDialog
        val root = hold.window!!.decorView
        hold.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Defect notes are required.", ShadowToast.getTextOfLatestToast())
        root.tap("Add camera photo")
        // Supplies the camera result that the photo tap asked for.
        activity.feedCameraShot()
        waitUntil { texts(root).contains("Photo attached") }
        (root.find("What is wrong with the trailer?") as TextView).text = "Flat on axle 2"
        hold.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Red tag hold opened." }
        val mv = server.item("movements", "m1")
        assertEquals("OPEN", mv.optString("redTagStatus"))
        // The photo travels as a JPEG data URL in the movement's inbound photos.
        assertTrue(mv.getJSONArray("photosInbound").getJSONObject(0).getString("data").startsWith("data:image/jpeg;base64,"))
        activity.window.decorView.tap("D01")
        latestDialog().window!!.decorView.tap("Photo evidence")
        // Tapping the last image in the sheet opens a viewer dialog, and that dialog must hold
        // exactly one image with a drawable loaded.
        latestDialog().window!!.decorView.allOf(ImageView::class.java).last().performClick()
        assertNotNull((latestDialog().window!!.decorView as ViewGroup).allOf(ImageView::class.java).single().drawable)
    }

    /** Job 24: a dock action taken while the server is gone waits in the outbox until the network returns. */
    @Test fun anActionWithoutTheServerIsQueuedThenReplayed() {
        val complete = sheetAction("D01", "Complete unloading") as AlertDialog
        // The server is stopped after the dialog is open, so the confirm is the request that
        // fails.
        server.stop()
        complete.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Queued offline." }
        // The status banner counts the one queued action.
        waitUntil { texts(activity.window.decorView).any { it.contains("Offline · 1 actions queued") } }
        // A fresh server starts with m1 not completed, so completedTime can only be set there by
        // the replay; use stops this server at the end.
        StubServer().use { back ->
            app.signIn(back, "dock_sup", "dock360")
            val network = app.getSystemService(ConnectivityManager::class.java)
            // Firing onAvailable on every registered network callback is the trigger the replay
            // waits for.
            shadowOf(network).networkCallbacks.forEach { it.onAvailable(network.activeNetwork!!) }
            waitUntil { !back.item("movements", "m1").isNull("completedTime") }
        }
    }
}
