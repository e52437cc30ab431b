/*
 * Runs a four-page gate check-in for a trailer: direction and priority, trailer, carrier and org
 * scope, dock with seals, cargo and TDR inspection, then photos, signature and review. render
 * builds every page into one ViewFlipper, loads the lookup lists from repo, and fills the
 * spinners. The integer step keeps the visible page, the buttons and the header label in step.
 * Spinner listeners cascade org changes into the dock list and the TDR checklist. The collected
 * fields post to /api/movements, and a separate dialog posts a turnaway to /api/gate-rejections;
 * both clear the form and return home when the call succeeds or is queued.
 */
package com.pelmerel.yardflow360

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Guided gate check-in: direction -> trailer/carrier -> dock/seals/cargo -> photos/signature -> submit. */
class GateScreen(internal val act: MainActivity) : Screen {
    override val key = "gate"
    internal val repo = act.repo
    private val ui = act.ui

    private lateinit var flipper: ViewFlipper
    private lateinit var stepLabel: TextView
    private lateinit var backBtn: MaterialButton
    private lateinit var nextBtn: MaterialButton
    private lateinit var errorLabel: TextView

    // selections
    private lateinit var directionGroup: RadioGroup
    private lateinit var inboundRadio: RadioButton
    private lateinit var outboundRadio: RadioButton
    private lateinit var prioritySpinner: Spinner
    private lateinit var companySpinner: Spinner
    private lateinit var buildingSpinner: Spinner
    private lateinit var areaSpinner: Spinner
    private lateinit var deptSpinner: Spinner
    private lateinit var carrierSpinner: Spinner
    private lateinit var trailerField: EditText
    private lateinit var driverField: EditText
    private lateinit var plateField: EditText
    private lateinit var sizeSpinner: Spinner
    private lateinit var dockSpinner: Spinner
    private lateinit var yardSpotField: EditText
    private lateinit var inboundSeal: EditText
    private lateinit var outboundSeal: EditText
    private lateinit var sealedCheck: CheckBox
    private lateinit var lockedCheck: CheckBox
    private lateinit var reeferSet: EditText
    private lateinit var reeferActual: EditText
    private lateinit var cargoTypeSpinner: Spinner
    private lateinit var cargoDescription: EditText
    private lateinit var cargoQty: EditText
    private lateinit var bolField: EditText
    private lateinit var departureField: EditText
    private lateinit var returnCheck: CheckBox
    private lateinit var inspectorField: EditText
    private lateinit var signature: SignaturePad
    private lateinit var reviewLabel: TextView

    // dynamic
    private var tdrContainer: LinearLayout? = null
    /**
     * Pairs each TDR field definition with the input view built for it, in display order.
     * renderTdr rebuilds it; onNext, submit and the review summary read it.
     */
    private var tdrInputs = mutableListOf<Pair<JSONObject, View>>() // field -> value view
    /**
     * Photo objects from act.capturePhoto, kept in capture order. They are shown by renderPhotos,
     * sent as photosInbound, and emptied by clearForm.
     */
    private val photos = mutableListOf<JSONObject>()
    private lateinit var photoRow: LinearLayout

    // data
    private var companies = listOf<JSONObject>()
    private var buildings = listOf<JSONObject>()
    private var areas = listOf<JSONObject>()
    private var departments = listOf<JSONObject>()
    private var carriers = listOf<JSONObject>()
    private var docks = listOf<JSONObject>()
    private var cargoTypes = listOf<JSONObject>()
    /**
     * The selected org scope. An empty string means nothing is chosen yet, which makes populateOrg
     * fall back to the user profile and then to the first entry in the list.
     */
    private var companyId = ""
    private var buildingId = ""
    private var areaId = ""
    private var departmentId = ""

    /**
     * Index of the visible page, from 0 to 3. It matches the flipper child index only because the
     * four buildStep calls add their pages in that order.
     */
    private var step = 0
    /**
     * Set while populateOrg and populateOtherLookups swap spinner adapters, so the selection
     * listeners ignore selections made in code. The org listeners also return early when the
     * chosen id equals the current one, so a late callback does not reset anything.
     */
    private var binding = false

    /**
     * Builds the whole screen once. The order matters: the pages must exist before loadLookups and
     * the populate calls touch their spinners, and renderTdr must run after populateOrg because it
     * filters on companyId and buildingId.
     */
    override fun render(): View {
        val root = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(ui.bg) }
        // Header
        root.addView(LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(8))
            setBackgroundColor(ui.panel)
            addView(ui.label("GUARDHOUSE", 9.5f, ui.accent, bold = true).apply { letterSpacing = .12f })
            addView(ui.title("Gate check-in", 23f))
            stepLabel = ui.label("Step 1 of 4 · Direction", 11f, ui.muted)
            addView(stepLabel)
        })

        // Height 0 with weight 1 lets the flipper take all vertical space left between the header
        // and the error and nav rows.
        flipper = ViewFlipper(act).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) }
        buildStepDirection()
        buildStepTrailer()
        buildStepDockCargo()
        buildStepPhotoSign()
        root.addView(flipper)

        // Shared error line for onNext and submit, each of which blanks it before validating.
        errorLabel = ui.label("", 11.5f, 0xFFF87171.toInt()).apply { setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(2)) }
        root.addView(errorLabel)

        // Nav bar
        root.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(10)); setBackgroundColor(ui.panel)
            // Starts disabled because step starts at 0. updateStep enables it on later pages, and
            // goStep clamps step - 1 so it never drops below 0.
            backBtn = ui.button("Back", false, height = 56).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); isEnabled = false; setOnClickListener { goStep(step - 1) } }
            nextBtn = ui.button("Next", true, height = 56).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f); setOnClickListener { onNext() } }
            addView(backBtn); addView(nextBtn)
        })

        loadLookups()
        populateOrg()
        populateOtherLookups()
        renderTdr()
        updateStep()
        return root
    }

    // ---------- page builders ----------
    private fun stepRoot(title: String, subtitle: String): LinearLayout {
        val scroll = ScrollView(act).apply { isFillViewport = true; setBackgroundColor(ui.bg) }
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(16)) }
        scroll.addView(col)
        flipper.addView(scroll)
        val card = ui.card(14)
        card.addView(ui.section(title, subtitle))
        col.addView(card)
        return col
    }

    private fun buildStepDirection() {
        val col = stepRoot("1 · Direction & priority", "Select how the trailer arrives and how urgent it is.")
        directionGroup = RadioGroup(act).apply { orientation = LinearLayout.VERTICAL }
        // Each button gets a generated id because a RadioGroup tracks its checked child by id.
        // Inbound starts checked.
        inboundRadio = RadioButton(act).apply { text = "Inbound — Receiving"; setTextColor(ui.text); textSize = 15f; isChecked = true; id = View.generateViewId() }
        outboundRadio = RadioButton(act).apply { text = "Outbound — Shipping"; setTextColor(ui.text); textSize = 15f; id = View.generateViewId() }
        directionGroup.addView(inboundRadio); directionGroup.addView(outboundRadio)
        col.addView(directionGroup)
        prioritySpinner = ui.labeledSpinner(col, "Priority", listOf("Normal", "Hot load"))
        // Shown only while Outbound is checked. submit reads it only for outbound movements.
        returnCheck = CheckBox(act).apply { text = "Arrives with return product to unload first"; setTextColor(ui.text); textSize = 13.5f; visibility = View.GONE }
        col.addView(returnCheck)
        // A direction change also rebuilds the TDR list, because fields are filtered by group
        // INBOUND, OUTBOUND or BOTH.
        directionGroup.setOnCheckedChangeListener { _, _ -> returnCheck.visibility = if (outboundRadio.isChecked) View.VISIBLE else View.GONE; renderTdr() }

        // The same turnaway dialog can be opened from this page and from page 4.
        col.addView(ui.wideButton("Reject at gate (turnaway)", false, true).apply { setOnClickListener { openRejectDialog() } })
    }

    private fun buildStepTrailer() {
        val col = stepRoot("2 · Trailer, carrier & site", "Capture the trailer identity and the site scope.")
        // These placeholder lists stay until populateOrg and populateOtherLookups replace the
        // adapters.
        companySpinner = ui.labeledSpinner(col, "Company", listOf("Loading…"))
        buildingSpinner = ui.labeledSpinner(col, "Building", listOf("Loading…"))
        areaSpinner = ui.labeledSpinner(col, "Area", listOf("Loading…"))
        deptSpinner = ui.labeledSpinner(col, "Department", listOf("Loading…"))
        carrierSpinner = ui.labeledSpinner(col, "Carrier", listOf("Loading…"))
        driverField = ui.labeledField(col, "Driver name", "Full name")
        plateField = ui.labeledField(col, "Tractor plate", "State / number", mono = true)

        col.addView(ui.label("Trailer number", 11.5f, ui.muted, bold = true))
        val tRow = ui.row()
        trailerField = ui.field("T-NST12345", mono = true)
        trailerField.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = ui.dp(6) }
        tRow.addView(trailerField)
        // Scanned codes may carry a "prefix|value" form; keep only the last segment
        tRow.addView(ui.button("Scan", true, height = 50, compact = true).apply {
            // For example, a scan of "SITE|T-NST12345 " fills the field with "T-NST12345"; a value
            // without '|' is kept whole and trimmed.
            setOnClickListener { act.scan { value -> trailerField.setText(value.substringAfterLast('|').trim()) } }
        })
        col.addView(tRow)
        sizeSpinner = ui.labeledSpinner(col, "Trailer size", listOf("53ft Dry Van", "48ft Dry Van", "53ft Reefer", "Flatbed", "Container"))
    }

    private fun buildStepDockCargo() {
        val col = stepRoot("3 · Dock, seals & cargo", "Assign a door or yard spot, then record the load and seals.")
        dockSpinner = ui.labeledSpinner(col, "Dock door", listOf("Loading…"))
        // Sent only when the dock spinner is left on its first "Yard / no dock" entry; it is
        // uppercased on submit.
        yardSpotField = ui.labeledField(col, "Yard spot (if no door)", "Y-01")

        col.addView(ui.label("Seal numbers", 11.5f, ui.muted, bold = true))
        inboundSeal = ui.field("Inbound seal / marchamo", mono = true); outboundSeal = ui.field("Outbound seal / marchamo", mono = true)
        col.addView(inboundSeal); col.addView(outboundSeal)
        val sRow = ui.row()
        reeferSet = ui.field("Reefer set °F", numeric = true).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = ui.dp(6) } }
        reeferActual = ui.field("Reefer actual °F", numeric = true).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
        sRow.addView(reeferSet); sRow.addView(reeferActual)
        col.addView(sRow)

        // submit parses this as yyyy-MM-dd'T'HH:mm in the device time zone and silently omits it
        // when parsing fails.
        departureField = ui.labeledField(col, "Scheduled departure (YYYY-MM-DDTHH:MM)", "Optional")

        col.addView(ui.label("Cargo / returns", 11.5f, ui.muted, bold = true))
        // These built-in names stay only when no active cargo types are configured; otherwise
        // populateOtherLookups replaces them.
        cargoTypeSpinner = ui.spinner(listOf("Finished Goods", "Raw Materials", "Return Trailer", "Bad Pallets", "RCDs", "Reusable Containers / Totes", "Empty Trailer"))
        col.addView(cargoTypeSpinner)
        // A blank or non-integer entry counts as 0 in submit.
        cargoQty = ui.field("Quantity / pallets", "0", numeric = true)
        col.addView(cargoQty)
        cargoDescription = ui.field("Cargo description: product, returns or empty")
        col.addView(cargoDescription)
        bolField = ui.field("BOL / reference (optional)")
        col.addView(bolField)
        // The scanned payload is routed to the trailer, seal or BOL field by its prefix in
        // applyScan.
        col.addView(ui.wideButton("Scan seal or BOL code", false).apply { setOnClickListener { act.scan { payload -> applyScan(payload) } } })

        val chk = ui.row()
        sealedCheck = CheckBox(act).apply { text = "Sealed"; setTextColor(ui.muted) }
        lockedCheck = CheckBox(act).apply { text = "Kingpin locked"; setTextColor(ui.muted) }
        chk.addView(sealedCheck); chk.addView(lockedCheck)
        col.addView(chk)

        col.addView(ui.section("TDR inspection", "All required items must pass."))
        // Kept nullable so renderTdr can return quietly if it is ever called before this page
        // exists.
        tdrContainer = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        col.addView(tdrContainer)
    }

    private fun buildStepPhotoSign() {
        val col = stepRoot("4 · Photos, signature & review", "Attach rear-camera evidence and sign the inspection.")
        photoRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        col.addView(photoRow)
        col.addView(ui.wideButton("Add camera photo", false).apply {
            // A null result means nothing was captured; only a real photo is appended and the
            // thumbnails redrawn.
            setOnClickListener { act.capturePhoto { p -> if (p != null) { photos.add(p); renderPhotos() } else act.ack("No photo captured.") } }
        })

        col.addView(ui.label("Inspector signature", 11.5f, ui.muted, bold = true).apply { setPadding(0, ui.dp(10), 0, ui.dp(4)) })
        signature = SignaturePad(act).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(150))
            background = ui.rounded(0xFFFFFFFF.toInt(), ui.line, 1, 10f)
        }
        col.addView(signature)
        col.addView(ui.button("Clear signature", false, height = 42, compact = true).apply { setOnClickListener { signature.clear() } })

        val user = repo.user()
        // Prefilled from the signed-in user's name, or empty when there is no user.
        inspectorField = ui.labeledField(col, "Inspector name", "", user?.optString("name").orEmpty())

        // Filled by updateStep each time page 4 is shown.
        reviewLabel = ui.label("", 12f, ui.muted).apply { setPadding(0, ui.dp(10), 0, 0) }
        col.addView(reviewLabel)

        col.addView(ui.wideButton("Reject at gate (turnaway)", false, true).apply { setOnClickListener { openRejectDialog() } })
    }

    // ---------- data & org ----------
    private fun loadLookups() {
        // With no repo data every lookup list stays empty and the org ids stay blank.
        val data = repo.data ?: return
        companies = data.objects("companies")
        // Carriers with status BLOCKED are hidden, and cargo types count as active unless they say
        // active=false.
        carriers = data.objects("carriers").filter { it.optString("status") != "BLOCKED" }
        cargoTypes = data.objects("cargoTypes").filter { it.optBoolean("active", true) }
        val myCompany = repo.user()?.optString("companyId").orEmpty()
        // The user's company is preferred. If it is blank, or not among the loaded companies, the
        // first company is used; with no companies the id stays "".
        companyId = myCompany.ifBlank { companies.firstOrNull()?.optString("id").orEmpty() }
        if (companies.none { it.optString("id") == companyId }) companyId = companies.firstOrNull()?.optString("id").orEmpty()
    }

    /**
     * Fills the four org spinners as a cascade. Buildings are filtered by company, areas by
     * building, departments by area. At each level the current id is kept if it appears in the
     * filtered list. A blank id is first seeded from the user profile, and an id that is still
     * missing falls back to the first entry. indexOfFirst gives -1 for no match, so it is coerced
     * to 0.
     */
    private fun populateOrg() {
        binding = true
        // Uses the commercial name, or the legal name when that is blank.
        val coList = companies.map { it.optString("commercialName").ifBlank { it.optString("legalName") } }
        setItems(companySpinner, coList, companies.indexOfFirst { it.optString("id") == companyId }.coerceAtLeast(0))
        buildings = repo.data?.objects("buildings")?.filter { it.optString("companyId") == companyId } ?: emptyList()
        // buildingId is blank on the first call and after a company change. In that case the
        // profile building is tried before falling back to the first building of the new company.
        if (buildingId.isBlank()) buildingId = repo.user()?.optString("buildingId").orEmpty()
        if (buildings.none { it.optString("id") == buildingId }) buildingId = buildings.firstOrNull()?.optString("id").orEmpty()
        setItems(buildingSpinner, buildings.map { it.optString("name") }, buildings.indexOfFirst { it.optString("id") == buildingId }.coerceAtLeast(0))
        areas = repo.data?.objects("areas")?.filter { it.optString("buildingId") == buildingId } ?: emptyList()
        if (areaId.isBlank()) areaId = repo.user()?.optString("areaId").orEmpty()
        if (areas.none { it.optString("id") == areaId }) areaId = areas.firstOrNull()?.optString("id").orEmpty()
        setItems(areaSpinner, areas.map { it.optString("name") }, areas.indexOfFirst { it.optString("id") == areaId }.coerceAtLeast(0))
        departments = repo.data?.objects("departments")?.filter { it.optString("areaId") == areaId } ?: emptyList()
        if (departmentId.isBlank()) departmentId = repo.user()?.optString("departmentId").orEmpty()
        if (departments.none { it.optString("id") == departmentId }) departmentId = departments.firstOrNull()?.optString("id").orEmpty()
        setItems(deptSpinner, departments.map { it.optString("name") }, departments.indexOfFirst { it.optString("id") == departmentId }.coerceAtLeast(0))
        binding = false

        // Listeners are reassigned on every call. A company change clears the lower-level ids so
        // they re-default, then refreshes docks (filtered by building) and the TDR list (filtered
        // by company and building).
        companySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (binding) return; val c = companies.getOrNull(position)?.optString("id") ?: return; if (c == companyId) return
                companyId = c; buildingId = ""; areaId = ""; departmentId = ""; populateOrg(); populateDocks(); renderTdr() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        buildingSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (binding) return; val b = buildings.getOrNull(position)?.optString("id") ?: return; if (b == buildingId) return
                // Same reset for a building change, clearing only area and department.
                buildingId = b; areaId = ""; departmentId = ""; populateOrg(); populateDocks(); renderTdr() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        areaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (binding) return; val ar = areas.getOrNull(position)?.optString("id") ?: return; if (ar == areaId) return
                // Area changes refresh the departments. Docks are not refreshed because they do
                // not depend on the area.
                areaId = ar; departmentId = ""; populateOrg(); renderTdr() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        deptSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // No equality check here: the department is simply read from the position, "" when out
            // of range.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (binding) return; departmentId = departments.getOrNull(position)?.optString("id").orEmpty(); renderTdr() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun populateOtherLookups() {
        binding = true
        // Spinner positions line up one-to-one with carriers, which carrierLabel and both payloads
        // rely on. With no carriers the spinner shows "—" and the carrier id resolves to "".
        setItems(carrierSpinner, carriers.map { "${it.optString("companyName")} · ${it.optString("scac")}" }, 0)
        binding = false
        val cargoNames = cargoTypes.map { it.optString("name") }
        // Only replaces the built-in cargo names when configured names exist.
        if (cargoNames.isNotEmpty()) setItems(cargoTypeSpinner, cargoNames, 0)
        populateDocks()
    }

    /**
     * A dock is offered only if it belongs to the current building (any building when none is
     * set), has no movement on it, and is not OUT_OF_SERVICE. "Yard / no dock" is prepended, so
     * spinner position p maps to docks[p - 1].
     */
    private fun populateDocks() {
        docks = repo.docks().filter {
            (buildingId.isBlank() || it.optString("buildingId") == buildingId) &&
                repo.movementOnDock(it.optString("id")) == null && it.optString("status") != "OUT_OF_SERVICE"
        }
        val labels = listOf("Yard / no dock") + docks.map { "${it.optString("number")} · ${it.optString("doorType")}" }
        setItems(dockSpinner, labels, 0)
    }

    /**
     * Swaps in a new adapter. An empty list shows a single "—" item, and the selection is clamped
     * into range: select 5 with three labels selects 2, and any select with no labels selects 0.
     */
    private fun setItems(spinner: Spinner, labels: List<String>, select: Int) {
        val safe = if (labels.isEmpty()) listOf("—") else labels
        spinner.adapter = ArrayAdapter(act, android.R.layout.simple_spinner_dropdown_item, safe)
        spinner.setSelection(select.coerceIn(0, (labels.size - 1).coerceAtLeast(0)))
    }

    // ---------- tdr ----------
    private fun renderTdr() {
        val container = tdrContainer ?: return
        container.removeAllViews()
        tdrInputs.clear()
        val dir = if (outboundRadio.isChecked) "OUTBOUND" else "INBOUND"
        val fields = repo.data?.objects("tdrFields")?.filter {
            (it.optString("companyId").isBlank() || it.optString("companyId") == companyId) &&
            (it.optString("buildingId").isBlank() || it.optString("buildingId") == buildingId) &&
            (it.optString("group") == "BOTH" || it.optString("group") == dir) &&
            it.optBoolean("active", true)
        } ?: emptyList()
        // With no matching fields tdrInputs stays empty, so the step-3 check and the submit check
        // both pass.
        if (fields.isEmpty()) {
            container.addView(ui.label("No TDR fields configured for this scope.", 11f, ui.muted))
            return
        }
        fields.forEach { f ->
            val row = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(0, ui.dp(4), 0, ui.dp(4)) }
            // The flag adds " *" to the label; onNext and submit check only the required items.
            val req = if (f.optBoolean("required")) " *" else ""
            row.addView(ui.label("${f.optString("label")}$req", 11.5f, ui.text))
            // Input views match inputValue's cases: a checkbox yields "Pass" or "", a spinner its
            // text, and a field its trimmed text.
            val input: View = when (f.optString("type")) {
                "checkbox" -> CheckBox(act).apply { text = "Pass"; setTextColor(ui.muted) }
                "dropdown" -> {
                    // Options come from the field's JSON array, defaulting to Pass and Fail.
                    // "Select…" is put first, so an untouched required dropdown fails validation.
                    val opts = f.optJSONArray("options")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: listOf("Pass", "Fail")
                    ui.spinner(listOf("Select…") + opts)
                }
                "numeric" -> ui.field("0", numeric = true)
                else -> ui.field("Value")
            }
            row.addView(input)
            container.addView(row)
            tdrInputs.add(f to input)
        }
    }

    // ---------- photos ----------
    private fun renderPhotos() {
        photoRow.removeAllViews()
        if (photos.isEmpty()) { photoRow.addView(ui.label("No photos yet", 11f, ui.muted)); return }
        photos.forEach { p ->
            photoRow.addView(ImageView(act).apply {
                layoutParams = LinearLayout.LayoutParams(ui.dp(86), ui.dp(64)).apply { marginEnd = ui.dp(6) }
                scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(ui.panel2)
                PhotoUtils.load(p, this)
            })
        }
    }

    // ---------- navigation ----------
    private fun updateStep() {
        flipper.displayedChild = step
        backBtn.isEnabled = step > 0
        nextBtn.text = if (step == 3) "Submit check-in" else "Next"
        stepLabel.text = when (step) {
            0 -> "Step 1 of 4 · Direction"
            1 -> "Step 2 of 4 · Trailer & site"
            2 -> "Step 3 of 4 · Dock & inspection"
            else -> "Step 4 of 4 · Photos & signature"
        }
        if (step == 3) {
            val dir = if (outboundRadio.isChecked) "OUTBOUND" else "INBOUND"
            // For example: "INBOUND · T-NST12345", then "carrier · 53ft Dry Van", then "Yard · 2
            // photo(s)", then "5 TDR checks · priority Normal".
            reviewLabel.text = "$dir · ${trailerField.text.toString().ifBlank { "no trailer" }}\n" +
                "${carrierLabel()} · ${sizeSpinner.selectedItem}\n" +
                "${dockLabel()} · ${photos.size} photo(s)\n" +
                "${tdrInputs.size} TDR checks · priority ${prioritySpinner.selectedItem}"
        }
    }

    /**
     * Relies on spinner position matching carriers; yields "" when there are no carriers.
     */
    private fun carrierLabel(): String = carriers.getOrNull(carrierSpinner.selectedItemPosition)?.optString("companyName").orEmpty()
    /**
     * Position 0 is the yard entry, so index -1 returns null and gives "Yard"; position 2 gives
     * docks[1]'s number.
     */
    private fun dockLabel(): String = docks.getOrNull(dockSpinner.selectedItemPosition - 1)?.optString("number") ?: "Yard"

    /**
     * Routes a scanned code by a case-insensitive prefix. The value keeps its own case and is
     * everything after the first ':'. For example "seal_out:AB12" puts "AB12" in the outbound
     * seal, and "SEAL:AB12" goes to the seal of the chosen direction. Codes with no known prefix
     * use the length heuristic below: "T12345" becomes the trailer, while "T1" or "998877" become
     * the inbound seal. Blank input is ignored.
     */
    private fun applyScan(raw: String) {
        val text = raw.trim()
        if (text.isBlank()) return
        when {
            text.uppercase().startsWith("TRAILER:") -> trailerField.setText(text.substringAfter(':'))
            text.uppercase().startsWith("INBOUND_SEAL:") || text.uppercase().startsWith("SEAL_IN:") -> inboundSeal.setText(text.substringAfter(':'))
            text.uppercase().startsWith("OUTBOUND_SEAL:") || text.uppercase().startsWith("SEAL_OUT:") -> outboundSeal.setText(text.substringAfter(':'))
            text.uppercase().startsWith("BOL:") -> bolField.setText(text.substringAfter(':'))
            text.uppercase().startsWith("SEAL:") -> {
                // Untagged seal goes to the seal field of the selected direction
                if (outboundRadio.isChecked) outboundSeal.setText(text.substringAfter(':')) else inboundSeal.setText(text.substringAfter(':'))
            }
            else -> {
                // Heuristic: starts with T and is 4-24 chars long -> trailer number, otherwise inbound seal
                if (text.startsWith("T", true) && text.length in 4..24) trailerField.setText(text) else inboundSeal.setText(text)
            }
        }
        // Haptic feedback fires after any non-blank scan, whichever field received it.
        act.ui.haptic(act.window.decorView)
    }

    /**
     * Page 0 has no checks. Page 1 needs a trailer and at least one carrier, and page 2 needs
     * every required TDR item to pass. On page 3 the button runs submit instead of advancing.
     */
    private fun onNext() {
        errorLabel.text = ""
        if (step < 3) {
            if (step == 1 && trailerField.text.isBlank()) { errorLabel.text = "Enter or scan the trailer number."; return }
            if (step == 1 && carriers.isEmpty()) { errorLabel.text = "No active carrier is configured."; return }
            if (step == 2) {
                // Every required inspection item must have a passing value
                val failing = tdrInputs.firstOrNull { (f, v) ->
                    val s = inputValue(v); f.optBoolean("required") && (s.isBlank() || s.contains("Fail", true) || s.contains("Select…", true))
                }
                // Matching is case-insensitive on substrings, so a typed value such as "failed"
                // also blocks, as does an unchecked box, which reads as "".
                if (failing != null) { errorLabel.text = "Complete all TDR inspection items with a passing value."; return }
            }
            goStep(step + 1)
        } else submit()
    }

    /**
     * Clamps to the four pages, so Back on page 0 and Next past page 3 have no effect beyond a
     * redraw.
     */
    private fun goStep(s: Int) { step = s.coerceIn(0, 3); updateStep() }

    /**
     * Turns any TDR input into the string the pass checks look at; views of other types read as
     * "".
     */
    private fun inputValue(v: View): String = when (v) {
        is CheckBox -> if (v.isChecked) "Pass" else ""
        is Spinner -> v.selectedItem?.toString().orEmpty()
        is EditText -> v.text.toString().trim()
        else -> ""
    }

    // ---------- submit ----------
    private fun submit() {
        errorLabel.text = ""
        val direction = if (outboundRadio.isChecked) "OUTBOUND" else "INBOUND"
        val trailer = trailerField.text.toString().trim()
        if (trailer.isBlank()) { errorLabel.text = "Trailer number is required."; return }
        if (signature.isEmpty() || inspectorField.text.isBlank()) { errorLabel.text = "The inspector signature and name are required."; return }

        val tdrResults = JSONArray()
        var pass = true
        tdrInputs.forEach { (f, v) ->
            val value = inputValue(v)
            // Same rule as the step-3 check, so a change made after page 3 is still caught.
            val itemPass = value.isNotBlank() && !value.contains("Fail", true) && !value.contains("Select…", true)
            if (!itemPass && f.optBoolean("required")) pass = false
            tdrResults.put(JSONObject().put("fieldId", f.optString("id")).put("label", f.optString("label"))
                .put("type", f.optString("type")).put("value", value.ifBlank { "—" }).put("pass", !value.contains("Fail", true) && value.isNotBlank()))
        }
        // Any failing item stops the submit before the payload is built.
        if (!pass) { errorLabel.text = "All required TDR items must pass."; return }

        val payload = JSONObject()
            .put("companyId", companyId).put("buildingId", buildingId)
            .put("areaId", areaId).put("departmentId", departmentId)
            .put("direction", direction)
            .put("priority", if (prioritySpinner.selectedItemPosition == 1) "HOT_LOAD" else "NORMAL")
            .put("carrierId", carriers.getOrNull(carrierSpinner.selectedItemPosition)?.optString("id").orEmpty())
            .put("driverName", driverField.text.toString().trim())
            .put("tractorPlate", plateField.text.toString().trim())
            .put("trailerNumber", trailer)
            .put("trailerSize", sizeSpinner.selectedItem.toString())
            .put("arrivalTime", java.time.Instant.now().toString())
            .put("inboundSeal", inboundSeal.text.toString().trim())
            .put("outboundSeal", outboundSeal.text.toString().trim())
            .put("sealed", sealedCheck.isChecked).put("kingpinLocked", lockedCheck.isChecked)
            .put("targetHours", repo.company()?.optDouble("slaTargetHours", 2.0) ?: 2.0)
            .put("notes", "")
        // Position 0 ("Yard / no dock") gives index -1 and so null. dockId is then sent as JSON
        // null, and the uppercased yard spot is added when one was typed.
        val selectedDock = docks.getOrNull(dockSpinner.selectedItemPosition - 1)
        payload.put("dockId", selectedDock?.optString("id") ?: JSONObject.NULL)
        if (selectedDock == null) {
            val spot = yardSpotField.text.toString().trim().uppercase()
            if (spot.isNotBlank()) payload.put("yardSpot", spot)
        }
        // The return-unload stage is sent only for outbound movements with the box checked.
        if (direction == "OUTBOUND" && returnCheck.isChecked) payload.put("outboundStage", "RETURN_UNLOAD")
        // Blank reefer fields are omitted. A non-numeric entry is sent as JSON null: "34.5"
        // becomes 34.5, "abc" becomes null.
        reeferSet.text.toString().trim().takeIf { it.isNotBlank() }?.let { payload.put("reeferSetTemp", it.toDoubleOrNull() ?: JSONObject.NULL) }
        reeferActual.text.toString().trim().takeIf { it.isNotBlank() }?.let { payload.put("reeferActualTemp", it.toDoubleOrNull() ?: JSONObject.NULL) }
        departureField.text.toString().trim().takeIf { it.isNotBlank() }?.let { dep ->
            val iso = runCatching {
                java.time.LocalDateTime.parse(dep, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
                    .atZone(java.time.ZoneId.systemDefault()).toInstant().toString()
            }.getOrNull(); if (iso != null) payload.put("scheduledDepartureTime", iso)
        }
        val cargo = JSONArray()
        val qty = cargoQty.text.toString().trim().toIntOrNull() ?: 0
        val category = cargoTypeSpinner.selectedItem?.toString() ?: ""
        // A cargo line is added only when the quantity is above 0 or a description is given;
        // otherwise cargo is an empty array.
        if (qty > 0 || cargoDescription.text.isNotBlank()) {
            cargo.put(JSONObject().put("category", category).put("description", cargoDescription.text.toString().trim())
                .put("quantity", qty).put("palletCount", 0).put("bol", bolField.text.toString().trim()))
        }
        payload.put("cargo", cargo)
        payload.put("photosInbound", JSONArray(photos))
        // pass is written as true because every failing case already returned above.
        payload.put("tdr", JSONObject().put("results", tdrResults).put("pass", true)
            .put("signature", signature.toDataUrl()).put("signatureMode", "drawn")
            .put("inspectorName", inspectorField.text.toString().trim()).put("notes", "Mobile gate inspection"))

        // Disables Next while the request runs, so a second tap cannot post the same check-in
        // again; it is re-enabled once the result arrives.
        nextBtn.isEnabled = false; nextBtn.text = "Saving…"
        act.lifecycleScope.launch {
            val result = repo.mutate("/api/movements", body = payload)
            nextBtn.isEnabled = true; nextBtn.text = "Submit check-in"
            when {
                // An offline-queued result and a success are handled alike: the form is cleared
                // and the app goes home. An error keeps everything and shows the message.
                result.queued -> { act.ack("Check-in queued offline. It syncs when the network returns."); clearForm(); act.openScreen("home") }
                result.ok -> { act.ack("Trailer $trailer checked in."); clearForm(); act.openScreen("home") }
                else -> errorLabel.text = result.error ?: "Check-in failed."
            }
        }
    }

    /**
     * Clears only photos, signature, trailer, seals, cargo, BOL and yard spot. Selections, driver,
     * plate, reefer, departure, checkboxes, TDR inputs and step keep their values.
     */
    private fun clearForm() {
        photos.clear(); renderPhotos(); signature.clear()
        trailerField.setText(""); inboundSeal.setText(""); outboundSeal.setText("")
        cargoDescription.setText(""); cargoQty.setText(""); bolField.setText(""); yardSpotField.setText("")
    }

    // ---------- rejection ----------
    private fun openRejectDialog() {
        val trailer = trailerField.text.toString().trim()
        if (trailer.isBlank()) { act.ack("Enter the trailer number before you reject it."); return }
        val reasons = listOf("Severe trailer damage", "Contamination / odor", "Broken seal / tampering", "Reefer temperature out of range")
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8)) }
        val reasonSpinner = ui.labeledSpinner(box, "Rejection reason", reasons)
        val notesField = ui.labeledField(box, "Notes *", "What did the officer see?")
        // Captured by the camera callback and the positive-button closure; a failed capture sets
        // it back to null.
        var rejectPhoto: JSONObject? = null
        val photoLabel = ui.label("Photo evidence required", 11f, 0xFFF87171.toInt())
        box.addView(photoLabel)
        box.addView(ui.button("Camera photo", false, height = 44).apply {
            setOnClickListener {
                act.capturePhoto { p -> rejectPhoto = p; photoLabel.text = if (p != null) "Photo attached" else "Photo evidence required"
                    photoLabel.setTextColor(if (p != null) 0xFF22C55E.toInt() else 0xFFF87171.toInt()) }
            }
        })
        box.addView(ui.label("Officer signature *", 11f, ui.muted, bold = true))
        val officerSig = SignaturePad(act).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(110)) }
        box.addView(officerSig)
        val warn = ui.label("", 11f, 0xFFF87171.toInt()); box.addView(warn)
        val dialog = AlertDialog.Builder(act).setTitle("Reject at gate").setView(ScrollView(act).apply { addView(box) })
            .setNegativeButton("Cancel", null).setPositiveButton("Reject trailer", null).create()
        // The positive click handler is replaced after the dialog is shown, so a failed check
        // leaves the dialog open instead of it being dismissed automatically.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                when {
                    // The trimmed length must be at least 3, so blank notes do not pass.
                    notesField.text.trim().length < 3 -> warn.text = "Rejection notes are required."
                    rejectPhoto == null -> warn.text = "Attach one camera photo."
                    officerSig.isEmpty() -> warn.text = "Sign the rejection."
                    else -> {
                        val payload = JSONObject()
                            .put("companyId", companyId).put("buildingId", buildingId)
                            .put("carrierId", carriers.getOrNull(carrierSpinner.selectedItemPosition)?.optString("id").orEmpty())
                            .put("trailerNumber", trailer)
                            .put("reason", reasons[reasonSpinner.selectedItemPosition])
                            .put("notes", notesField.text.toString().trim())
                            .put("photos", JSONArray().put(rejectPhoto))
                            .put("signature", officerSig.toDataUrl()).put("signatureMode", "drawn")
                            .put("officerName", inspectorField.text.toString().trim().ifBlank { repo.user()?.optString("name").orEmpty() })
                        // The dialog closes only on a success or an offline queue; on error it
                        // stays open with the message in warn, and the button is enabled again.
                        it.isEnabled = false
                        act.lifecycleScope.launch {
                            val result = repo.mutate("/api/gate-rejections", body = payload)
                            when {
                                result.queued -> { dialog.dismiss(); act.ack("Rejection queued offline. It syncs when the network returns."); clearForm(); act.openScreen("home") }
                                result.ok -> { dialog.dismiss(); act.ack("Gate rejection recorded."); clearForm(); act.openScreen("home") }
                                else -> { warn.text = result.error ?: "Unable to reject at gate."; it.isEnabled = true }
                            }
                        }
                    }
                }
            }
        }
        dialog.show()
    }
}
