/*
 * Builds the jockey move queue from the repository's task list. Open tasks (PENDING or
 * IN_PROGRESS) become action cards, and up to eight completed tasks become summary cards, newest
 * first. render creates the scrolling column once and fill rebuilds its contents, so refresh does
 * nothing until render has run. The start and complete buttons call runAction, which posts the
 * action through repo.mutate on the activity's lifecycle scope and reports the outcome through
 * act.ack. runAction does not call fill itself.
 */
package com.pelmerel.yardflow360

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class MovesScreen(private val act: MainActivity) : Screen {
    override val key = "moves"
    private val repo = act.repo
    private val ui = act.ui
    /**
     * Holds the column built by render. It stays null until then, so fill returns early.
     */
    private var content: LinearLayout? = null

    override fun render(): View { content = ui.column(); fill(); return ui.scroll(content!!) }
    override fun refresh() { fill() }

    private fun fill() {
        // Each fill starts from an empty column, so repeated refreshes never stack duplicate
        // cards.
        val c = content ?: return; c.removeAllViews()
        val tasks = repo.tasks()
        // Tasks with any other status, or no status, fall into neither list and are not shown.
        val open = tasks.filter { it.optString("status") == "PENDING" || it.optString("status") == "IN_PROGRESS" }
        // The completedAt values are sorted as plain strings, so the order is chronological only
        // when all timestamps share one fixed format.
        val done = tasks.filter { it.optString("status") == "COMPLETED" }.sortedByDescending { it.optString("completedAt") }

        val head = ui.card(14); val cr = ui.row(); val left = ui.column()
        left.addView(ui.label("JOCKEY QUEUE", 9.5f, ui.accent, true))
        left.addView(ui.title("Yard Moves", 24f))
        cr.addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The counter chip is green when no moves are open and amber otherwise.
        cr.addView(ui.chip("${open.size} OPEN", if (open.isEmpty()) 0xFF22C55E.toInt() else 0xFFFBBF24.toInt()))
        head.addView(cr)
        head.addView(ui.label("Start a move, then mark it complete. The trailer location updates on the server.", 11.5f, ui.muted))
        if (repo.canAction("canRequestMove")) {
            head.addView(ui.wideButton("＋ Request trailer move", primary = false).also { b -> b.setOnClickListener { act.requestMoveDialog() } })
        }
        c.addView(head)

        // This notice is added on top of the lists below and does not replace them.
        if (!repo.supportsYardMoves()) {
            val a = ui.card(12)
            a.addView(ui.label("NOT AVAILABLE ON THIS SERVER", 9.5f, 0xFFFB923C.toInt(), true))
            a.addView(ui.label("The connected server does not have the yard move queue. Ask the administrator to deploy the latest YardFlow360 backend.", 11.5f, ui.muted))
            c.addView(a)
        }

        if (open.isEmpty()) {
            val empty = ui.card(20)
            empty.addView(ui.label("✓", 30f, 0xFF22C55E.toInt(), true).also { it.gravity = Gravity.CENTER_HORIZONTAL })
            empty.addView(ui.label("No open yard moves", 16f, ui.text, true).also { it.gravity = Gravity.CENTER_HORIZONTAL; it.setPadding(0, ui.dp(6), 0, 0) })
            empty.addView(ui.label("New requests arrive here with sound and vibration.", 11.5f, ui.muted).also { it.gravity = Gravity.CENTER_HORIZONTAL })
            c.addView(empty)
        }
        // sortedBy is stable, so tasks with equal rank keep the repository order. For example, an
        // URGENT pending task (rank 1) always comes after every IN_PROGRESS task (rank 0), even a
        // low-priority one.
        open.sortedBy { statusRank(it) }.forEach { c.addView(taskCard(it)) }

        if (done.isNotEmpty()) {
            c.addView(ui.section("Completed moves", "Most recent first."))
            // Only the eight most recent completions are listed, and older ones are not shown.
            done.take(8).forEach { t ->
                val card = ui.card(10)
                val line = ui.row()
                val block = ui.column()
                block.addView(ui.mono(t.optString("trailerNumber"), 14f))
                block.addView(ui.label("${t.optString("originLabel")} → ${t.optString("destinationLabel")}", 10.5f, ui.muted))
                line.addView(block, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                line.addView(ui.chip(isoToLocal(t.optString("completedAt")), 0xFF22C55E.toInt()))
                card.addView(line)
                card.addView(ui.label("Jockey ${t.optString("completedByName")} · ${durationText(t.optLong("responseMinutes"))} execution", 10.5f, ui.muted))
                c.addView(card)
            }
        }
    }

    // In-progress moves sort first, then by priority.
    private fun statusRank(task: JSONObject): Int = when {
        task.optString("status") == "IN_PROGRESS" -> 0
        task.optString("priority") == "URGENT" -> 1
        task.optString("priority") == "HIGH" -> 2
        else -> 3
    }

    private fun taskCard(task: JSONObject): View {
        val card = ui.card(14)
        // The priority colour drives both the top stripe and, for non-running tasks, the status
        // chip.
        val accent = when (task.optString("priority")) {
            "URGENT" -> 0xFFEF4444.toInt()
            "HIGH" -> 0xFFFB923C.toInt()
            else -> 0xFF38BDF8.toInt()
        }
        // A full-width strip 4dp tall shows the priority colour above the card content.
        card.addView(View(act).apply { setBackgroundColor(accent) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(4)).apply { bottomMargin = ui.dp(8) })
        val top = ui.row(); val block = ui.column()
        block.addView(ui.label(task.optString("requestNumber"), 10f, ui.muted, bold = true, mono = true))
        block.addView(ui.mono(task.optString("trailerNumber"), 25f))
        top.addView(block, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Underscores become spaces, so IN_PROGRESS reads "IN PROGRESS". Running tasks always get
        // a blue chip, whatever their priority.
        top.addView(ui.chip(task.optString("status").replace("_", " "), if (task.optString("status") == "IN_PROGRESS") 0xFF38BDF8.toInt() else accent))
        card.addView(top)
        val row = ui.row(); row.setPadding(0, ui.dp(6), 0, 0)
        row.addView(ui.label(task.optString("originLabel"), 13f, ui.text, bold = true))
        row.addView(ui.label("  →  ", 15f, ui.accent, bold = true))
        row.addView(ui.label(task.optString("destinationLabel"), 13f, ui.text, bold = true))
        card.addView(row)
        card.addView(ui.label("Priority ${task.optString("priority")} · ${task.optString("assignedUserName")}", 10.5f, ui.muted))
        // Notes appear in quotes, and only when they are not blank.
        if (task.optString("notes").isNotBlank()) card.addView(ui.label("“${task.optString("notes")}”", 11.5f, ui.muted).also { it.setPadding(0, ui.dp(6), 0, 0) })

        // A PENDING task gets the start button only if canExecuteTask allows this user. Otherwise
        // it falls through to the last branch, which shows assignment text instead.
        if (task.optString("status") == "PENDING" && repo.canExecuteTask(task)) {
            card.addView(ui.wideButton("START MOVE", primary = true, height = 64).also { b -> b.textSize = 17f; b.setOnClickListener { ui.haptic(it); runAction(task, "start") } })
        } else if (task.optString("status") == "IN_PROGRESS") {
            // Completion is offered to the jockey whose id matches executedById, or to any admin.
            // With no user loaded, the comparison is against null and fails, so only an admin sees
            // the button.
            val mine = task.optString("executedById") == repo.user()?.optString("id") || repo.isAdmin()
            if (mine) {
                card.addView(ui.wideButton("MARK COMPLETED", primary = true, height = 64).also { b -> b.textSize = 17f; b.backgroundTintList = ColorStateList.valueOf(0xFF16A34A.toInt()); b.setTextColor(Color.WHITE); b.setOnClickListener { ui.haptic(it); runAction(task, "complete") } })
            } else {
                card.addView(ui.chip("IN PROGRESS · ${task.optString("executedByName")}", 0xFF38BDF8.toInt()))
            }
        } else if (task.optString("status") == "PENDING") {
            // Users with canExecuteMove see who the task is assigned to. Everyone else sees a
            // generic waiting message.
            card.addView(ui.label(if (repo.canAction("canExecuteMove")) "Assigned to ${task.optString("assignedUserName")}" else "Waiting for a jockey", 11f, ui.muted))
        }
        // Timing details appear only for running moves, whether or not the completion button is
        // shown.
        if (task.optString("status") == "IN_PROGRESS") {
            card.addView(ui.label("Queue wait ${durationText(task.optLong("queueWaitMinutes"))} · started ${isoToLocal(task.optString("startedAt"))}", 10.5f, ui.muted))
        }
        return card
    }

    private fun runAction(task: JSONObject, action: String) {
        // The request runs in the activity's lifecycleScope, so it is cancelled if the activity is
        // destroyed.
        act.lifecycleScope.launch {
            val r = repo.mutate("/api/jockey-tasks/${task.optString("id")}/actions", body = JSONObject().put("action", action))
            // The queued case is checked first, so an action saved offline reports that result
            // even if ok is also set. A failure shows the server's error text or a fallback
            // message.
            act.ack(when {
                r.queued -> "Saved offline. The move syncs when the network returns."
                r.ok && action == "start" -> "Move started. Drive safe."
                r.ok -> "Move completed. Trailer location updated."
                else -> r.error ?: "Move action failed."
            })
        }
    }
}
