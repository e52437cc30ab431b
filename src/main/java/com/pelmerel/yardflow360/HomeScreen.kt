/*
 * Builds the home dashboard as one scrolling column, rebuilt from the repository's cached data on
 * every render or refresh. render creates the column and keeps it in content. fill then clears it
 * and appends the cards in order: greeting, KPI rows, role-gated actions, alerts, runs, move
 * queue, gate rejections, handover snapshot and footer. Each card reads its counts from the same
 * lists fetched at the top of fill, so all the numbers on screen come from one read. Taps hand off
 * to MainActivity to open screens, dialogs, the scanner, sheets or PDFs.
 */
package com.pelmerel.yardflow360

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class HomeScreen(private val act: MainActivity) : Screen {
    override val key = "home"
    private val repo = act.repo
    private val ui = act.ui
    /**
     * Stays null until render runs, so a refresh before the first render does nothing.
     */
    private var content: LinearLayout? = null

    override fun render(): View {
        val column = ui.column()
        column.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(12))
        content = column
        fill()
        return ui.scroll(column)
    }

    /**
     * Rebuilds into the column from the last render rather than making a new view tree.
     */
    override fun refresh() = fill()

    private fun fill() {
        val container = content ?: return
        // Clearing first lets repeated refreshes replace the cards instead of stacking duplicates.
        container.removeAllViews()
        val user = repo.user()
        // A missing user, a missing name or a blank name all fall back to the default greeting
        // name.
        val name = user?.optString("name").orEmpty().ifBlank { "Operator" }
        // Underscores become spaces and the text is upper-cased, so "yard_manager" shows as "YARD
        // MANAGER".
        val role = user?.optString("role").orEmpty().replace("_", " ").uppercase()
        val company = repo.company()?.optString("commercialName").orEmpty()
        val building = repo.building()?.optString("name").orEmpty()

        // Greeting.
        val greeting = ui.card(16)
        greeting.addView(ui.label("SHIFT CONTROL", 9.5f, ui.accent, bold = true).apply { letterSpacing = 0.12f })
        greeting.addView(ui.title("Good shift, $name", 23f).apply { setPadding(0, ui.dp(3), 0, ui.dp(2)) })
        // Only non-blank parts are joined, so an empty company gives "building · ROLE" with no
        // leading separator.
        greeting.addView(
            ui.label(
                listOf(company, building, role).filter { it.isNotBlank() }.joinToString(" · "),
                11.5f,
                ui.muted,
            ),
        )
        val chips = ui.row().apply { setPadding(0, ui.dp(10), 0, 0) }
        chips.addView(ui.chip(role.ifBlank { "VIEWER" }, ui.accent))
        // Offline takes priority: the queued count shows whatever the link state is, and the live
        // chip appears only when online with a "Live" link.
        if (!repo.online) {
            chips.addView(ui.chip("OFFLINE · ${repo.queuedCount} QUEUED", 0xFFEF4444.toInt()))
        } else if (repo.sseState == "Live") {
            chips.addView(ui.chip("LIVE SYNC", 0xFF22C55E.toInt()))
        }
        greeting.addView(chips)
        container.addView(greeting)

        // KPI grid.
        val docks = repo.docks()
        val movements = repo.movements()
        val redTags = repo.redTagMovements()
        // Both pending and in-progress requests count as open, for the KPI tile and the queue
        // section below.
        val openRequests = repo.tasks().filter {
            it.optString("status") == "PENDING" || it.optString("status") == "IN_PROGRESS"
        }
        val outOfService = repo.outOfServiceDocks()
        // Dwell is the number of movements flagged as SLA breaches, and it also feeds the alert
        // total and the handover line.
        val dwell = movements.count { it.optBoolean("slaBreach") }
        val kpis = ui.row()
        kpis.addView(ui.kpi("Doors", docks.size.toString(), ui.text))
        kpis.addView(ui.kpi("Active", movements.size.toString(), ui.accent))
        kpis.addView(ui.kpi("Dwell", dwell.toString(), if (dwell > 0) 0xFFFB923C.toInt() else ui.text))
        container.addView(kpis)
        val kpis2 = ui.row().apply { setPadding(0, ui.dp(6), 0, ui.dp(10)) }
        // Each tile switches to its highlight colour only when its count is non-zero.
        kpis2.addView(ui.kpi("Red tags", redTags.size.toString(), if (redTags.isEmpty()) ui.text else 0xFFEF4444.toInt()))
        kpis2.addView(ui.kpi("Moves", openRequests.size.toString(), if (openRequests.isEmpty()) ui.text else 0xFFFBBF24.toInt()))
        kpis2.addView(ui.kpi("Out of service", outOfService.size.toString(), if (outOfService.isEmpty()) ui.text else 0xFFA78BFA.toInt()))
        container.addView(kpis2)

        // Quick actions (role-aware).
        container.addView(ui.section("Quick actions", "Only actions allowed for your role are shown."))
        val actions = ui.card(12)
        if (repo.canAction("canCreateMovement")) {
            actions.addView(ui.wideButton("Gate check-in", true).apply { setOnClickListener { act.openScreen("gate") } })
        }
        if (repo.canAction("canRequestMove")) {
            actions.addView(ui.wideButton("Request trailer move", false).apply { setOnClickListener { act.requestMoveDialog() } })
        }
        // Scanning is offered to every role, unlike the permission-gated buttons around it.
        actions.addView(ui.wideButton("Scan dock or trailer QR", false).apply { setOnClickListener { act.scan() } })
        if (repo.canAction("canExecuteMove")) {
            // Only pending requests count here, so 2 pending plus 1 in progress shows 3 on the
            // Moves tile but 2 on this button.
            val open = openRequests.count { it.optString("status") == "PENDING" }
            actions.addView(ui.wideButton("Jockey move queue ($open)", true).apply { setOnClickListener { act.openScreen("moves") } })
        }
        container.addView(actions)
        // Shown whenever the server reports no yard-move support, in addition to the normal action
        // buttons.
        if (!repo.supportsYardMoves()) {
            val card = ui.card(12)
            card.addView(ui.label("SERVER COMPATIBILITY", 9.5f, 0xFFFB923C.toInt(), bold = true))
            card.addView(
                ui.label(
                    "This server build does not support yard move requests or per-user action permissions. Core gate and dock actions still work.",
                    11.5f,
                    ui.muted,
                ),
            )
            container.addView(card)
        }

        // Critical feed (only when something needs attention).
        val alertCount = redTags.size + dwell + (if (outOfService.isNotEmpty()) 1 else 0)
        if (alertCount > 0) {
            container.addView(ui.section("Alerts now", "Items that need attention on this shift."))
            // At most 4 red-tag cards are shown, and each opens the trailer sheet for its
            // movement.
            redTags.take(4).forEach { movement ->
                val card = ui.card(12)
                card.addView(
                    ui.row().also {
                        it.addView(ui.chip("RED TAG", 0xFFEF4444.toInt()))
                        it.addView(
                            ui.label(movement.optString("defectCategory"), 11f, ui.muted),
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                        )
                    },
                )
                card.addView(
                    ui.mono(movement.optString("trailerNumber"), 19f).apply { setPadding(0, ui.dp(4), 0, 0) },
                )
                card.addView(
                    ui.label(
                        "${movement.optString("dockNumber")} · ${durationText(minutesSince(movement.optString("redTagOpenedAt")))} on hold",
                        11.5f,
                        ui.muted,
                    ),
                )
                card.setOnClickListener { act.showTrailerSheet(movement) }
                container.addView(card)
            }
            // Dwell cards are capped at 3, so a shift with many breaches still lists only the
            // first three.
            movements.filter { it.optBoolean("slaBreach") }.take(3).forEach { movement ->
                val card = ui.card(10)
                card.addView(
                    ui.row().also {
                        it.addView(ui.chip("DWELL", 0xFFFB923C.toInt()))
                        it.addView(ui.label("${movement.optString("trailerNumber")} · ${movement.optString("dockNumber")}", 12f, ui.text, bold = true))
                    },
                )
                card.setOnClickListener { act.showTrailerSheet(movement) }
                container.addView(card)
            }
            // All lockouts share one summary card that leads to the safety screen rather than to
            // individual docks.
            if (outOfService.isNotEmpty()) {
                val card = ui.card(10)
                card.addView(ui.chip("${outOfService.size} DOCK LOCKOUTS", 0xFFA78BFA.toInt()))
                card.setOnClickListener { act.openScreen("safety") }
                container.addView(card)
            }
        }

        // Active dispatch runs.
        val activeRuns = repo.data?.objects("runs")?.filter { it.optString("status") != "DEPARTED" }.orEmpty()
        if (activeRuns.isNotEmpty()) {
            container.addView(ui.section("Active dispatch runs", "Pre-registered multi-stop loads."))
            activeRuns.take(4).forEach { run ->
                val card = ui.card(11)
                card.addView(
                    ui.row().also {
                        it.addView(ui.mono(run.optString("runNumber"), 13f, ui.accent), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        it.addView(ui.chip(run.optString("status"), 0xFF3B82F6.toInt()))
                    },
                )
                card.addView(
                    ui.label(
                        "${run.optString("trailerNumber")} · departs ${isoToLocal(run.optString("departureTime"))}",
                        11.5f,
                        ui.muted,
                    ),
                )
                container.addView(card)
            }
        }

        if (openRequests.isNotEmpty()) {
            container.addView(ui.section("Yard move queue", "${openRequests.size} open requests."))
            // Only the first 3 open requests are listed, while the section subtitle gives the full
            // count.
            openRequests.take(3).forEach { request ->
                val card = ui.card(10)
                card.addView(
                    ui.row().also {
                        it.addView(ui.mono(request.optString("requestNumber"), 11f, ui.muted), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        it.addView(ui.chip(request.optString("priority"), 0xFFFBBF24.toInt()))
                    },
                )
                card.addView(
                    ui.label(
                        "${request.optString("trailerNumber")} · ${request.optString("originLabel")} → ${request.optString("destinationLabel")}",
                        12f,
                        ui.text,
                        bold = true,
                    ),
                )
                container.addView(card)
            }
        }

        // Gate rejections.
        val rejections = repo.data?.objects("gateRejections").orEmpty()
        if (rejections.isNotEmpty()) {
            container.addView(ui.section("Gate rejections", "Turnaway documents for carrier disputes."))
            rejections.take(3).forEach { rejection ->
                val card = ui.card(10)
                card.addView(
                    ui.row().also {
                        it.addView(ui.mono(rejection.optString("trailerNumber"), 15f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        it.addView(ui.chip(isoToLocal(rejection.optString("rejectedAt")), 0xFFEF4444.toInt()))
                    },
                )
                card.addView(ui.label(rejection.optString("reason"), 11.5f, ui.text, bold = true))
                card.addView(
                    ui.wideButton("Rejection PDF", false, height = 42).apply {
                        // The PDF is built from this rejection at tap time and then handed to the
                        // viewer.
                        setOnClickListener { PdfTools.show(act, PdfTools.rejectionPdf(act, repo, rejection), "Gate rejection") }
                    },
                )
                container.addView(card)
            }
        }

        // Facility snapshot.
        val snapshot = ui.card(12)
        snapshot.addView(ui.label("SHIFT HANDOVER", 9.5f, ui.accent, bold = true))
        snapshot.addView(
            ui.label(
                "${movements.size} trailers in yard · ${docks.count { repo.movementOnDock(it.optString("id")) == null }} doors free · ${openRequests.size} open moves · ${redTags.size} red tags · $dwell dwell alerts",
                11.5f,
                ui.text,
            ),
        )
        snapshot.addView(
            ui.label(
                "Last sync ${isoToLocal(repo.data?.optString("generatedAt"))} · ${if (repo.online) "online" else "offline cache"}",
                10.5f,
                ui.muted,
            ),
        )
        // Tapping the handover summary opens the docks screen.
        snapshot.setOnClickListener { act.openScreen("docks") }
        container.addView(snapshot)

        container.addView(
            ui.label("YardFlow360 Mobile v1.0 · ${repo.sseLabel()}", 10f, ui.muted).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, ui.dp(14), 0, ui.dp(8))
            },
        )
    }
}

/*
 * Maps a "Live" link state to "Live link"; other states pass through.
 */
fun Repo.sseLabel(): String = if (sseState == "Live") "Live link" else sseState
