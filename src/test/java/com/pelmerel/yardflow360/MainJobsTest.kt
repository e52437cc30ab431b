/*
 * The signed-in shell (job 5) and the permission rules the jobs rest on, against the stand-in
 * server.
 */
package com.pelmerel.yardflow360

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.app.AlertDialog

@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication() as App

    @After fun stop() { app.repo.stop(); server.stop() }

    private fun signIn(user: String, password: String) {
        app.session.baseUrl = server.url
        app.session.token = server.token(user, password)
    }

    @Test fun shellShowsTheBootstrapAndGoesLive() {
        signIn("dock_sup", "dock360")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { texts(activity.window.decorView).any { it.contains("Live · SSE connected") } }
        assertEquals("dock_sup", app.repo.role())
        assertTrue(app.repo.docks().size == 6)
    }

    @Test fun refreshThenLogOutFromTheToolbar() {
        signIn("gate", "gate360")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { app.repo.data != null }
        val bar = activity.window.decorView.firstOf(com.google.android.material.appbar.MaterialToolbar::class.java)!!
        bar.menu.performIdentifierAction(202, 0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Data refreshed." }
        bar.menu.performIdentifierAction(204, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !app.session.isLoggedIn }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun canActionFollowsRoleAndPerUserFlag() {
        val expected = mapOf(
            "gate" to listOf(true, false, false, true),
            "jockey" to listOf(false, true, false, false),
            "viewer" to listOf(false, false, true, false),
            "dock_sup" to listOf(true, false, true, true),
        )
        for ((user, flags) in expected) {
            signIn(user, "${user.substringBefore('_')}360")
            assertTrue(runBlocking { app.repo.refresh() })
            val actual = listOf("canCreateMovement", "canExecuteMove", "canRequestMove", "canOpenRedTag").map { app.repo.canAction(it) }
            assertEquals(user, flags, actual)
        }
    }
}
