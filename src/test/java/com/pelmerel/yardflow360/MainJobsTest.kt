/*
 * The signed-in shell and its toolbar (jobs 5-9, 11, 27), the permission rules the jobs rest on,
 * and the server's errors, against the stand-in server.
 */
package com.pelmerel.yardflow360

import android.app.Activity
import android.app.Application
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.app.AlertDialog

@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication() as App

    @After fun stop() { app.repo.stop(); server.stop() }

    @Test fun shellShowsTheBootstrapAndGoesLive() {
        val activity = app.signedIn(server, "dock_sup", "dock360")
        // The status text reports the live event stream once it is connected.
        waitUntil { texts(activity.window.decorView).any { it.contains("Live · SSE connected") } }
        assertEquals("dock_sup", app.repo.role())
        // The server's bootstrap for this user holds six docks.
        assertTrue(app.repo.docks().size == 6)
    }

    @Test fun refreshFromTheToolbarAndBySwipeThenLogOut() {
        val activity = app.signedIn(server, "gate", "gate360")
        // Menu item 202 refreshes the data from the toolbar.
        toolbar(activity).menu.performIdentifierAction(202, 0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Data refreshed." }
        app.repo.stop() // the stream would refresh by itself
        val move = JSONObject().put("movementId", "m2").put("destinationType", "DOCK").put("destinationDockId", "d2")
        // The task is created straight through Api as dock_sup, so the screen can only learn of it
        // through a refresh.
        runBlocking { Api.request(server.url, server.token("dock_sup", "dock360"), "POST", "/api/jockey-tasks", move.toString()) }
        val swipe = activity.window.decorView.firstOf(SwipeRefreshLayout::class.java)!!
        // The gesture presses at y 10, moves a little to 40, then pulls far to 600, past the
        // distance that starts a refresh, and lets go.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f))
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))
        assertTrue(swipe.isRefreshing)
        // Robolectric draws nothing, so the end of the indicator's animation, which calls the listener, is called by hand.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke((0 until swipe.childCount).map(swipe::getChildAt).first { it is ImageView })
        // The new task's line appears only after the swipe's refresh has run.
        waitUntil { !swipe.isRefreshing && texts(activity.window.decorView).contains("TR-2002 · Yard Y-07 → Dock D02") }
        // Menu item 204 logs out after a confirm dialog.
        toolbar(activity).menu.performIdentifierAction(204, 0)
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !app.session.isLoggedIn }
        // Logging out clears the session and starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun canActionFollowsRoleAndPerUserFlag() {
        // Each list holds the expected answers for canCreateMovement, canExecuteMove,
        // canRequestMove and canOpenRedTag, in that order.
        val expected = mapOf(
            "gate" to listOf(true, false, false, true),
            "jockey" to listOf(false, true, false, false),
            "viewer" to listOf(false, false, true, false),
            "dock_sup" to listOf(true, false, true, true),
        )
        for ((user, flags) in expected) {
            // The password is the part of the user name before any underscore plus 360, for
            // example dock_sup gives dock360.
            app.signIn(server, user, "${user.substringBefore('_')}360")
            // refresh must report success, so the flags are read from this user's bootstrap.
            assertTrue(runBlocking { app.repo.refresh() })
            val actual = listOf("canCreateMovement", "canExecuteMove", "canRequestMove", "canOpenRedTag").map { app.repo.canAction(it) }
            // The user name is the failure message, so a failing run names the role.
            assertEquals(user, flags, actual)
        }
    }

    private fun toolbar(activity: MainActivity) = activity.window.decorView.firstOf(MaterialToolbar::class.java)!!

    @Test fun sunlightModeRecreatesTheShellInLightColours() {
        val created = mutableListOf<Activity>()
        // Records every activity created, so the recreate after the toggle can be counted.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { created += activity }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        val first = app.signedIn(server, "gate", "gate360")
        val dark = (toolbar(first).background as ColorDrawable).color
        // Menu item 203 turns sunlight mode on, which recreates the shell.
        toolbar(first).menu.performIdentifierAction(203, 0)
        waitUntil { created.size == 2 }
        assertTrue(app.session.sunlight)
        // The toolbar colour of the recreated activity must differ from the first one's.
        assertNotEquals(dark, (toolbar(created.last() as MainActivity).background as ColorDrawable).color)
    }

    @Test fun homeDashboardLeadsToTrailersAndDocks() {
        val home = app.signedIn(server, "dock_sup", "dock360").window.decorView
        // The summary line counts trailers, free doors, open moves, red tags and dwell alerts from
        // the bootstrap.
        assertTrue(texts(home).contains("4 trailers in yard · 4 doors free · 1 open moves · 1 red tags · 1 dwell alerts"))
        assertTrue(texts(home).contains("TR-2002 · "))
        home.tap("TR-4004")
        // The trailer's dialog must show its number and exactly one action starting with Request.
        assertEquals(listOf("TR-4004", "Request yard move"), texts(latestDialog().window!!.decorView).filter { it == "TR-4004" || it.startsWith("Request") })
        latestDialog().dismiss()
        home.tap("SHIFT HANDOVER")
        // Tapping SHIFT HANDOVER selects bottom navigation item 104.
        assertEquals(104, home.firstOf(BottomNavigationView::class.java)!!.selectedItemId)
    }

    @Test fun scanOpensTheDockSheetOrSaysWhatWasNotFound() {
        val activity = app.signedIn(server, "dock_sup", "dock360")
        for (code in listOf("YARDFLOW360|DOCK|d3", "XYZ-1")) {
            // Menu item 201 opens the scanner, and answerScanner gives it the code.
            toolbar(activity).menu.performIdentifierAction(201, 0)
            activity.answerScanner(code)
            waitUntil { true }
        }
        // XYZ-1 opens no dialog, so the latest dialog is still D03's sheet from the first code,
        // showing its trailer.
        assertTrue(texts(latestDialog().window!!.decorView).containsAll(listOf("D03", "TR-3003")))
        assertEquals("No dock or active trailer found for XYZ-1", ShadowToast.getTextOfLatestToast())
    }

    @Test fun offlineStartShowsTheCachedBootstrap() {
        // The bootstrap is cached before sign-in, so the offline start has data to show.
        app.store.saveCache("bootstrap", server.bootstrap("dock_sup", "dock360").toString())
        app.signIn(server, "dock_sup", "dock360")
        server.stop()
        // With no active network, the shell starts offline and shows the cached bootstrap.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitUntil { texts(home).any { it.contains("Offline · 0 actions queued") } }
        assertTrue(texts(home).contains("TR-4004"))
    }

    @Test fun serverErrorsReachTheUserAndA401EndsTheSession() {
        val token = server.token("dock_sup", "dock360")
        val noCategory = JSONObject().put("action", "red-tag").put("payload", JSONObject()).toString()
        // The request has no defectCategory; Api.request turns the server's error field into the
        // exception message.
        val error = assertThrows(ApiException::class.java) { runBlocking { Api.request(server.url, token, "POST", "/api/movements/m1/actions", noCategory) } }
        assertEquals(400, error.code)
        assertEquals("defectCategory is required", error.message)
        app.session.baseUrl = server.url
        // A token the server does not know gets a 401 on the shell's first request.
        app.session.token = "expired"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // On the 401 the shell clears the session, opens LoginActivity and finishes.
        waitUntil { activity.isFinishing }
        assertFalse(app.session.isLoggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
