package com.pelmerel.yardflow360

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var ui: Ui
    private lateinit var serverField: TextView
    private lateinit var userField: TextView
    private lateinit var passField: TextView
    private lateinit var signIn: MaterialButton
    private lateinit var status: TextView
    private lateinit var connectButton: MaterialButton
    private lateinit var setupButton: MaterialButton
    /**
     * Scanner launcher; its result goes to applySetupPayload only when the scanned text is
     * non-blank after trimming.
     */
    private lateinit var setupScan: ActivityResultLauncher<ScanOptions>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        // Registered before the logged-in check, because an activity-result launcher has to be
        // registered before the activity reaches STARTED.
        setupScan = registerForActivityResult(ScanContract()) { result ->
            result.contents?.trim()?.takeIf { it.isNotBlank() }?.let(::applySetupPayload)
        }

        // Already signed in — skip the form entirely.
        if ((application as App).session.isLoggedIn) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        build()
        handleSetupIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this link rather than the one that first
        // started the activity.
        setIntent(intent)
        handleSetupIntent(intent)
    }

    private fun build() {
        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(ui.bg)
            setPadding(ui.dp(22), ui.dp(36), ui.dp(22), ui.dp(28))
        }

        // Lets the content scroll when it is taller than the screen.
        val scroll = android.widget.ScrollView(this).apply {
            // Stretches root to the screen height when the content is shorter, and lets it scroll
            // when it is taller.
            isFillViewport = true
            addView(root)
        }

        // Brand
        val logo = android.widget.ImageView(this).apply {
            setImageResource(R.drawable.ic_launcher)
            layoutParams = android.widget.LinearLayout.LayoutParams(ui.dp(76), ui.dp(76))
                .also { it.bottomMargin = ui.dp(18) }
        }
        root.addView(logo)
        root.addView(ui.label("YARDFLOW360", 12f, ui.accent, bold = true).also { it.letterSpacing = 0.16f })
        root.addView(ui.label("Mobile Yard Control", 30f, ui.text, bold = true)
            .also { it.setPadding(0, ui.dp(4), 0, ui.dp(4)) })
        root.addView(ui.label("Dock, trailer and yard operations in your hand.", 13f, ui.muted))

        // Spacer of fixed 26dp height that sets the gap between the brand block and the card.
        root.addView(android.view.View(this).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(1, ui.dp(26))
        })

        // Server and sign-in card
        val card = ui.card(18)
        card.addView(ui.label("SERVER", 10f, ui.muted, bold = true)
            .also { it.letterSpacing = 0.12f })
        // The field starts with the stored session base URL, so a later visit shows the last
        // server used.
        serverField = ui.field("https://portal.example", value = session().baseUrl)
        card.addView(serverField)
        card.addView(ui.label("Use the YardFlow360 address for your site. The default portal address is detected automatically.", 10.5f, ui.muted)
            .also { it.setPadding(0, 0, 0, ui.dp(12)) })
        connectButton = ui.wideButton("Test connection", primary = false, height = 44)
        card.addView(connectButton)
        setupButton = ui.wideButton("Scan setup QR", primary = false, height = 44)
        card.addView(setupButton)
        card.addView(ui.divider())

        card.addView(ui.label("SIGN IN", 10f, ui.muted, bold = true)
            .also { it.letterSpacing = 0.12f })
        userField = ui.field("Username or email")
        passField = ui.field("Password", password = true)
        card.addView(userField)
        card.addView(passField)
        signIn = ui.wideButton("Sign in", primary = true)
        card.addView(signIn)
        root.addView(card)

        // Status line
        status = ui.label("", 12f, ui.muted).also {
            it.setPadding(ui.dp(2), ui.dp(12), ui.dp(2), ui.dp(8))
            it.gravity = Gravity.CENTER_HORIZONTAL
        }
        root.addView(status)

        // Footer status card
        val foot = ui.card(14)
        foot.addView(ui.label("FIELD READY", 10f, ui.accent, bold = true))
        foot.addView(ui.label("Works on phones and rugged tablets. Changes made in a dead zone are queued and sent when the network returns.", 11.5f, ui.muted)
            .also { it.setPadding(0, ui.dp(4), 0, 0) })
        root.addView(foot)

        root.addView(ui.label("YardFlow360 Mobile · English · v1.0", 10f, ui.muted).also {
            it.gravity = Gravity.CENTER_HORIZONTAL
            it.setPadding(0, ui.dp(22), 0, 0)
        })

        connectButton.setOnClickListener { testConnection() }
        setupButton.setOnClickListener {
            val options = ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Scan the YardFlow360 setup QR")
                .setBeepEnabled(true)
                .setOrientationLocked(false)
            setupScan.launch(options)
        }
        signIn.setOnClickListener { signIn() }
        // Any keyboard action from the password field starts sign-in, and returning true consumes
        // the event.
        passField.setOnEditorActionListener { _, _, _ -> signIn(); true }

        setContentView(scroll)
    }

    private fun session() = (application as App).session

    /**
     * Locks sign-in and connection testing while busy. Any message beginning with "Error" is drawn
     * in a fixed error color and all others are muted, so "Error · …" shows as an error and
     * "Connected to x" does not.
     */
    private fun setBusy(busy: Boolean, message: String = "") {
        signIn.isEnabled = !busy
        connectButton.isEnabled = !busy
        signIn.text = if (busy) "Connecting…" else "Sign in"
        status.text = message
        status.setTextColor(if (message.startsWith("Error")) 0xFFF87171.toInt() else ui.muted)
    }

    private fun testConnection() {
        // The raw field text goes to resolveServer untrimmed. A null result means no server
        // answered, while a non-null one is written to both the field and the session.
        val server = serverField.text.toString()
        setBusy(true, "Checking server…")
        lifecycleScope.launch {
            val found = withContext(Dispatchers.IO) { Api.resolveServer(server) }
            if (found == null) {
                setBusy(false, "Error · No YardFlow360 server answered. Check the URL and network.")
            } else {
                serverField.text = found
                session().baseUrl = found
                setBusy(false, "Connected to $found")
            }
        }
    }

    private fun signIn() {
        val server = serverField.text.toString().trim()
        val username = userField.text.toString().trim()
        val password = passField.text.toString()

        // Server and username are trimmed but the password is kept exactly as typed. A blank in
        // any of the three stops before any network work.
        if (server.isBlank() || username.isBlank() || password.isBlank()) {
            setBusy(false, "Error · Enter the server, username and password.")
            return
        }

        setBusy(true, "Signing in…")
        lifecycleScope.launch {
            val base = withContext(Dispatchers.IO) { Api.resolveServer(server) }
            if (base == null) {
                setBusy(false, "Error · No YardFlow360 server answered at $server.")
                return@launch
            }
            // The resolved address replaces what was typed even if login fails later. The session
            // itself is only written once a token comes back.
            serverField.text = base
            try {
                val result = Api.login(base, username, password)
                val token = result.optString("token")
                // A login reply without a non-blank "token" is treated as failure, and nothing is
                // stored in the session.
                if (token.isBlank()) {
                    setBusy(false, "Error · The server did not return a session.")
                    return@launch
                }
                val s = session()
                // baseUrl, token and userJson are all set before loadCache runs and MainActivity
                // opens. finish removes this screen from the back stack.
                s.baseUrl = base
                s.token = token
                s.userJson = result.optJSONObject("user")?.toString()
                (application as App).repo.loadCache()
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            } catch (e: ApiException) {
                // ApiException messages are shown as they are. Any other exception falls back to
                // "Could not connect." when it has no message.
                setBusy(false, "Error · ${e.message}")
            } catch (e: Exception) {
                setBusy(false, "Error · ${e.message ?: "Could not connect."}")
            }
        }
    }

    private fun handleSetupIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "yardflow360" && data.host == "setup") {
            data.getQueryParameter("server")?.let(::confirmSetupPayload)
        }
    }

    private fun confirmSetupPayload(raw: String) {
        // A payload that setupServerFrom cannot read skips the dialog, and applySetupPayload then
        // reports it as not a setup QR. A readable one must be confirmed by the user first,
        // showing the normalized address.
        val server = setupServerFrom(raw)
        if (server == null) {
            applySetupPayload(raw)
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Use this server?")
            .setMessage("A setup link wants to set the YardFlow360 server to:\n\n${Api.normalizeBase(server)}\n\nOnly continue if your site gave you this link.")
            .setPositiveButton("Use server") { _, _ -> applySetupPayload(raw) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun applySetupPayload(raw: String) {
        // The normalized server is written to the field and session at once, then testConnection
        // checks it and may replace both with the address resolveServer returns.
        val server = setupServerFrom(raw)
        if (server == null) {
            setBusy(false, "Error · This is not a YardFlow360 setup QR.")
            return
        }
        serverField.text = Api.normalizeBase(server)
        session().baseUrl = Api.normalizeBase(server)
        testConnection()
    }

    private fun setupServerFrom(raw: String): String? {
        val value = raw.trim()
        return when {
            value.startsWith("yardflow360://setup", ignoreCase = true) ->
                Uri.parse(value).getQueryParameter("server")?.trim()?.takeIf { it.isNotBlank() }
            value.startsWith("YF360|SETUP|", ignoreCase = true) ->
                value.substringAfterLast('|').trim().takeIf { it.isNotBlank() }
            value.startsWith("YARDFLOW360|SERVER|", ignoreCase = true) ->
                value.substringAfterLast('|').trim().takeIf { it.isNotBlank() }
            value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true) ->
                value
            else -> null
        }
    }
}
