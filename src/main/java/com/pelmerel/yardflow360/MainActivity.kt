/*
 * Runs the signed-in part of the app as one activity. It builds its whole view tree in code: a
 * toolbar, a status banner, a swipe-refreshable content area and a bottom navigation bar.
 * Role-dependent screens are swapped into the content area. Repo supplies data and permission
 * checks, and a listener on it updates the banner, the title and the current screen, or sends the
 * user back to login. Screens and the dock or trailer sheets call back into the public helpers
 * here (scan, capturePhoto, confirm and the action dialogs). These collect input, check it locally
 * and pass a JSON payload to a submit function launched on lifecycleScope. onCreate sets the
 * order: load the cache, check login, register launchers, build the shell, then attach the
 * listener and open a screen.
 */
package com.pelmerel.yardflow360

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Role-aware shell: toolbar + bottom navigation + screen host + swipe refresh. */
class MainActivity : AppCompatActivity() {
    /**
     * Public rather than private, so code holding this activity can read it. It is assigned from
     * App in onCreate, so reading it before that throws.
     */
    lateinit var repo: Repo
    private lateinit var session: Session
    lateinit var ui: Ui

    private lateinit var toolbar: MaterialToolbar
    private lateinit var banner: TextView
    private lateinit var content: FrameLayout
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var bottomNav: BottomNavigationView

    /**
     * Key of the screen now shown, always one that openScreen resolved. repoListener reads it to
     * skip refreshing the gate screen on data events.
     */
    private var currentKey = "home"
    /** True while openScreen moves the highlight, so the nav listener does not open the screen again. */
    private var syncingNav = false
    /**
     * Screen whose view now fills content. It is replaced on every openScreen call and is null
     * only before the first one.
     */
    private var currentScreen: Screen? = null
    private var lastScroll = 0

    /**
     * pendingPhotoUri and photoCallback together describe one pending capture. capturePhoto sets
     * both, and the result handler clears both before running the callback.
     */
    private lateinit var photoLauncher: ActivityResultLauncher<Uri>
    private var pendingPhotoUri: Uri? = null
    private var photoCallback: ((JSONObject?) -> Unit)? = null
    private lateinit var scanLauncher: ActivityResultLauncher<ScanOptions>
    /**
     * When set, the next scan result goes to this callback instead of the dock/trailer lookup in
     * handleScan.
     */
    private var scanCallback: ((String) -> Unit)? = null

    /**
     * Runs every repo event on the UI thread. 'status' and 'queue' only repaint the banner. 'data'
     * updates the title and the tabs, and refreshes the current screen unless it is the gate screen. 'auth'
     * opens LoginActivity and finishes this activity. Other kinds are ignored.
     */
    private val repoListener: (String) -> Unit = { kind ->
        runOnUiThread {
            when (kind) {
                "status", "queue" -> updateBanner()
                "data" -> {
                    updateChrome(); if (currentKey != "gate") currentScreen?.refresh()
                    // A first sign-in has no cached bootstrap, so the role's tabs arrive with the first data.
                    if (availableScreens().map { it.id } != (0 until bottomNav.menu.size()).map { bottomNav.menu.getItem(it).itemId }) buildBottomMenu()
                }
                "auth" -> { startActivity(Intent(this, LoginActivity::class.java)); finish() }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as App
        repo = app.repo
        session = app.session
        ui = Ui(this)

        // The cache loads even when no user is logged in. The early return below then skips
        // launchers, shell and listener, so none of the lateinit views exist on that path.
        repo.loadCache()
        if (!session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }

        // registerForActivityResult must be called during creation, before the activity is
        // STARTED. scan() and capturePhoto() both depend on these launchers.
        setupLaunchers()
        // The shell has to exist before the listener is attached and before openScreen runs,
        // because both touch the lateinit toolbar, banner, content and bottomNav.
        buildShell()
        repo.addListener(repoListener)
        repo.start()
        // A 'screen' extra picks the first screen. openScreen still falls back to home if that key
        // is unknown or not allowed for the role.
        intent?.getStringExtra("screen")?.let { openScreen(it) } ?: openScreen("home")
        // Connectivity is seeded and watched before updateBanner, so the first banner already
        // reflects the current network.
        registerNetwork()
        updateBanner()
        updateChrome()
        askNotifications()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // When the activity is reused, a 'screen' extra switches screens. An intent without the
        // extra leaves the current screen as it is.
        intent.getStringExtra("screen")?.let { openScreen(it) }
    }

    /**
     * Removes the listener so the repo stops calling into this destroyed activity.
     */
    override fun onDestroy() { repo.removeListener(repoListener); super.onDestroy() }

    // ---------- Launchers ----------

    private fun setupLaunchers() {
        photoLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            val cb = photoCallback
            val uri = pendingPhotoUri
            photoCallback = null; pendingPhotoUri = null
            if (ok && uri != null) {
                // LoadPhotoTask runs in a coroutine tied to this activity. A cancelled or failed
                // capture gives the callback null instead, so callers always get an answer.
                lifecycleScope.launch { LoadPhotoTask(this@MainActivity, uri, cb).execute() }
            } else cb?.invoke(null)
        }
        scanLauncher = registerForActivityResult(ScanContract()) { result ->
            val value = result.contents?.trim().orEmpty()
            val cb = scanCallback
            // The one-shot callback is cleared even for a blank result. A cancelled scan therefore
            // discards it, and the next plain toolbar scan goes to handleScan.
            scanCallback = null
            if (value.isNotBlank()) {
                ui.haptic(window.decorView)
                if (cb != null) cb(value) else handleScan(value)
            }
        }
    }

    // ---------- Chrome ----------

    private fun buildShell() {
        // Vertical stack, top to bottom: toolbar, banner, swipe/content area, bottom nav.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ui.bg)
        }
        toolbar = MaterialToolbar(this).apply {
            setBackgroundColor(ui.panel)
            setTitleTextColor(ui.text)
            setSubtitleTextColor(ui.muted)
            title = "YardFlow360"
            elevation = ui.dp(2).toFloat()
        }
        // The scan entry is always shown as an icon; the other entries go to the overflow menu.
        toolbar.menu.add(0, MENU_SCAN, 0, "Scan").apply {
            setIcon(R.drawable.ic_scan)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        toolbar.menu.add(0, MENU_REFRESH, 1, "Refresh")
        toolbar.menu.add(0, MENU_SUN, 2, "Sunlight mode")
        toolbar.menu.add(0, MENU_LOGOUT, 3, "Log out")
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_SCAN -> scan()
                // Manual refresh calls refreshData in lifecycleScope, so the call is cancelled if
                // the activity is destroyed.
                MENU_REFRESH -> lifecycleScope.launch { this@MainActivity.refreshData() }
                // Sunlight mode is flipped in the session. recreate() then runs onCreate again,
                // rebuilding Ui and every view.
                MENU_SUN -> { session.sunlight = !session.sunlight; recreate() }
                MENU_LOGOUT -> confirm("Log out", "Close this session on this device?") {
                    repo.logout(); startActivity(Intent(this, LoginActivity::class.java)); finish()
                }
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        root.addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        banner = TextView(this).apply {
            textSize = 10.5f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(6))
            gravity = Gravity.CENTER_VERTICAL
        }
        root.addView(banner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        content = FrameLayout(this).apply {
            setBackgroundColor(ui.bg)
            // Gets a generated id so the content container has a unique, non-zero id in the
            // hierarchy.
            id = View.generateViewId()
        }
        swipe = SwipeRefreshLayout(this).apply {
            setColorSchemeColors(ui.accent)
            setProgressBackgroundColorSchemeColor(ui.panel)
            addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // refreshFromSwipe receives the SwipeRefreshLayout itself (this@apply), not the activity,
            // along with the launch in lifecycleScope.
            setOnRefreshListener { lifecycleScope.launch { this@MainActivity.refreshFromSwipe(this@apply) } }
        }
        // Zero height with weight 1 gives the swipe/content area all the space left between the
        // banner and the bottom nav.
        root.addView(swipe, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        bottomNav = BottomNavigationView(this).apply {
            setBackgroundColor(ui.panel)
            // ColorStateList matches state sets in order. The checked state comes first, and the
            // empty set is the default for every other item. Labels reuse the same list.
            itemIconTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(if (ui.light) 0xFF0369A1.toInt() else 0xFF38BDF8.toInt(),
                           if (ui.light) 0xFF64748B.toInt() else 0xFF94A3B8.toInt())
            )
            itemTextColor = itemIconTintList
            labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_LABELED
            elevation = ui.dp(6).toFloat()
        }
        root.addView(bottomNav, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        // Built last because it reads repo permissions and needs bottomNav to exist.
        buildBottomMenu()
    }

    private fun buildBottomMenu() {
        // Cleared first so a rebuild never leaves duplicate items.
        bottomNav.menu.clear()
        val targets = availableScreens()
        // Menu order follows the list from availableScreens, and each item's id is its NAV_
        // constant.
        targets.forEachIndexed { i, spec ->
            bottomNav.menu.add(0, spec.id, i, spec.label).setIcon(spec.icon)
        }
        bottomNav.setOnItemSelectedListener { item ->
            val target = targets.firstOrNull { it.id == item.itemId }
            if (!syncingNav) openScreen(target?.key ?: "home")
            true
        }
    }

    private fun availableScreens(): List<NavSpec> {
        // Home is always first, and each later entry depends on repo permissions. A role with only
        // canRequestMove gets Control and Moves. A role with no rights gets only Control, so the
        // size check below adds Docks.
        val out = mutableListOf(NavSpec(NAV_HOME, "home", "Control", R.drawable.ic_home))
        if (repo.canAction("canCreateMovement") || repo.canAction("canGateReject"))
            out += NavSpec(NAV_GATE, "gate", "Gate", R.drawable.ic_gate)
        if (repo.canAction("canExecuteMove") || repo.canAction("canRequestMove"))
            out += NavSpec(NAV_MOVES, "moves", "Moves", R.drawable.ic_truck)
        // Docks also appears for admins and the 'viewer' role, even without the gateLog module.
        if (repo.canModule("gateLog") || repo.isAdmin() || repo.role() == "viewer")
            out += NavSpec(NAV_DOCKS, "docks", "Docks", R.drawable.ic_dock)
        if (repo.canAction("canOpenRedTag") || repo.canAction("canReleaseRedTag") ||
            repo.canAction("canToggleDockMaintenance"))
            out += NavSpec(NAV_SAFETY, "safety", "Safety", R.drawable.ic_shield)
        // Guarantees at least two tabs. Docks cannot already be in the list here, because fewer
        // than two entries means only home was added.
        if (out.size < 2) out += NavSpec(NAV_DOCKS, "docks", "Docks", R.drawable.ic_dock)
        // At most five entries. The five keys above already limit it, and take(5) keeps the menu
        // within BottomNavigationView's item limit.
        return out.take(5)
    }

    /**
     * Links a bottom-nav item id to the screen key it opens, its label and its drawable.
     */
    private data class NavSpec(val id: Int, val key: String, val label: String, val icon: Int)

    fun openScreen(key: String) {
        /**
         * Recomputes the allowed tabs on every call. A key the role may not open, or an unknown
         * key, lands on home instead of failing.
         */
        val resolved = if (availableScreens().any { it.key == key }) key else "home"
        /**
         * A new Screen instance is built every time, even when reopening the current key.
         */
        val screen: Screen = when (resolved) {
            "gate" -> GateScreen(this)
            "moves" -> MovesScreen(this)
            "docks" -> DocksScreen(this)
            "safety" -> SafetyScreen(this)
            else -> HomeScreen(this)
        }
        currentKey = resolved
        currentScreen = screen
        val view = screen.render()
        /**
         * The old view is removed before the new one is added, so content holds exactly one screen
         * view.
         */
        content.removeAllViews()
        content.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val navId = when (resolved) {
            "gate" -> NAV_GATE; "moves" -> NAV_MOVES; "docks" -> NAV_DOCKS
            "safety" -> NAV_SAFETY; else -> NAV_HOME
        }
        /**
         * The nav selection is written only when it differs. A redirect to home from a forbidden
         * key therefore also moves the highlight to Control.
         */
        if (bottomNav.selectedItemId != navId) { syncingNav = true; bottomNav.selectedItemId = navId; syncingNav = false }
        // restore scroll
        (view as? ScrollView)?.scrollTo(0, if (resolved == currentKey) lastScroll else 0)
        /**
         * Title and subtitle are refreshed after every switch.
         */
        updateChrome()
    }

    fun updateChrome() {
        // Falls back to the app name when there is no company or its commercial name is blank.
        val company = repo.company()?.optString("commercialName").orEmpty().ifBlank { "YardFlow360" }
        val building = repo.building()?.optString("name").orEmpty()
        val userName = repo.user()?.optString("name").orEmpty()
        toolbar.title = company
        // Blank parts are dropped before joining. Building 'North' with no user name gives just
        // 'North', and two blanks give an empty subtitle.
        toolbar.subtitle = listOf(building, userName).filter { it.isNotBlank() }.joinToString(" · ")
    }

    fun updateBanner() {
        val queued = repo.queuedCount
        // Checks run in priority order: offline, then syncing, then a non-empty queue. The live
        // SSE label shows only with nothing queued. Online, not syncing, with 3 queued gives
        // 'Online · 3 actions queued' even when sseState is Live.
        val (text, color) = when {
            !repo.online -> "Offline · $queued actions queued" to 0xFFEF4444.toInt()
            repo.syncing -> "Online · syncing $queued actions" to 0xFFFB923C.toInt()
            queued > 0 -> "Online · $queued actions queued" to 0xFFFB923C.toInt()
            repo.sseState == "Live" -> "Live · SSE connected · 0 queued" to 0xFF22C55E.toInt()
            else -> "Online · ${repo.sseState.lowercase()} · $queued queued" to 0xFF38BDF8.toInt()
        }
        banner.text = "  ●  $text"
        // In light mode the text color is fixed and the background is the status color at 0.95
        // alpha. Otherwise the text takes the status color over a 0.14 alpha tint.
        banner.setTextColor(if (ui.light) 0xFFFFFFFF.toInt() else color)
        banner.setBackgroundColor(ui.withAlpha(color, if (ui.light) 0.95f else 0.14f))
    }

    private fun registerNetwork() {
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            // Seeds the repo with the network state at startup; the callback below reports only
            // later changes.
            repo.setConnectivity(cm.activeNetwork != null)
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Network callbacks arrive on a system thread, so these updates are posted to
                    // the UI thread before the banner is touched.
                    runOnUiThread { repo.setConnectivity(true); updateBanner() }
                }
                override fun onLost(network: Network) {
                    runOnUiThread { repo.setConnectivity(false); updateBanner() }
                }
            })
        } catch (e: Exception) { /* ignore */ }
    }

    private fun askNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request. Request code 41 is matched again in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 41)
        }
    }

    // ---------- Helpers shared across screens ----------

    fun capturePhoto(callback: (JSONObject?) -> Unit) {
        // Only one capture can be pending. Calling again before the result arrives replaces both
        // the Uri and the callback.
        val (_, uri) = PhotoUtils.newCapture(this)
        pendingPhotoUri = uri
        photoCallback = callback
        photoLauncher.launch(uri)
    }

    fun scan(callback: ((String) -> Unit)? = null) {
        // Stores the callback, or clears it when called with no argument, before launching. A
        // plain scan() from the toolbar therefore ends in handleScan.
        scanCallback = callback
        val options = ScanOptions().apply {
            // Only these 1D and 2D barcode formats are decoded.
            setDesiredBarcodeFormats(
                ScanOptions.QR_CODE, ScanOptions.CODE_128, ScanOptions.CODE_39,
                ScanOptions.PDF_417, ScanOptions.DATA_MATRIX
            )
            setPrompt("Scan a trailer, seal or dock QR code")
            setBeepEnabled(true)
            // Orientation follows the device, and no barcode image is kept with the result.
            setOrientationLocked(false)
            setBarcodeImageEnabled(false)
        }
        scanLauncher.launch(options)
    }

    /** Dock QR contract + trailer-number lookup. */
    private fun handleScan(raw: String) {
        // A dock match wins over a trailer match: a value that parses as a dock opens the dock
        // sheet even if a trailer has the same number. Only then is the value tried as a trailer
        // number; if that also fails, a toast is shown.
        val dock = parseDock(raw)
        if (dock != null) { showDockSheet(dock); return }
        repo.movementByTrailer(raw)?.let { showTrailerSheet(it); return }
        ui.toast("No dock or active trailer found for $raw")
    }

    private fun parseDock(raw: String): JSONObject? {
        // Formats are tried from most to least specific. A recognised prefix whose id is not found
        // falls through to the later checks. The last check uses the whole trimmed value as a dock
        // number.
        val v = raw.trim()
        if (v.contains("tv-board/")) {
            // Takes the path segment after 'tv-board/', cut at the next '/' or '?'. For example,
            // '.../tv-board/D12?x=1' gives 'D12'.
            val id = v.substringAfter("tv-board/").substringBefore("/").substringBefore("?")
            repo.dockById(id)?.let { return it }
        }
        if (v.startsWith("YARDFLOW360|DOCK|")) {
            // Only the last '|' field is used, so 'YARDFLOW360|DOCK|A|7' looks up id '7'.
            val id = v.substringAfterLast("|")
            repo.dockById(id)?.let { return it }
        }
        if (v.startsWith("DOCK:", ignoreCase = true)) {
            // The prefix match ignores case. 'dock: 14' tries '14' as an id, then as a dock
            // number, and returns null if neither matches instead of falling through.
            val number = v.substringAfter(":").trim()
            return repo.dockById(number) ?: repo.dockByNumber(number)
        }
        return repo.dockByNumber(v)
    }

    fun ack(message: String) { ui.toast(message) }

    fun confirm(titleText: String, message: String, action: () -> Unit) {
        // Cancel does nothing. Only the positive button runs action, after a haptic tap on the
        // window.
        AlertDialog.Builder(this)
            .setTitle(titleText)
            .setMessage(message)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Confirm") { _, _ -> ui.haptic(window.decorView); action() }
            .show()
    }

    // ---------- Sheets ----------

    fun showDockSheet(dock: JSONObject) {
        // The docked movement, if any, decides most of the sheet: the status, the trailer block
        // and which actions appear.
        val mv = repo.movementOnDock(dock.optString("id"))
        val status = ui.dockStatus(dock, mv)
        val sheet = BottomSheetDialog(this)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ui.panel)
            setPadding(ui.dp(18), ui.dp(14), ui.dp(18), ui.dp(24))
        }
        // header
        box.addView(ui.row().apply {
            addView(ui.title(dock.optString("number"), 24f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ui.chip(ui.statusLabel(status), ui.statusColor(status)))
        })
        box.addView(ui.label("${repo.buildingName(dock.optString("buildingId"))} · ${dock.optString("doorType")}",
            11.5f, ui.muted))

        if (mv != null) {
            box.addView(ui.divider())
            box.addView(ui.mono(mv.optString("trailerNumber"), 24f))
            // A carrier name stored on the movement wins. The carrier-id lookup is used only when
            // that name is blank.
            val carrier = mv.optString("carrierName").ifBlank { repo.carrierName(mv.optString("carrierId")) }
            box.addView(ui.label("$carrier · ${mv.optString("direction")} · ${mv.optString("trailerSize")}", 12f, ui.muted))
            // Finished work shows its completion time. Otherwise the sheet shows the dock
            // assignment time, or the arrival time when no assignment time is recorded.
            val workTime = if (mv.optString("completedTime").isNotBlank()) "Work done ${isoToLocal(mv.optString("completedTime"))}"
                else "At dock since ${isoToLocal(mv.optString("dockAssignedTime").ifBlank { mv.optString("arrivalTime") })}"
            box.addView(ui.label(workTime, 12f, ui.text, true).apply { setPadding(0, ui.dp(6), 0, ui.dp(4)) })
            box.addView(ui.row().apply {
                addView(ui.chip(if (mv.optBoolean("sealed")) "SEAL ✓" else "SEAL ✕",
                    if (mv.optBoolean("sealed")) 0xFF22C55E.toInt() else 0xFFEF4444.toInt()))
                addView(ui.chip(if (mv.optBoolean("kingpinLocked")) "KINGPIN ✓" else "KINGPIN ✕",
                    if (mv.optBoolean("kingpinLocked")) 0xFF22C55E.toInt() else 0xFFEF4444.toInt()))
                val stage = mv.optString("outboundStage")
                // The return-unload stage gets an extra chip. It also swaps the normal complete
                // action for the return conversion action below.
                if (stage == "RETURN_UNLOAD") addView(ui.chip("UNLOADING RETURN", 0xFFFB923C.toInt()))
            })
            if (mv.optBoolean("redTag")) {
                box.addView(ui.chip("RED TAG · ${mv.optString("defectCategory")}", 0xFFEF4444.toInt()).apply {
                    setPadding(0, ui.dp(8), 0, ui.dp(8))
                })
            }
        }

        // Any yard-move task the repo links to this dock is shown, whether or not mv exists.
        val task = repo.taskForDock(dock.optString("id"))
        if (task != null) {
            box.addView(ui.divider())
            box.addView(ui.label("YARD MOVE · ${task.optString("requestNumber")}", 10f, ui.accent, true))
            box.addView(ui.label("${task.optString("originLabel")} → ${task.optString("destinationLabel")} · ${task.optString("status")}",
                12f, ui.text))
        }

        // Each action below appears only when the role has the named right and the movement state
        // allows it. Each one dismisses the sheet before running (see sheetAction).
        box.addView(ui.divider())
        // Assigning a trailer is offered only for an empty dock.
        if (repo.canAction("canAssignDock") && mv == null)
            sheetAction(box, sheet, "Assign a trailer to ${dock.optString("number")}", primary = true) { assignDock(dock) }
        // Normal completion is hidden during RETURN_UNLOAD. The label follows direction: INBOUND
        // means unloading, any other direction means loading.
        if (mv != null && repo.canAction("canCompleteWork") && mv.optString("outboundStage") != "RETURN_UNLOAD") {
            val workName = if (mv.optString("direction") == "INBOUND") "unloading" else "loading"
            sheetAction(box, sheet, "Complete $workName", primary = true) { completeWork(mv) }
        }
        if (mv != null && mv.optString("outboundStage") == "RETURN_UNLOAD" && repo.canAction("canConvertDirection"))
            sheetAction(box, sheet, "Complete return unload → ready to load", primary = true) {
                conversionDialog(mv, "return")
            }
        // Convert to outbound/reload
        if (mv != null && mv.optString("direction") == "INBOUND") {
            // Reload conversion needs an inbound movement whose dock work is already completed.
            if (mv.optString("completedTime").isNotBlank() && repo.canAction("canConvertDirection"))
                sheetAction(box, sheet, "Convert to outbound / reload", primary = false) {
                    conversionDialog(mv, "reload")
                }
        }
        // Convert to inbound
        if (mv != null && mv.optString("direction") == "OUTBOUND" && repo.canAction("canConvertDirection"))
            // Outbound movements can be converted at any stage. At RETURN_UNLOAD this button
            // therefore appears together with the return-unload action.
            sheetAction(box, sheet, "Convert to inbound / receiving", primary = false) {
                conversionDialog(mv, "inbound")
            }
        if (mv != null && repo.canAction("canVerifySafety"))
            sheetAction(box, sheet, "Two-step safety interlock", primary = false) { verifySafety(mv) }
        if (repo.canAction("canRequestMove"))
            // Passes mv, which may be null. The request dialog then preselects the first active
            // trailer.
            sheetAction(box, sheet, "Request yard move", primary = false) { requestMoveDialog(mv) }
        // Open and release never appear together. Open needs no tag or a RELEASED one; release
        // needs a tag that is not RELEASED.
        if (mv != null && repo.canAction("canOpenRedTag") &&
            (!mv.optBoolean("redTag") || mv.optString("redTagStatus") == "RELEASED"))
            sheetAction(box, sheet, "Open red tag hold", primary = false, danger = true) { openRedTag(mv) }
        if (mv != null && mv.optBoolean("redTag") && mv.optString("redTagStatus") != "RELEASED" &&
            repo.canAction("canReleaseRedTag"))
            sheetAction(box, sheet, "Release red tag hold", primary = true) { releaseRedTag(mv) }
        if (repo.canAction("canToggleDockMaintenance")) {
            // The maintenance button follows the computed status: OUT_OF_SERVICE offers restore,
            // and any other status offers lock-out.
            if (status == "OUT_OF_SERVICE")
                sheetAction(box, sheet, "Restore dock to service", primary = true) { toggleMaintenance(dock, false) }
            else
                sheetAction(box, sheet, "Take dock out of service", primary = false, danger = true) { toggleMaintenance(dock, true) }
        }
        // PDFs
        if (mv != null) {
            sheetAction(box, sheet, "TDR certificate PDF", primary = false) {
                PdfTools.show(this, PdfTools.movementPdf(this, repo, mv, "tdr"), "TDR certificate")
            }
            if (mv.optBoolean("redTag")) sheetAction(box, sheet, "Red tag ticket PDF", primary = false) {
                PdfTools.show(this, PdfTools.movementPdf(this, repo, mv, "redtag"), "Red tag ticket")
            }
            // Photo evidence appears only when either photo list has entries.
            if (mv.objects("photosInbound").isNotEmpty() || mv.objects("photosOutbound").isNotEmpty())
                sheetAction(box, sheet, "Photo evidence", primary = false) { showPhotos(mv) }
        }

        // Wrapped in a ScrollView so a long action list stays reachable inside the sheet.
        sheet.setContentView(ScrollView(this).apply { addView(box) })
        sheet.show()
    }

    fun showTrailerSheet(mv: JSONObject) {
        // A trailer on a known dock is shown through the dock sheet, so both scan paths reach the
        // same actions. A blank dockId or an unknown dock falls through to the trailer-only sheet.
        val dock = mv.optString("dockId").takeIf { it.isNotBlank() }?.let { repo.dockById(it) }
        if (dock != null) { showDockSheet(dock); return }

        val sheet = BottomSheetDialog(this)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ui.panel)
            setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(24))
        }
        box.addView(ui.title(mv.optString("trailerNumber"), 26f))
        val direction = mv.optString("direction")
        val carrier = mv.optString("carrierName").ifBlank { repo.carrierName(mv.optString("carrierId")) }
        val spot = mv.optString("yardSpot")
        box.addView(ui.label("$direction · $carrier · Yard spot $spot", 12f, ui.muted))
        box.addView(ui.divider())
        if (repo.canAction("canRequestMove")) {
            val requestButton = ui.wideButton("Request yard move", true)
            // Dismisses the sheet, then opens the request dialog preset to this trailer.
            requestButton.setOnClickListener { sheet.dismiss(); requestMoveDialog(mv) }
            box.addView(requestButton)
        }
        val pdfButton = ui.wideButton("TDR certificate PDF", false)
        // Unlike the request button, the PDF button leaves the sheet open.
        pdfButton.setOnClickListener {
            PdfTools.show(this, PdfTools.movementPdf(this, repo, mv, "tdr"), "TDR certificate")
        }
        box.addView(pdfButton)
        sheet.setContentView(ScrollView(this).apply { addView(box) })
        sheet.show()
    }

    private fun sheetAction(box: LinearLayout, sheet: BottomSheetDialog, label: String, primary: Boolean,
                            danger: Boolean = false, action: () -> Unit) {
        val btn = ui.wideButton(label, primary, danger)
        // Every sheet action closes the sheet, gives haptic feedback on the tapped button, then
        // runs the action. Dialogs opened by actions therefore never sit on top of the sheet.
        btn.setOnClickListener { sheet.dismiss(); ui.haptic(it); action() }
        box.addView(btn)
    }

    // ---------- Actions ----------

    fun assignDock(dock: JSONObject) {
        // The isNull check catches an explicit JSON null, which Android's org.json optString
        // renders as the text "null" rather than blank.
        val waiting = repo.movements().filter { it.optString("dockId").isBlank() || it.isNull("dockId") }
        // With no trailer lacking a dock, only a toast is shown and no dialog opens.
        if (waiting.isEmpty()) { ack("No trailers are waiting for a dock."); return }
        val names = waiting.map { mv ->
            val carrier = mv.optString("carrierName").ifBlank { repo.carrierName(mv.optString("carrierId")) }
            "${mv.optString("trailerNumber")} · ${mv.optString("direction")} · $carrier"
        }.toTypedArray()
        // The tapped index maps straight back into waiting, because names was built from it in the
        // same order.
        AlertDialog.Builder(this)
            .setTitle("Assign to ${dock.optString("number")}")
            .setItems(names) { _, i -> lifecycleScope.launch { assignDockMovement(waiting[i], dock) } }
            .show()
    }

    fun completeWork(mv: JSONObject) {
        // INBOUND means unloading; any other direction means loading.
        val work = if (mv.optString("direction") == "INBOUND") "unloading" else "loading"
        confirm("Complete dock work", "Mark $work complete for ${mv.optString("trailerNumber")}?") {
            // Runs only after the user confirms; sendCompleteAction is launched in lifecycleScope.
            lifecycleScope.launch { sendCompleteAction(mv) }
        }
    }

    /** Two-step safety interlock: both steps are mandatory. */
    fun verifySafety(mv: JSONObject) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(8))
        }
        box.addView(ui.label("Step 1 · Dock interlock", 11f, ui.accent, true))
        val chk1 = CheckBox(this).apply { text = "Forklift clear and dock door closed"; setTextColor(ui.text) }
        box.addView(chk1)
        box.addView(ui.label("Step 2 · Trailer restraint", 11f, ui.accent, true).apply { setPadding(0, ui.dp(8), 0, 0) })
        val chk2 = CheckBox(this).apply { text = "Wheel chocks / dock lock released, kingpin lock installed"; setTextColor(ui.text) }
        val chk3 = CheckBox(this).apply { text = "Outbound seal verified"; setTextColor(ui.text) }
        val chk4 = CheckBox(this).apply { text = "Kingpin lock verified"; setTextColor(ui.text) }
        box.addView(chk2); box.addView(chk3); box.addView(chk4)
        box.addView(ui.label("Seal number", 11f, ui.muted, true).apply { setPadding(0, ui.dp(8), 0, 0) })
        val sealField = ui.field("Seal / marchamo", mv.optString("outboundSeal"))
        box.addView(sealField)

        // The positive button gets a null listener here and its real one in setOnShowListener.
        // AlertDialog closes itself after its own listener runs, whereas a listener set on the
        // button after show keeps the dialog open when validation fails.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Safety interlock")
            .setView(ScrollView(this).apply { addView(box) })
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Verify & seal", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The interlock steps are checked before the seal and kingpin confirmations, so
                // the first message names the earliest missing group.
                if (!chk1.isChecked || !chk2.isChecked) { ack("Complete both interlock steps first."); return@setOnClickListener }
                if (!chk3.isChecked || !chk4.isChecked) { ack("Verify the seal and kingpin lock."); return@setOnClickListener }
                // sealed and kingpinLocked are always true here, because the checks above require
                // them. The seal number may still be blank.
                val payload = JSONObject()
                    .put("sealed", true).put("kingpinLocked", true)
                    .put("outboundSeal", sealField.text.toString().trim())
                // The dialog is passed to VerifySafetyTask and is not dismissed in this handler.
                lifecycleScope.launch { VerifySafetyTask(this@MainActivity, mv, payload, dialog).execute() }
            }
        }
        dialog.show()
    }

    /** Yard move request form; [preset] preselects its trailer and keeps its own dock selectable. */
    fun requestMoveDialog(preset: JSONObject? = null) {
        // Checked again here, not only by the callers, so a call without the right shows a toast
        // and builds nothing.
        if (!repo.canAction("canRequestMove")) { ack("Your role cannot request yard moves."); return }
        // Only movements without an actual departure time are offered (repo.movements() keeps just those).
        val movements = repo.movements()
        if (movements.isEmpty()) { ack("No active trailers to move."); return }

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(8))
        }
        val trailerNames = movements.map { mv ->
            val placement = mv.optString("dockNumber").ifBlank { "Yard ${mv.optString("yardSpot")}" }
            "${mv.optString("trailerNumber")} · ${mv.optString("direction")} · $placement"
        }
        // indexOfFirst returns -1 when preset is null or not in the list. coerceAtLeast turns that
        // into the first trailer.
        val preselected = movements.indexOfFirst { it.optString("id") == preset?.optString("id") }.coerceAtLeast(0)
        val trailerSpin = ui.labeledSpinner(box, "Trailer", trailerNames, preselected)

        val typeSpin = ui.labeledSpinner(box, "Destination type", listOf("Dock door", "Yard spot"))
        // A dock is hidden when a movement occupies it, unless it is the preset trailer's own
        // dock. A trailer leaving dock 5 still sees dock 5; with no preset, every occupied dock is
        // hidden.
        val docks = repo.docks().filter { dock ->
            val occupied = repo.movementOnDock(dock.optString("id")) != null &&
                dock.optString("id") != preset?.optString("dockId")
            !occupied
        }
        // Index 0 is a placeholder, so the docks index equals the spinner position minus 1.
        val dockSpin = ui.labeledSpinner(box, "Dock door",
            listOf("Select a dock") + docks.map { "${it.optString("number")} · ${it.optString("doorType")}" })
        val spotField = ui.labeledField(box, "Yard spot", "Y-01")
        val priorityOptions = listOf("NORMAL", "HIGH", "URGENT")
        val prioritySpin = ui.labeledSpinner(box, "Priority", listOf("Normal", "High", "Urgent"))
        val notesField = ui.labeledField(box, "Instructions / notes", "Optional")

        // Toggle dock vs. yard-spot fields by destination type.
        typeSpin.onItemSelectedListener = MoveDockSpinnerListener(dockSpin, spotField)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Request trailer move")
            .setView(ScrollView(this).apply { addView(box) })
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Send request", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The trailer position indexes movements directly, since trailerNames has the same
                // order.
                val trailer = movements.getOrNull(trailerSpin.selectedItemPosition) ?: return@setOnClickListener
                // Priority labels map by position to uppercase codes; 'High' at position 1 is sent
                // as 'HIGH'.
                val payload = JSONObject()
                    .put("movementId", trailer.optString("id"))
                    .put("trailerNumber", trailer.optString("trailerNumber"))
                    .put("priority", priorityOptions[prioritySpin.selectedItemPosition])
                    .put("notes", notesField.text.toString().trim())
                if (typeSpin.selectedItemPosition == 0) {
                    // Placeholder position 0 gives index -1. getOrNull then returns null and the
                    // user is asked to choose a dock.
                    val dock = docks.getOrNull(dockSpin.selectedItemPosition - 1)
                    if (dock == null) { ack("Select a destination dock."); return@setOnClickListener }
                    payload.put("destinationType", "DOCK").put("destinationDockId", dock.optString("id"))
                } else {
                    // The spot is trimmed and upper-cased, so ' y-07 ' is sent as 'Y-07'.
                    val spot = spotField.text.toString().trim().uppercase()
                    if (spot.isBlank()) { ack("Enter the destination yard spot."); return@setOnClickListener }
                    payload.put("destinationType", "YARD").put("destinationSpot", spot)
                }
                lifecycleScope.launch { SubmitMoveRequestTask(this@MainActivity, payload, dialog).execute() }
            }
        }
        dialog.show()
    }

    /** TDR validation + signature + optional scheduling, for direction conversions and return unloads. */
    fun conversionDialog(mv: JSONObject, mode: String) {
        // 'inbound' targets INBOUND, while 'return' and 'reload' target OUTBOUND. The title and
        // endpoint are chosen from the same mode.
        val newDirection = if (mode == "inbound") "INBOUND" else "OUTBOUND"
        val action = when (mode) { "return" -> "Complete return unload"; "reload" -> "Convert to outbound"; else -> "Convert to inbound" }
        val fields = tdrFields(newDirection)

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(8))
        }
        box.addView(ui.label("${mv.optString("trailerNumber")} · fresh $newDirection TDR inspection is required",
            12f, ui.muted).apply { setPadding(0, 0, 0, ui.dp(8)) })

        // Inspection fields rendered from the company's TDR config
        val resultContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Keeps each field config paired with its input view, so the submit handler reads values
        // back in the same order.
        val resultViews = mutableListOf<Pair<JSONObject, View>>()
        for (f in fields) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, ui.dp(4), 0, ui.dp(4))
            }
            row.addView(ui.label(f.optString("label"), 11.5f, ui.text))
            // Dropdown options always start with 'Pass', followed by the configured options minus
            // any 'Pass'. ['Fail','Pass','N/A'] becomes ['Pass','Fail','N/A'], and a field with no
            // options array gets ['Pass','Fail'].
            val input: View = when (f.optString("type")) {
                "checkbox" -> CheckBox(this).apply { text = "Pass"; setTextColor(ui.muted) }
                "dropdown" -> ui.spinner(listOf("Pass") + (f.optJSONArray("options")?.let { arr ->
                    (0 until arr.length()).map { arr.optString(it) }.filter { it != "Pass" }
                } ?: listOf("Fail")))
                "numeric" -> ui.field("0", numeric = true)
                else -> ui.field("Value")
            }
            row.addView(input)
            resultContainer.addView(row)
            resultViews.add(f to input)
        }
        box.addView(resultContainer)

        // Signature pad
        box.addView(ui.label("Inspector signature", 11f, ui.muted, true).apply { setPadding(0, ui.dp(8), 0, ui.dp(4)) })
        // The pad must not be empty at submit. Its drawing is sent as a data URL in the TDR
        // payload.
        val pad = SignaturePad(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(110))
            background = ui.rounded(0xFFFFFFFF.toInt(), ui.line, 1, 10f)
        }
        box.addView(pad)
        box.addView(ui.button("Clear signature", primary = false, height = 40, compact = true).apply { setOnClickListener { pad.clear() } })

        // Scheduling
        val docks = repo.docks().filter { dock ->
            dock.optString("id") == mv.optString("dockId") ||
                (repo.movementOnDock(dock.optString("id")) == null && repo.taskForDock(dock.optString("id")) == null)
        }
        // Targets are the trailer's current dock plus docks with neither a movement nor a task.
        // The current dock is preselected, or the first entry when it is not in the list.
        val targetSpin = ui.labeledSpinner(box,
            if (newDirection == "INBOUND") "Target inbound dock" else "Target outbound dock",
            docks.map { "${it.optString("number")} · ${it.optString("doorType")}" },
            docks.indexOfFirst { it.optString("id") == mv.optString("dockId") }.coerceAtLeast(0))

        // Runs are limited to the trailer's building; missing data gives an empty list.
        val runs = repo.data?.objects("runs")?.filter { it.optString("buildingId") == mv.optString("buildingId") } ?: emptyList()
        // Run, schedule and inbound seal inputs are created only for the direction that uses them.
        // Outbound gets run and schedule; inbound gets the seal.
        val runSpin = if (newDirection == "OUTBOUND") ui.labeledSpinner(box, "Dispatch run",
            listOf("No run linked") + runs.map { "${it.optString("runNumber")} · ${it.optString("trailerNumber")}" }) else null
        val schedule = if (newDirection == "OUTBOUND") ui.labeledField(box, "Scheduled departure (YYYY-MM-DDTHH:MM)", "Optional") else null
        val inboundSeal = if (newDirection == "INBOUND") ui.labeledField(box, "Inbound seal / marchamo", "", mono = true) else null
        val notes = ui.labeledField(box, "Inspection notes", "Clean, dry, doors, odor, lights")
        // All validation messages in this dialog go to this inline label.
        val error = ui.label("", 11.5f, 0xFFF87171.toInt())
        box.addView(error)

        val dialog = AlertDialog.Builder(this)
            .setTitle(action)
            .setView(ScrollView(this).apply { addView(box) })
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Submit", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The signature is checked before any inspection value.
                if (pad.isEmpty()) { error.text = "Sign the inspection before you continue."; return@setOnClickListener }
                val results = JSONArray(); var pass = true
                // Every field needs a non-blank value that does not contain 'fail' in any case. An
                // unchecked checkbox gives 'Fail', an empty numeric or text field fails, and 'N/A'
                // passes.
                for ((f, view) in resultViews) {
                    val type = f.optString("type")
                    val value = when (view) {
                        is CheckBox -> if (view.isChecked) "Pass" else "Fail"
                        is Spinner -> view.selectedItem?.toString().orEmpty()
                        is EditText -> view.text.toString().trim()
                        else -> ""
                    }
                    if (value.isBlank()) pass = false
                    if (value.contains("Fail", true)) pass = false
                    // Each result keeps its own pass flag. Blank values are stored as '—'.
                    results.put(JSONObject().put("fieldId", f.optString("id")).put("label", f.optString("label"))
                        .put("type", type).put("value", value.ifBlank { "—" })
                        .put("pass", !value.contains("Fail", true) && value.isNotBlank()))
                }
                if (!pass) { error.text = "All required inspection items must pass."; return@setOnClickListener }

                // The TDR pass flag is always true, because any failing item returned above.
                // targetDockId falls back to the trailer's current dock when the target list is
                // empty.
                val payload = JSONObject()
                    .put("tdr", JSONObject().put("results", results).put("pass", true)
                        .put("signature", pad.toDataUrl())
                        .put("inspectorName", repo.user()?.optString("name").orEmpty())
                        .put("signatureMode", "drawn").put("notes", notes.text.toString().trim()))
                    .put("targetDockId", docks.getOrNull(targetSpin.selectedItemPosition)?.optString("id") ?: mv.optString("dockId"))
                    .put("departmentId", mv.optString("departmentId"))
                if (newDirection == "OUTBOUND") {
                    // Spinner position k maps to runs[k-1]. Position 0 ('No run linked') sends
                    // JSON null.
                    val run = runs.getOrNull((runSpin?.selectedItemPosition ?: 1) - 1)
                    payload.put("runId", if (runSpin?.selectedItemPosition == 0) JSONObject.NULL else run?.optString("id"))
                    val time = schedule?.text?.toString()?.trim().orEmpty()
                    // Reads a local time in the given pattern in the device time zone and sends it
                    // as a UTC ISO instant. Input that does not parse is dropped silently, and the
                    // request goes out without a scheduled time.
                    if (time.isNotBlank()) runCatching {
                        payload.put("scheduledDepartureTime", java.time.LocalDateTime.parse(time, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
                            .atZone(java.time.ZoneId.systemDefault()).toInstant().toString())
                    }
                } else {
                    payload.put("inboundSeal", inboundSeal?.text?.toString()?.trim().orEmpty())
                }
                // The endpoint follows the same mode as the title: 'return', 'reload', otherwise
                // inbound.
                val endpoint = when (mode) { "return" -> "complete-return-unload"; "reload" -> "convert-to-reload"; else -> "convert-to-inbound" }
                lifecycleScope.launch { sendConversion(mv, endpoint, payload, dialog, error) }
            }
        }
        dialog.show()
    }

    private fun tdrFields(direction: String): List<JSONObject> {
        // Keeps fields that are global (blank companyId) or belong to the user's company, whose
        // group is BOTH or the target direction, and that are active. A missing active flag counts
        // as active.
        val companyId = repo.user()?.optString("companyId").orEmpty()
        return repo.data?.objects("tdrFields").orEmpty()
            .filter { it.optString("companyId").isBlank() || it.optString("companyId") == companyId }
            .filter { it.optString("group") == "BOTH" || it.optString("group") == direction }
            .filter { it.optBoolean("active", true) }
    }

    fun openRedTag(mv: JSONObject) {
        // The spinner position indexes this list directly, so the shown label and the sent
        // category are identical.
        val categories = listOf("Flat Tire", "Structural/Floor Damage", "Roof Leak",
            "Door/Hinge Broken", "Landing Gear Fault", "Brake/Light Issue", "Contamination/Odor")
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        }
        val category = ui.labeledSpinner(box, "Defect category", categories)
        val notes = ui.labeledField(box, "Defect notes", "What is wrong with the trailer?")
        // Shared by the photo callback and the submit handler. A later capture replaces it, and a
        // failed one resets it to null.
        var photo: JSONObject? = null
        val photoLabel = ui.label("No photo attached", 11f, ui.muted)
        box.addView(photoLabel)
        box.addView(ui.button("Add camera photo", primary = false, height = 44).apply {
            setOnClickListener { capturePhoto { p -> photo = p; photoLabel.text = if (p != null) "Photo attached" else "No photo attached" } }
        })
        val dialog = AlertDialog.Builder(this)
            .setTitle("Open red tag hold")
            .setView(ScrollView(this).apply { addView(box) })
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Open hold", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Notes are required. The photo is optional, and at most one is sent.
                if (notes.text.isBlank()) { ack("Defect notes are required."); return@setOnClickListener }
                val payload = JSONObject()
                    .put("defectCategory", categories[category.selectedItemPosition])
                    .put("notes", notes.text.toString().trim())
                if (photo != null) payload.put("photos", JSONArray().put(photo))
                lifecycleScope.launch { sendRedTag(mv, payload, dialog) }
            }
        }
        dialog.show()
    }

    fun releaseRedTag(mv: JSONObject) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        }
        val resolution = ui.labeledField(box, "Corrective action / resolution", "Tire replaced, seal re-verified…")
        val dialog = AlertDialog.Builder(this)
            .setTitle("Release red tag")
            .setView(ScrollView(this).apply { addView(box) })
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Release", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (resolution.text.isBlank()) { ack("Resolution notes are required."); return@setOnClickListener }
                // The resolution field view itself, not its text, is handed to ReleaseRedTagTask.
                lifecycleScope.launch { ReleaseRedTagTask(this@MainActivity, mv, resolution, dialog).execute() }
            }
        }
        dialog.show()
    }

    fun toggleMaintenance(dock: JSONObject, active: Boolean) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        }
        // active = true takes the dock out of service; false restores it.
        val reason = ui.labeledField(box, "Maintenance reason", "Door, leveler or restraint fault")
        val technician = ui.labeledField(box, "Technician", "Name")
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (active) "Take ${dock.optString("number")} out of service" else "Restore ${dock.optString("number")}")
            .setView(ScrollView(this).apply { addView(box) })
            .setNegativeButton("Cancel", null)
            .setPositiveButton(if (active) "Lock out" else "Restore", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A reason is required only when locking out. When restoring, reason and
                // technician may both be blank.
                if (active && reason.text.isBlank()) { ack("Enter the maintenance reason."); return@setOnClickListener }
                lifecycleScope.launch { ToggleMaintenanceTask(this@MainActivity, dock, reason, technician, active, dialog).execute() }
            }
        }
        dialog.show()
    }

    /** Photo evidence gallery; tapping a photo opens it full screen. */
    fun showPhotos(mv: JSONObject) {
        // Inbound photos come first, then outbound; a missing list reads as empty.
        val photos = mv.objects("photosInbound") + mv.objects("photosOutbound")
        if (photos.isEmpty()) { ack("No photos on this trailer."); return }
        val sheet = BottomSheetDialog(this)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ui.panel)
            setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(24))
        }
        box.addView(ui.title("Photo evidence", 18f))
        val strip = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        photos.forEach { photo ->
            val view = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(ui.dp(150), ui.dp(110)).apply { marginEnd = ui.dp(8) }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(ui.panel2)
                // Each thumbnail opens its own photo full screen.
                setOnClickListener { fullPhoto(photo) }
            }
            PhotoUtils.load(photo, view)
            strip.addView(view)
        }
        // The horizontal strip lets many photos scroll sideways inside the vertically scrolling
        // sheet.
        box.addView(HorizontalScrollView(this).apply { addView(strip) })
        sheet.setContentView(ScrollView(this).apply { addView(box) })
        sheet.show()
    }

    private fun fullPhoto(photo: JSONObject) {
        // Full-screen themed dialog; tapping the image closes it.
        val dialog = android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val view = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener { dialog.dismiss() }
        }
        PhotoUtils.load(photo, view)
        dialog.setContentView(view)
        dialog.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, matching the single permission requested with code 41.
        // A grant shows nothing.
        if (requestCode == 41 && grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) {
            ack("Notifications are off. Move alerts will not show on the lock screen.")
        }
    }

    private fun updateChromeAndBanner() {
        updateChrome()
        updateBanner()
    }

    override fun onResume() {
        super.onResume()
        // Rereads title and banner each time the activity returns to the foreground.
        updateChromeAndBanner()
    }

    /**
     * NAV_ values serve both as bottom-nav item ids and as the selections openScreen sets. MENU_
     * values are toolbar item ids. The two ranges do not overlap.
     */
    companion object {
        private const val NAV_HOME = 101
        private const val NAV_GATE = 102
        private const val NAV_MOVES = 103
        private const val NAV_DOCKS = 104
        private const val NAV_SAFETY = 105
        private const val MENU_SCAN = 201
        private const val MENU_REFRESH = 202
        private const val MENU_SUN = 203
        private const val MENU_LOGOUT = 204
    }
}

/*
 * Finds a building's name by id in repo data, else empty.
 */
fun Repo.buildingName(id: String): String = data?.objects("buildings")?.firstOrNull { it.optString("id") == id }?.optString("name").orEmpty()
