/*
 * Runs a setup wizard that moves through permission, battery, app-lock and pairing steps and then
 * opens the main screen. The current step lives in `step`. `show` redraws the shared header,
 * progress bars, feature rows and two buttons for that step, and `onPrimary`/`onSecondary`
 * dispatch taps on the same value. `firstStep` and `nextAfter` choose where to go by skipping
 * steps whose condition already holds. `onResume` and `onRequestPermissionsResult` redraw after
 * the user returns from system screens. A payload from a deep link, QR scan or the manual fields
 * ends in `connect`, which pairs on a worker thread, posts the result back to the UI thread, and
 * sets `busy` to block other input meanwhile.
 */
package com.mivovio.sms

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.integration.android.IntentIntegrator
import kotlin.concurrent.thread

/**
 * Guided setup screen.
 *
 * Walks the owner through the steps and explains why each is needed:
 *   1. SMS permissions   — without them the phone cannot read or forward a payment SMS.
 *   2. Battery / OEM     — battery optimisation exemption and an auto-start hint.
 *   3. App lock          — protect the app with the device lock or a PIN.
 *   4. Link shop         — pairs this phone with the merchant server.
 *
 * The pairing code can come from a scanned QR or deep link, or be typed
 * manually after switching to the manual section.
 */
class SetupActivity : Activity() {

    /**
     * Assigned at the start of `onCreate` before any other use; every step decision reads
     * persisted flags from it.
     */
    private lateinit var prefs: Prefs

    /** Deep-link payload from the launching intent (or [onNewIntent]), paired once the connect step shows. */
    private var pendingLink: Pair<String, String>? = null

    // ---- flow state --------------------------------------------------------

    private enum class Step { PERMISSIONS, BATTERY, SECURITY, CONNECT, DONE }

    /**
     * The step currently on screen. Only `show` assigns it, and `goBack`, `onBackPressed`,
     * `onResume` and both button handlers branch on it.
     */
    private var step = Step.PERMISSIONS
    /**
     * When true, CONNECT shows the typed server/code section instead of the QR instructions.
     * `show` never resets it, so it survives redraws. Short codes, failed pairing and deep links
     * all force it on.
     */
    private var manualEntry = false
    /**
     * True while a pairing request runs. `goBack`, `onPrimary` and `onSecondary` return early, and
     * `buttons` renders the primary button disabled.
     */
    private var busy = false

    // ---- brand colours -----------------------------------------------------

    private val brand = Color.parseColor("#059669")
    /**
     * `ok` and `warn` colour the done and needed chips in `row` as well as some step headers;
     * `info` colours the permission header.
     */
    private val ok = Color.parseColor("#10B981")
    private val warn = Color.parseColor("#D97706")
    private val info = Color.parseColor("#0284C7")

    /** Soft (~12% alpha) tint of a colour. */
    private fun soft(color: Int) =
        Color.argb(30, Color.red(color), Color.green(color), Color.blue(color))

    // ---- lifecycle ---------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        prefs = Prefs(this)
        // A non-null result marks that a pairing payload arrived, which later steers `firstStep`
        // and `nextAfter` to CONNECT even when the phone is already paired.
        pendingLink = Pairing.parse(intent?.dataString)

        // The intro and disclosure count as accepted once this screen runs.
        if (!prefs.introSeen) {
            prefs.introSeen = true
            prefs.disclosureAccepted = true
        }

        // Already fully set up and opened by hand (no new pairing payload) - go
        // straight to the dashboard instead of re-running setup.
        if (prefs.isPaired && (prefs.lockEnabled || prefs.lockSkipped) && pendingLink == null) {
            // `openMain` finishes this activity, and the return keeps the rest of `onCreate` from
            // wiring views that will never show.
            openMain()
            return
        }

        // Starts from the saved server, or from the `default_server` string when nothing is saved
        // yet.
        findViewById<EditText>(R.id.server_url).setText(
            prefs.serverUrl.ifEmpty { getString(R.string.default_server) }
        )

        // Pre-fill from the deep-link payload.
        pendingLink?.let { (server, code) ->
            findViewById<EditText>(R.id.server_url).setText(server)
            // Normalised here only for display; `connect` normalises again before its length
            // check.
            findViewById<EditText>(R.id.pair_code).setText(Pairing.normaliseCode(code))
        }

        // Expands or collapses the server section, then relabels the toggle for its new state.
        findViewById<TextView>(R.id.server_toggle).setOnClickListener {
            val section = findViewById<View>(R.id.server_section)
            section.visibility =
                if (section.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            renderServerToggle()
        }

        findViewById<View>(R.id.setup_back).setOnClickListener { goBack() }

        // Gives the collapsed toggle its first label, built from the host in the server field.
        renderServerToggle()

        // Build the progress indicator dots once.
        val bars = findViewById<LinearLayout>(R.id.step_bars)
        // Four bars, one per numbered step from PERMISSIONS to CONNECT. DONE has no bar of its
        // own, so `show` lights all four for it.
        repeat(4) {
            val bar = View(this)
            bar.setBackgroundResource(R.drawable.bg_step)
            val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            lp.marginStart = 3.dp; lp.marginEnd = 3.dp
            bar.layoutParams = lp
            bars.addView(bar)
        }

        // Called only after the bars exist, because `show` tints them.
        show(firstStep())
    }

    /**
     * A new deep link while the activity is alive refills both fields and reruns step selection.
     * Setting `pendingLink` makes `firstStep` end at CONNECT rather than DONE. A payload that
     * fails to parse is ignored and the screen stays as it was.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Pairing.parse(intent?.dataString)?.let { link ->
            val (server, code) = link
            pendingLink = link
            findViewById<EditText>(R.id.server_url).setText(server)
            findViewById<EditText>(R.id.pair_code).setText(Pairing.normaliseCode(code))
            show(firstStep())
        }
    }

    /**
     * Runs after returning from settings or the permission dialog, and also right after
     * `onCreate`. On PERMISSIONS with everything granted it advances. The other status steps are
     * redrawn so their chips match the current system state. CONNECT and DONE are left alone, so
     * typed fields and manual mode survive.
     */
    override fun onResume() {
        super.onResume()
        if (step == Step.PERMISSIONS && allPermissionsGranted()) {
            show(nextAfter(Step.PERMISSIONS))
        } else if (step == Step.PERMISSIONS || step == Step.BATTERY || step == Step.SECURITY) {
            show(step)
        }
    }

    @Deprecated("Back handling for the framework Activity")
    override fun onBackPressed() {
        // The first and last steps let the default back behaviour finish the activity; the other
        // steps move back one step through `goBack`.
        if (step == Step.PERMISSIONS || step == Step.DONE) {
            super.onBackPressed()
        } else {
            goBack()
        }
    }

    /** First step that still needs attention — skips ones already satisfied. */
    private fun firstStep() = when {
        // Conditions are checked in order and the first unmet one wins. Example: permissions
        // granted, no battery exemption and `batterySkipped` false gives BATTERY, even if lock and
        // pairing are also pending.
        !allPermissionsGranted() -> Step.PERMISSIONS
        !isIgnoringBatteryOptimizations() && !prefs.batterySkipped -> Step.BATTERY
        // Security counts as satisfied when it was skipped, or when the lock is enabled and
        // `AppLock.isReady` reports true.
        !prefs.lockSkipped && (!prefs.lockEnabled || !AppLock.isReady(this)) -> Step.SECURITY
        // A fresh payload always leads to CONNECT, so it re-pairs even on a phone that is already
        // paired.
        prefs.isPaired && pendingLink == null -> Step.DONE
        else -> Step.CONNECT
    }

    /** The step that follows [current], again skipping anything already satisfied. */
    private fun nextAfter(current: Step): Step = when (current) {
        // The recursion walks past every satisfied step. Example: battery exempt, `lockSkipped`
        // true and not paired gives PERMISSIONS, then BATTERY (recurse), then SECURITY (recurse),
        // ending at CONNECT.
        Step.PERMISSIONS ->
            if (isIgnoringBatteryOptimizations() || prefs.batterySkipped) nextAfter(Step.BATTERY)
            else Step.BATTERY
        Step.BATTERY ->
            if (prefs.lockSkipped || (prefs.lockEnabled && AppLock.isReady(this))) {
                nextAfter(Step.SECURITY)
            } else Step.SECURITY
        // Same rule as `firstStep`'s last two branches. CONNECT and DONE fall to the `else` branch
        // and both lead to DONE.
        Step.SECURITY ->
            if (prefs.isPaired && pendingLink == null) Step.DONE else Step.CONNECT
        else -> Step.DONE
    }

    /** Navigate to the previous step; the first and final steps have none. */
    private fun goBack() {
        // Keeps the back arrow and back key from leaving CONNECT while a pairing request is in
        // flight.
        if (busy) return
        // Unlike `nextAfter`, this goes to the immediately previous step without skipping, so
        // going back can land on a step whose chips all read done.
        when (step) {
            Step.BATTERY -> show(Step.PERMISSIONS)
            Step.SECURITY -> show(Step.BATTERY)
            Step.CONNECT -> show(Step.SECURITY)
            else -> Unit
        }
    }

    // ---- rendering ---------------------------------------------------------

    private fun show(next: Step) {
        // Each call rebuilds the screen from scratch: rows are cleared and the error and manual
        // section are hidden. Callers that want an error visible must call `showError` after
        // `show`, as `connect` does.
        step = next
        hideError()

        val rows = findViewById<LinearLayout>(R.id.step_rows)
        rows.removeAllViews()

        findViewById<View>(R.id.manual_section).visibility = View.GONE
        findViewById<View>(R.id.setup_back).visibility =
            if (next == Step.PERMISSIONS || next == Step.DONE) View.GONE else View.VISIBLE

        // Progress dots + step label.
        val active = next.ordinal.coerceAtMost(Step.CONNECT.ordinal)
        // DONE is clamped to CONNECT's ordinal 3, so `active` stays in 0..3. The label reads
        // `active + 1` of 4; for example SECURITY (ordinal 2) reads step 3 of 4.
        findViewById<TextView>(R.id.step_label).text = if (next == Step.DONE) {
            getString(R.string.setup_complete)
        } else {
            getString(R.string.setup_step, active + 1, 4)
        }
        val bars = findViewById<LinearLayout>(R.id.step_bars)
        for (i in 0 until bars.childCount) {
            // Every bar up to and including the active one is lit. Example: BATTERY (active 1)
            // lights bars 0 and 1; DONE lights all four.
            val on = i <= active || next == Step.DONE
            bars.getChildAt(i).backgroundTintList =
                ColorStateList.valueOf(Color.parseColor(if (on) "#34D399" else "#33FFFFFF"))
        }

        // Reset the primary button's icon; some steps set their own below.
        findViewById<Button>(R.id.setup_primary)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)

        when (next) {
            Step.PERMISSIONS -> {
                val smsGranted = hasSmsPermission()
                header(R.drawable.ic_sms, info, R.string.setup_perm_title, getString(R.string.setup_perm_sub))
                rows.addView(row(R.drawable.ic_sms, brand, getString(R.string.setup_perm_sms),
                    getString(R.string.setup_perm_sms_text), smsGranted))
                // The notification row appears only on API 33 and above, where posting
                // notifications is a runtime permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    rows.addView(row(R.drawable.ic_bell, brand,
                        getString(R.string.setup_perm_notify),
                        getString(R.string.setup_perm_notify_text),
                        hasPermission(Manifest.permission.POST_NOTIFICATIONS)))
                }
                // SMS counts as blocked once a request was already made in this activity instance,
                // or at any time on API 33+. Only then does the four-line guide and the app-info
                // secondary button appear.
                val blocked = !smsGranted && (permissionsAsked || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                if (blocked) addRestrictedGuide(rows)
                buttons(
                    if (allPermissionsGranted()) R.string.setup_continue else R.string.grant_permissions,
                    if (blocked) R.string.open_app_info else null
                )
            }
            Step.BATTERY -> {
                // The exemption state drives both the chip and the buttons. Without it, the
                // primary button asks for the exemption and the secondary skips; with it, only a
                // continue button shows.
                val exempt = isIgnoringBatteryOptimizations()
                header(R.drawable.ic_battery, warn, R.string.setup_battery_title,
                    getString(R.string.setup_battery_sub))
                rows.addView(row(R.drawable.ic_battery, brand, getString(R.string.setup_battery_row),
                    getString(R.string.setup_battery_row_text), exempt))
                // Auto-start hint without a status chip; tapping it opens the app's settings.
                val autostart = row(R.drawable.ic_settings, Color.parseColor("#64748B"),
                    getString(R.string.setup_autostart), getString(R.string.setup_autostart_text))
                // `row` returns a plain inflated view, so clickability is added here; `done` is
                // omitted, so the row has no chip.
                autostart.isClickable = true
                autostart.setOnClickListener { openAppSettings() }
                rows.addView(autostart)
                buttons(
                    if (exempt) R.string.setup_continue else R.string.disable_battery_optimization,
                    if (exempt) null else R.string.setup_skip
                )
            }
            Step.SECURITY -> {
                // Without a device screen lock, the primary button opens system security settings
                // and the secondary creates an in-app PIN. With a lock, the primary enables app
                // lock after authentication and the secondary skips.
                val noScreenLock = !AppLock.isDeviceSecure(this)
                header(R.drawable.ic_fingerprint, brand, R.string.setup_lock_title,
                    getString(R.string.setup_lock_sub))
                rows.addView(row(R.drawable.ic_fingerprint, brand,
                    getString(R.string.setup_lock_row),
                    getString(if (AppLock.hasBiometrics(this)) R.string.setup_lock_row_bio else R.string.setup_lock_row_pin),
                    prefs.lockEnabled && AppLock.isReady(this)))
                rows.addView(row(R.drawable.ic_shield, brand,
                    getString(R.string.setup_lock_why), getString(R.string.setup_lock_why_text)))
                if (noScreenLock) {
                    rows.addView(row(R.drawable.ic_alert, warn,
                        getString(R.string.setup_lock_none), getString(R.string.setup_lock_none_text)))
                }
                buttons(
                    if (noScreenLock) R.string.setup_lock_set_screen else R.string.setup_lock_enable,
                    if (noScreenLock) R.string.setup_lock_use_pin else R.string.setup_lock_skip
                )
                // The icon is set after the reset near the top of `show`, which cleared any icon
                // from the previous step.
                with(findViewById<Button>(R.id.setup_primary)) {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_fingerprint, 0, 0, 0)
                }
            }
            Step.CONNECT -> {
                // Arriving from a deep link: show the prefilled server and code so the
                // owner can review them and confirm with the pair button.
                if (pendingLink != null) {
                    // The payload is consumed here, so later `firstStep` and `nextAfter` calls can
                    // reach DONE. Manual mode is forced so the prefilled values are shown for
                    // review, and the toggle is relabelled with the new host.
                    pendingLink = null
                    manualEntry = true
                    renderServerToggle()
                }
                header(R.drawable.ic_qr, brand, R.string.setup_connect_title,
                    getString(R.string.setup_connect_sub))
                // The two instruction rows appear only in QR mode; manual mode shows the input
                // section instead.
                if (!manualEntry) {
                    rows.addView(row(R.drawable.ic_phone, brand, getString(R.string.setup_connect_1),
                        getString(R.string.setup_connect_1_text)))
                    rows.addView(row(R.drawable.ic_qr, brand, getString(R.string.setup_connect_2),
                        getString(R.string.setup_connect_2_text)))
                }
                findViewById<View>(R.id.manual_section).visibility =
                    if (manualEntry) View.VISIBLE else View.GONE
                // In manual mode the primary button pairs and the secondary switches to QR; in QR
                // mode the primary scans and the secondary switches to typing.
                buttons(
                    if (manualEntry) R.string.pair else R.string.scan_qr,
                    if (manualEntry) R.string.setup_use_qr else R.string.setup_use_code
                )
                if (!manualEntry) {
                    with(findViewById<Button>(R.id.setup_primary)) {
                        setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_qr, 0, 0, 0)
                    }
                }
            }
            Step.DONE -> {
                // The subtitle names the merchant, falling back to the app name when the merchant
                // name is empty.
                header(R.drawable.ic_check, ok, R.string.setup_done_title,
                    getString(R.string.setup_done_sub,
                        prefs.merchantName.ifEmpty { getString(R.string.app_name) }))
                rows.addView(row(R.drawable.ic_bolt, brand, getString(R.string.setup_done_tip),
                    getString(R.string.setup_done_tip_text)))
                rows.addView(row(R.drawable.ic_wifi, brand, getString(R.string.setup_done_tip2),
                    getString(R.string.setup_done_tip2_text)))
                buttons(R.string.setup_open_app, null)
            }
        }
        // Each step replaces the content, so the view returns to the top.
        findViewById<ScrollView>(R.id.setup_scroll).smoothScrollTo(0, 0)
    }

    /** Adds a numbered guide for allowing restricted settings so SMS access can be granted. */
    private fun addRestrictedGuide(rows: LinearLayout) {
        // Inflated against `rows` for its layout parameters but not attached until its numbered
        // lines are filled in.
        val guide = layoutInflater.inflate(R.layout.item_guide, rows, false)
        val stepsHost = guide.findViewById<LinearLayout>(R.id.guide_steps)
        listOf(R.string.restricted_1, R.string.restricted_2, R.string.restricted_3, R.string.restricted_4)
            .forEachIndexed { i, res ->
                val line = layoutInflater.inflate(R.layout.item_guide_step, stepsHost, false)
                // Lines are numbered 1 to 4 from the list index.
                line.findViewById<TextView>(R.id.guide_number).text = (i + 1).toString()
                line.findViewById<TextView>(R.id.guide_text).setText(res)
                stepsHost.addView(line)
            }
        rows.addView(guide)
    }

    /**
     * The badge background gets the soft tint and the icon the full colour. On every step change
     * the icon grows from 60% to full scale over 300 ms.
     */
    private fun header(icon: Int, color: Int, title: Int, subtitle: String) {
        findViewById<View>(R.id.step_icon_wrap).backgroundTintList =
            ColorStateList.valueOf(soft(color))
        val iv = findViewById<ImageView>(R.id.step_icon)
        iv.setImageResource(icon)
        iv.imageTintList = ColorStateList.valueOf(color)
        iv.scaleX = 0.6f; iv.scaleY = 0.6f
        iv.animate().scaleX(1f).scaleY(1f).setDuration(300).start()
        findViewById<TextView>(R.id.step_title).setText(title)
        findViewById<TextView>(R.id.step_subtitle).text = subtitle
    }

    /**
     * Listeners are reattached on each render and dispatch through `onPrimary`/`onSecondary` by
     * the current step, so labels and actions stay in step. A null `secondary` hides that button.
     */
    private fun buttons(primary: Int, secondary: Int?) {
        findViewById<Button>(R.id.setup_primary).apply {
            setText(primary)
            isEnabled = !busy
            setOnClickListener { onPrimary() }
        }
        findViewById<Button>(R.id.setup_secondary).apply {
            if (secondary != null) {
                visibility = View.VISIBLE
                setText(secondary)
                setOnClickListener { onSecondary() }
            } else {
                visibility = View.GONE
            }
        }
    }

    /** Inflate one bordered feature row with a tinted icon badge. */
    private fun row(icon: Int, color: Int, title: String, text: String,
                    done: Boolean? = null): View {
        // Inflated with `step_rows` as the layout parent but not attached; the caller decides
        // where to add it. A null `done` leaves the chip hidden; true shows the done chip in `ok`
        // colours, false the needed chip in `warn` colours.
        val v = layoutInflater.inflate(R.layout.item_feature_row,
            findViewById(R.id.step_rows), false)
        v.findViewById<View>(R.id.row_icon_wrap).backgroundTintList =
            ColorStateList.valueOf(soft(color))
        v.findViewById<ImageView>(R.id.row_icon).apply {
            setImageResource(icon); imageTintList = ColorStateList.valueOf(color)
        }
        v.findViewById<TextView>(R.id.row_title).text = title
        v.findViewById<TextView>(R.id.row_text).text = text
        done?.let {
            v.findViewById<TextView>(R.id.row_chip).apply {
                visibility = View.VISIBLE
                setText(if (it) R.string.chip_done else R.string.chip_needed)
                setTextColor(if (it) ok else warn)
                backgroundTintList = ColorStateList.valueOf(soft(if (it) ok else warn))
            }
        }
        return v
    }

    /**
     * Must run whenever the server field or section visibility changes in code, because the
     * collapsed label embeds the host. When the URL has no host, the host is empty.
     */
    private fun renderServerToggle() {
        val expanded = findViewById<View>(R.id.server_section).visibility == View.VISIBLE
        val url = Pairing.normaliseServer(findViewById<EditText>(R.id.server_url).text.toString())
        val host = Uri.parse(url).host ?: ""
        findViewById<TextView>(R.id.server_toggle).text = if (expanded)
            getString(R.string.server_hide)
        else
            getString(R.string.server_change, host)
    }

    // ---- actions -----------------------------------------------------------

    private fun onPrimary() {
        // Mirrors the disabled button, so a queued tap during pairing is dropped.
        if (busy) return
        when (step) {
            Step.PERMISSIONS -> {
                // Rechecks the grant state at tap time rather than trusting the label drawn
                // earlier.
                if (allPermissionsGranted()) show(nextAfter(Step.PERMISSIONS))
                else requestMissingPermissions()
            }
            Step.BATTERY -> {
                if (isIgnoringBatteryOptimizations()) show(nextAfter(Step.BATTERY))
                else openBatterySettings()
            }
            Step.SECURITY -> {
                // Same device-lock test as the render. If the user adds a screen lock in settings,
                // `onResume` redraws the step and this branch then enables the lock.
                if (AppLock.isDeviceSecure(this)) enableLock() else openScreenLockSettings()
            }
            Step.CONNECT -> {
                // Passes the raw field text; `connect` does the normalising and validation.
                if (manualEntry) {
                    connect(findViewById<EditText>(R.id.server_url).text.toString(),
                            findViewById<EditText>(R.id.pair_code).text.toString())
                } else startScan()
            }
            Step.DONE -> openMain()
        }
    }

    private fun onSecondary() {
        if (busy) return
        when (step) {
            // This button appears on PERMISSIONS only in the blocked case.
            Step.PERMISSIONS -> openAppSettings()   // the blocked SMS permission lives here
            Step.BATTERY -> {
                // Optional — skip without disabling background protection.
                prefs.batterySkipped = true
                // The persisted flag keeps `firstStep` and `nextAfter` from returning to this step
                // on later launches.
                show(nextAfter(Step.BATTERY))
            }
            Step.SECURITY -> {
                if (AppLock.isDeviceSecure(this)) {
                    // Device already has a PIN/pattern/biometric - optional to lock the app too.
                    prefs.lockSkipped = true
                    // `lockSkipped` also satisfies the shortcut in `onCreate` that jumps straight
                    // to the dashboard.
                    show(nextAfter(Step.SECURITY))
                } else {
                    // No screen lock at all - offer to create one right here.
                    AppLock.createPin(this) { created ->
                        if (created) {
                            // On `false` nothing changes and the user stays on SECURITY.
                            prefs.lockEnabled = true
                            AppLock.markUnlocked()
                            show(nextAfter(Step.SECURITY))
                        }
                    }
                }
            }
            Step.CONNECT -> {
                // Flips the mode and redraws. Focus is requested after `show` so the code field is
                // already visible.
                manualEntry = !manualEntry
                show(Step.CONNECT)
                if (manualEntry) findViewById<EditText>(R.id.pair_code).requestFocus()
            }
            else -> Unit
        }
    }

    /**
     * The lock is turned on only after the owner passes an authentication prompt. A failure shows
     * an error and leaves the step as it is.
     */
    private fun enableLock() {
        AppLock.authenticate(this, getString(R.string.setup_lock_title),
            getString(R.string.setup_lock_confirm)) { ok ->
            if (ok) {
                prefs.lockEnabled = true
                AppLock.markUnlocked()
                show(nextAfter(Step.SECURITY))
            } else {
                showError(getString(R.string.setup_lock_failed))
            }
        }
    }

    // ---- QR scan -----------------------------------------------------------

    private fun startScan() {
        // Launches the ZXing scanner restricted to QR codes, silent and orientation-locked. The
        // result comes back through `onActivityResult`.
        IntentIntegrator(this)
            .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            .setPrompt(getString(R.string.scan_prompt))
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .initiateScan()
    }

    @Deprecated("Activity result API from the framework Activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // ZXing returns null for results that are not the scanner's; those go to the framework
        // handler.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result == null) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        val contents = result.contents ?: return        // scan cancelled

        // A payload that does not parse shows a warning dialog and leaves the screen unchanged.
        val link = Pairing.parse(contents)
        if (link == null) {
            Dialogs.show(this, R.drawable.ic_alert, Dialogs.Tone.WARNING,
                getString(R.string.invalid_qr_title), getString(R.string.invalid_qr))
            return
        }
        // Filling the fields first means a failed pairing leaves the scanned values in manual mode
        // for correction.
        findViewById<EditText>(R.id.server_url).setText(link.first)
        findViewById<EditText>(R.id.pair_code).setText(Pairing.normaliseCode(link.second))
        renderServerToggle()
        connect(link.first, link.second)
    }

    // ---- pairing -----------------------------------------------------------

    private fun connect(server: String, code: String) {
        // A code shorter than 6 characters after normalising never reaches the network. The step
        // is redrawn in manual mode, then the error is shown, in that order, since `show` hides
        // errors.
        val clean = Pairing.normaliseCode(code)
        if (clean.length < 6) {
            manualEntry = true
            show(Step.CONNECT)
            showError(getString(R.string.enter_server_and_code))
            return
        }
        // `busy` is set before the thread starts, so repeated taps during the request are ignored.
        setBusy(true); hideError()

        // Pairing runs off the main thread; the returned value is null on success or an error
        // message.
        thread {
            val error = Pairing.pair(this, server, code)
            // View updates must happen on the UI thread, so the outcome is posted back.
            runOnUiThread {
                setBusy(false)
                if (error == null) {
                    // A successful pairing goes straight to DONE rather than through `nextAfter`.
                    show(Step.DONE)
                } else {
                    manualEntry = true
                    show(Step.CONNECT)
                    showError(error)
                }
            }
        }
    }

    /**
     * The primary button's label switches to the pairing text. It is restored only when `show`
     * runs again, which both outcome paths in `connect` do.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        findViewById<ProgressBar>(R.id.step_progress).visibility =
            if (value) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.setup_primary).apply {
            isEnabled = !value
            if (value) setText(R.string.pairing)
        }
        findViewById<Button>(R.id.setup_secondary).isEnabled = !value
    }

    private fun showError(message: String) {
        findViewById<TextView>(R.id.step_error).apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    private fun hideError() { findViewById<View>(R.id.step_error).visibility = View.GONE }

    // ---- navigation & permissions -----------------------------------------

    private fun openMain() {
        // `CLEAR_TOP` together with `finish` keeps setup from staying under the main screen.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    private fun hasPermission(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** SMS access is judged by RECEIVE_SMS alone. */
    private fun hasSmsPermission() = hasPermission(Manifest.permission.RECEIVE_SMS)

    /**
     * Notification permission counts as granted below API 33.
     */
    private fun allPermissionsGranted(): Boolean {
        val core = hasSmsPermission()
        val notify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || hasPermission(Manifest.permission.POST_NOTIFICATIONS)
        return core && notify
    }

    /**
     * Lives only in memory, so it resets whenever the activity is recreated.
     */
    private var permissionsAsked = false

    private fun requestMissingPermissions() {
        // READ_SMS is requested alongside RECEIVE_SMS, but its grant state does not affect
        // `allPermissionsGranted` or the SMS chip.
        val missing = buildList {
            if (!hasSmsPermission()) add(Manifest.permission.RECEIVE_SMS)
            if (!hasPermission(Manifest.permission.READ_SMS)) add(Manifest.permission.READ_SMS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // After a previous request, no rationale for any missing permission means
        // the dialog would not appear again - point to the app settings instead.
        if (permissionsAsked && missing.none { shouldShowRequestPermissionRationale(it) }) {
            // Here the system dialog would not appear, so this dialog sends the user to app info
            // instead.
            Dialogs.show(this, R.drawable.ic_settings, Dialogs.Tone.WARNING,
                getString(R.string.perm_blocked_title), getString(R.string.perm_blocked_text),
                getString(R.string.open_app_info), { openAppSettings() },
                getString(R.string.cancel))
            return
        }
        permissionsAsked = true
        // The request code is not checked in `onRequestPermissionsResult`.
        requestPermissions(missing.toTypedArray(), 10)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Advances when everything is granted. Otherwise it redraws the current step, which now
        // shows the blocked guide because `permissionsAsked` is true.
        show(if (step == Step.PERMISSIONS && allPermissionsGranted())
            nextAfter(Step.PERMISSIONS) else step)
    }

    private fun isIgnoringBatteryOptimizations() =
        (getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(packageName)

    /**
     * If the exemption request screen cannot be started, the app details screen is opened instead.
     */
    private fun openBatterySettings() {
        try {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        } catch (_: Exception) {
            openAppSettings()
        }
    }

    /**
     * Falls back to the top-level settings screen when the security screen cannot be opened.
     */
    private fun openScreenLockSettings() {
        try {
            startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        } catch (_: Exception) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /**
     * Serves the blocked-permission button, the autostart row and the battery fallback.
     */
    private fun openAppSettings() {
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")))
        } catch (_: Exception) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /**
     * Converts dp to whole pixels by truncating. Example: 3.dp at density 2.75 gives 8.25, which
     * truncates to 8.
     */
    private val Int.dp get() = (this * resources.displayMetrics.density).toInt()
}
