/*
 * Builds the safety page: a header, two counts, a card for each red-tagged trailer and each
 * out-of-service door, and a picker to lock out another door. render creates the column once and
 * keeps it in content. refresh rebuilds that same column from the repo, so it does nothing until
 * render has run. Actions are routed back to MainActivity or PdfTools. Buttons that change state
 * appear only when repo.canAction allows them.
 */
package com.pelmerel.yardflow360

import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

/** Red tag queue + dock maintenance. */
class SafetyScreen(private val act: MainActivity) : Screen {
    override val key = "safety"
    private val repo = act.repo
    private val ui = act.ui
    private var content: LinearLayout? = null

    override fun render(): View {
        val page = ui.column()
        content = page
        fill()
        return ui.scroll(page)
    }

    override fun refresh() {
        fill()
    }

    private fun fill() {
        val page = content ?: return
        // The page is cleared and rebuilt from scratch on every fill, so views and listeners from
        // the previous pass are dropped.
        page.removeAllViews()

        // Both lists are read once per fill, so the counts, sections and cards all reflect the
        // same snapshot.
        val redTags = repo.redTagMovements()
        val outOfService = repo.outOfServiceDocks()

        // Header
        val header = ui.card(14)
        header.addView(ui.label("SAFETY & MAINTENANCE", 9.5f, 0xFFA78BFA.toInt(), true))
        header.addView(ui.title("Holds & Dock Health", 23f))
        header.addView(ui.label(
            "Active red tag holds and out-of-service doors. Release only after the corrective action is complete.",
            11.5f, ui.muted,
        ))
        page.addView(header)

        // KPIs
        val kpis = ui.row()
        // Each count switches from the normal text colour to a warning colour once it is non-zero.
        kpis.addView(ui.kpi("Red tags", redTags.size.toString(), if (redTags.isEmpty()) ui.text else 0xFFEF4444.toInt()))
        kpis.addView(ui.kpi("Out of service", outOfService.size.toString(), if (outOfService.isEmpty()) ui.text else 0xFFA78BFA.toInt()))
        page.addView(kpis)

        // Red tag queue
        page.addView(
            ui.section(
                "Active red tag holds",
                if (redTags.isEmpty()) "No active holds." else "${redTags.size} trailer(s) blocked.",
            ),
        )
        // An empty queue shows a confirmation card instead of trailer cards; the loop below then
        // adds nothing.
        if (redTags.isEmpty()) {
            val none = ui.card(18)
            val ok = ui.label("✓ No active red tags", 15f, 0xFF22C55E.toInt(), true).apply { gravity = Gravity.CENTER_HORIZONTAL }
            none.addView(ok)
            page.addView(none)
        }
        for (movement in redTags) {
            val card = ui.card(12)
            val head = ui.row()
            // Width 0 with weight 1 lets the trailer number take the spare width and pushes the
            // chip to the end of the row.
            head.addView(ui.mono(movement.optString("trailerNumber"), 21f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            head.addView(ui.chip("RED TAG", 0xFFEF4444.toInt()))
            card.addView(head)
            // The location falls back to "Yard <yardSpot>" when the movement has no dock number.
            card.addView(ui.label("${movement.optString("defectCategory")} · ${movement.optString("dockNumber").ifBlank { "Yard ${movement.optString("yardSpot")}" }}", 11.5f, 0xFFF87171.toInt(), true))
            // Downtime is worked out at fill time and does not tick on its own; for example, 135
            // minutes reads "2h 15m" until the next refresh.
            val elapsed = durationText(minutesSince(movement.optString("redTagOpenedAt")))
            card.addView(ui.label("Downtime $elapsed · opened ${isoToLocal(movement.optString("redTagOpenedAt"))}", 10.5f, ui.muted))
            if (movement.optString("redTagNotes").isNotBlank()) {
                card.addView(ui.label(movement.optString("redTagNotes"), 11f, ui.muted).apply { setPadding(0, ui.dp(5), 0, 0) })
            }
            val ph = movement.objects("photosInbound")
            if (ph.isNotEmpty()) {
                val thumbs = ui.row().apply { setPadding(0, ui.dp(6), 0, 0) }
                // At most three thumbnails are shown, and tapping any of them hands the whole
                // movement to showPhotos.
                for (photo in ph.take(3)) {
                    val image = ImageView(act).apply {
                        layoutParams = LinearLayout.LayoutParams(ui.dp(76), ui.dp(56)).apply { marginEnd = ui.dp(6) }
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundColor(ui.panel2)
                    }
                    // Network photos load asynchronously, so the panel background shows until the
                    // bitmap arrives, or stays if the fetch fails.
                    PhotoUtils.load(photo, image)
                    image.setOnClickListener { act.showPhotos(movement) }
                    thumbs.addView(image)
                }
                card.addView(thumbs)
            }
            val actions = ui.row().apply { setPadding(0, ui.dp(8), 0, 0) }
            // Release is offered only with the canReleaseRedTag permission, while the ticket PDF
            // is always available.
            if (repo.canAction("canReleaseRedTag")) {
                val release = ui.button("Release hold", primary = true, height = 48)
                release.setOnClickListener { act.releaseRedTag(movement) }
                actions.addView(release)
            }
            val ticket: MaterialButton = ui.button("Ticket PDF", primary = false, height = 48)
            // The PDF is generated on each tap from the movement as it was at fill time, tagged
            // with the "redtag" kind.
            ticket.setOnClickListener { PdfTools.show(act, PdfTools.movementPdf(act, repo, movement, "redtag"), "Red tag ticket") }
            actions.addView(ticket)
            card.addView(actions)
            page.addView(card)
        }

        // Out-of-service doors
        page.addView(
            ui.section(
                "Out-of-service doors",
                if (outOfService.isEmpty()) "All doors are in service." else "Locked out for maintenance.",
            ),
        )
        if (outOfService.isEmpty()) {
            val allClear = ui.card(16)
            allClear.addView(ui.label("All doors in service", 14f, ui.text, true).apply { gravity = Gravity.CENTER_HORIZONTAL })
            page.addView(allClear)
        }
        for (dock in outOfService) {
            val card = ui.card(12)
            val head = ui.row()
            head.addView(ui.title(dock.optString("number"), 19f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            head.addView(ui.chip("OUT OF SERVICE", 0xFFA78BFA.toInt()))
            card.addView(head)
            // A blank reason or tech field falls back to a generic reason text or a dash.
            card.addView(ui.label(dock.optString("maintenanceReason").ifBlank { "Maintenance lockout" }, 11.5f, ui.muted))
            card.addView(
                ui.label(
                    "Tech ${dock.optString("maintenanceTech").ifBlank { "—" }} · since ${isoToLocal(dock.optString("maintenanceOpenedAt"))}",
                    10.5f, ui.muted,
                ),
            )
            if (repo.canAction("canToggleDockMaintenance")) {
                val restore = ui.wideButton("Restore door to service", primary = true)
                // Passing false restores the door; the lockout picker below passes true.
                restore.setOnClickListener { act.toggleMaintenance(dock, false) }
                card.addView(restore)
            }
            page.addView(card)
        }

        // Lock out another door
        if (repo.canAction("canToggleDockMaintenance")) {
            page.addView(ui.section("Lock out another door", "Use only for a real door, leveler or restraint fault."))
            val lockout = ui.card(12)
            val locate = ui.wideButton("Choose a door to lock out", primary = false)
            locate.setOnClickListener {
                // The filter runs on each tap, so doors locked out since the last fill are left
                // out. names and inService share the same order, so the tapped index i picks the
                // matching dock.
                val inService = repo.docks().filter { it.optString("status") != "OUT_OF_SERVICE" }
                val names = inService.map { "${it.optString("number")} · ${it.optString("doorType")}" }.toTypedArray()
                AlertDialog.Builder(act)
                    .setTitle("Dock maintenance")
                    .setItems(names) { _, i -> act.toggleMaintenance(inService[i], true) }
                    .show()
            }
            lockout.addView(locate)
            page.addView(lockout)
        }
    }
}
