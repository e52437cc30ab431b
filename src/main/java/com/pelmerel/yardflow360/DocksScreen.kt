/*
 * Builds the dock board: one card per dock of the repo with its number, building, yard-board
 * status chip and the trailer docked there, if any. render creates the column once; refresh
 * refills it from the repo. A tap on a card opens the dock sheet in MainActivity.
 */
package com.pelmerel.yardflow360

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class DocksScreen(private val act: MainActivity) : Screen {
    override val key = "docks"
    private val repo = act.repo
    private val ui = act.ui
    private var content: LinearLayout? = null

    override fun render(): View { content = ui.column(); fill(); return ui.scroll(content!!) }
    override fun refresh() { fill() }

    private fun fill() {
        val page = content ?: return
        page.removeAllViews()
        val docks = repo.docks()
        page.addView(ui.section("Dock board", "${docks.size} doors"))
        for (dock in docks) {
            val movement = repo.movementOnDock(dock.optString("id"))
            val status = ui.dockStatus(dock, movement)
            val card = ui.card(12)
            val head = ui.row()
            head.addView(ui.title(dock.optString("number"), 19f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            head.addView(ui.chip(ui.statusLabel(status), ui.statusColor(status)))
            card.addView(head)
            card.addView(ui.label(repo.buildingName(dock.optString("buildingId")), 11.5f, ui.muted))
            if (movement != null) card.addView(ui.infoRow("Trailer", movement.optString("trailerNumber")))
            card.setOnClickListener { act.showDockSheet(dock) }
            page.addView(card)
        }
    }
}
