/*
 * Dock board jobs (10, 12, 13) as a dock supervisor taps them: Docks tab, a dock card, the dock
 * sheet's action, its dialog; checked on the toast and on the server's next bootstrap.
 */
package com.pelmerel.yardflow360

import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DockJobsTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication() as App

    @After fun stop() { app.repo.stop(); server.stop() }

    private fun docksTab(): MainActivity {
        app.session.baseUrl = server.url
        app.session.token = server.token("dock_sup", "dock360")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { app.repo.docks().isNotEmpty() }
        activity.window.decorView.firstOf(BottomNavigationView::class.java)!!.selectedItemId = 104
        waitUntil { true }
        return activity
    }

    /** Taps the nearest clickable view around [text]. */
    private fun tap(root: View, text: String) {
        var view: View = root.find(text)
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        waitUntil { true }
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Opens [dock]'s sheet from the Docks tab, taps [action] there and returns the dialog it opens. */
    private fun sheetAction(dock: String, action: String): Dialog {
        tap(docksTab().window.decorView, dock)
        tap(dialog().window!!.decorView, action)
        return dialog()
    }

    @Test fun assignAWaitingTrailerToAFreeDock() {
        val assign = sheetAction("D02", "Assign a trailer to D02") as AlertDialog
        val index = (0 until assign.listView.adapter.count).first { assign.listView.adapter.getItem(it).toString().startsWith("TR-2002") }
        assign.listView.performItemClick(null, index, 0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Trailer TR-2002 assigned." }
        val mv = server.item("movements", "m2")
        assertEquals("d2", mv.optString("dockId"))
    }

    @Test fun completeUnloadingAfterConfirm() {
        (sheetAction("D01", "Complete unloading") as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Work completed." }
        val mv = server.item("movements", "m1")
        assertFalse(mv.isNull("completedTime"))
    }

    @Test fun safetyInterlockNeedsEveryStepThenSeals() {
        val safety = sheetAction("D03", "Two-step safety interlock") as AlertDialog
        val root = safety.window!!.decorView
        tap(root, "Forklift clear and dock door closed")
        safety.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Complete both interlock steps first.", ShadowToast.getTextOfLatestToast())
        tap(root, "Wheel chocks / dock lock released, kingpin lock installed")
        tap(root, "Outbound seal verified")
        tap(root, "Kingpin lock verified")
        (root.find("Seal / marchamo") as android.widget.TextView).text = "SEAL-77"
        safety.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Safety checks saved." }
        val mv = server.item("movements", "m3")
        assertEquals("SEAL-77", mv.optString("outboundSeal"))
        assertTrue(mv.optBoolean("kingpinLocked"))
    }

    @Test fun lockADockOutNeedsAReason() {
        val lockOut = sheetAction("D05", "Take dock out of service") as AlertDialog
        lockOut.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Enter the maintenance reason.", ShadowToast.getTextOfLatestToast())
        (lockOut.window!!.decorView.find("Door, leveler or restraint fault") as android.widget.TextView).text = "Broken leveler"
        lockOut.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Dock locked out." }
        val dock = server.item("docks", "d5")
        assertEquals("OUT_OF_SERVICE", dock.optString("status"))
        assertEquals("Broken leveler", dock.optString("maintenanceReason"))
    }
}
