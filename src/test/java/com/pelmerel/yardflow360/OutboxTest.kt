/*
 * The offline outbox (job 24's rules): a write made while the server is unreachable is queued,
 * and replayed in order once connectivity returns; a 4xx reply drops its item.
 */
package com.pelmerel.yardflow360

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test fun queuedWritesReplayInOrderAndA4xxIsDropped() {
        val server = StubServer()
        app.session.baseUrl = server.url
        app.session.token = server.token("dock_sup", "dock360")
        server.stop()
        val repo = app.repo
        val assign = JSONObject().put("action", "assign-dock").put("payload", JSONObject().put("dockId", "d2"))
        val unknownDock = JSONObject().put("action", "assign-dock").put("payload", JSONObject().put("dockId", "nope"))
        val move = JSONObject().put("movementId", "m2").put("destinationType", "DOCK").put("destinationDockId", "d4")
        runBlocking {
            assertTrue(repo.mutate("/api/movements/m2/actions", body = assign).queued)
            assertTrue(repo.mutate("/api/movements/m2/actions", body = unknownDock).queued)
            assertTrue(repo.mutate("/api/jockey-tasks", body = move).queued)
        }
        assertEquals(3, repo.queueCountNow())
        val back = StubServer()
        try {
            app.session.baseUrl = back.url
            app.session.token = back.token("dock_sup", "dock360")
            repo.setConnectivity(true)
            waitUntil { repo.queueCountNow() == 0 && !repo.syncing }
            val data = back.bootstrap()
            assertEquals("d2", data.objects("movements").first { it.optString("id") == "m2" }.optString("dockId"))
            assertEquals("Dock D02", data.objects("jockeyTasks").last().optString("originLabel"))
        } finally { back.stop() }
    }
}
