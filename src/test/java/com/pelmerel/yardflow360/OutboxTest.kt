/*
 * The offline outbox (job 24's rules): a write made while the server is unreachable is queued,
 * and replayed in order once connectivity returns; a 4xx reply drops its item, a 5xx, 401 or 429 one keeps it.
 */
package com.pelmerel.yardflow360

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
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
        app.signIn(server, "dock_sup", "dock360")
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
            app.signIn(back, "dock_sup", "dock360")
            repo.setConnectivity(true)
            repo.flushQueue()
            waitUntil { repo.queueCountNow() == 0 && !repo.syncing }
            val data = back.bootstrap()
            assertEquals(2, data.objects("jockeyTasks").size)
            assertEquals("d2", data.objects("movements").first { it.optString("id") == "m2" }.optString("dockId"))
            assertEquals("Dock D02", data.objects("jockeyTasks").last().optString("originLabel"))
        } finally { back.stop() }
    }

    @Test fun a5xxOr401KeepsTheItemForTheNextRound() {
        var calls = 0
        var answer = 503
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { calls++; it.sendResponseHeaders(answer, -1); it.close() }
            start()
        }
        try {
            app.session.baseUrl = "http://127.0.0.1:${failing.address.port}"
            app.session.token = "any"
            app.store.enqueue("POST", "/api/jockey-tasks", "{}")
            for (code in listOf(503, 401)) {
                answer = code; calls = 0
                app.repo.setConnectivity(false)
                app.repo.setConnectivity(true)
                waitUntil { calls > 0 && !app.repo.syncing }
                assertEquals(1, app.repo.queueCountNow())
            }
        } finally { failing.stop(0) }
    }
}
