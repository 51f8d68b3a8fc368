/*
 * Shows a dashboard for a paired device. On create it sends the user to setup while pairing or the
 * lock choice is incomplete, otherwise it wires the buttons and paints the last cached overview
 * JSON. While the screen is resumed, a repeating runnable on the main looper redraws the forwarder
 * status every 20 seconds and starts a background fetch of a fresh overview. Fetched data is
 * cached in prefs and rendered on the UI thread, and a 401 unpairs the device and shows a blocking
 * dialog. The loading flag and shownReview are only touched on the main thread.
 */
package com.mivovio.sms

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * Dashboard: merchant account and linked wallets, live stats, recent payments
 * and the status of the SMS forwarder.
 */
class MainActivity : Activity() {

    /**
     * Assigned first in onCreate; every render and the background fetch read settings and the
     * cached JSON through it.
     */
    private lateinit var prefs: Prefs
    /**
     * Bound to the main looper, so the refresher runs on the UI thread and can touch views
     * directly.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Set when a fetch thread starts and cleared when its result is handled on the UI thread, so
     * overlapping ticks never start a second fetch.
     */
    private var loading = false
    /** Review count at the last render; -1 until the first render. */
    private var shownReview = -1

    /**
     * onResume starts the chain with ui.post and onPause removes pending runs, so ticks only
     * happen while the screen is in the foreground.
     */
    private val refresher = object : Runnable {
        override fun run() {
            renderStatus()
            refresh()
            // Reposting itself is what keeps the loop alive; a fetch skipped because one is still
            // loading is simply retried on the next tick.
            ui.postDelayed(this, 20_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Both conditions must hold to stay here; for example, a paired device with lockEnabled
        // and lockSkipped both false still goes to setup.
        if (!prefs.isPaired || (!prefs.lockEnabled && !prefs.lockSkipped)) {
            // Unpaired, or paired but still choosing the optional app lock: setup.
            startActivity(Intent(this, SetupActivity::class.java))
            // finish and return skip setContentView, and every later line of onCreate assumes the
            // layout's views exist.
            finish()
            return
        }
        setContentView(R.layout.activity_main)

        // The header view is filled with the tagline string.
        findViewById<TextView>(R.id.header_version).text = getString(R.string.tagline)
        findViewById<View>(R.id.settings_button).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<View>(R.id.history_button).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java)) }
        // All three routes open the review queue.
        findViewById<View>(R.id.review_button).setOnClickListener { openReview() }
        findViewById<View>(R.id.review_banner).setOnClickListener { openReview() }
        findViewById<View>(R.id.stat_review_tile).setOnClickListener { openReview() }
        findViewById<View>(R.id.update_section).setOnClickListener { UpdateUi.show(this) }
        findViewById<View>(R.id.fix_button).setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java)) }

        // Cached overview so the screen isn't blank while the first fetch runs.
        val cached = prefs.overviewJson
        // runCatching keeps a malformed cache from crashing launch. Rendering the cache also sets
        // the review baseline, so if the first fetch returns a higher pending count, the review
        // alert appears.
        if (cached.isNotEmpty()) runCatching { renderOverview(JSONObject(cached)) }
        // The callback re-renders the update section once the check finishes.
        UpdateUi.check(this, false) { renderUpdate() }
    }

    /**
     * setIntent makes later getIntent calls see the new intent; the show_update extra opens the
     * update UI when the activity is already running.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent?.getBooleanExtra("show_update", false) == true) {
            UpdateUi.show(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Pairing can be cleared while the app is open, for example by refresh on a 401, so each
        // resume checks it again.
        if (!prefs.isPaired) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }
        // When guard returns true, resume stops before the service, the renders and the refresh
        // loop start.
        if (AppLock.guard(this)) return
        ForwarderService.start(this)
        renderStatus()
        renderWarnings()
        renderUpdate()
        // Posting rather than calling run directly makes the first tick happen right after
        // onResume returns.
        ui.post(refresher)
        // Runs on every resume while an update is available, so the update UI keeps reappearing
        // until the update is installed.
        if (UpdateManager.isUpdateAvailable(this)) UpdateUi.show(this)
    }

    override fun onPause() {
        // Only pending ticks are cancelled; a fetch thread already running still finishes and
        // posts its result.
        ui.removeCallbacks(refresher)
        super.onPause()
    }

    private fun openReview() { startActivity(Intent(this, ReviewActivity::class.java)) }

    private fun refresh() {
        if (loading) return
        loading = true
        Thread {
            var data: JSONObject? = null
            try {
                // Runs off the main thread; only the response's data object is kept, and it
                // replaces the cached overview.
                val resp = ApiClient(prefs.serverUrl, prefs.deviceToken).overview()
                data = resp.getJSONObject("data")
                prefs.overviewJson = data.toString()
            } catch (e: ApiException) {
                if (e.code == 401) prefs.unpair() // device revoked upstream
            } catch (_: Exception) { /* offline: keep cached view */ }
            // Copied into a val so the UI lambda captures a fixed value.
            val result = data
            runOnUiThread {
                loading = false
                // loading is reset before this check, so a later instance is not blocked by a
                // fetch that ended during finishing.
                if (isFinishing) return@runOnUiThread
                // Checks prefs rather than the caught error, so an unpairing from any source leads
                // to the non-cancelable dialog, whose button opens setup.
                if (!prefs.isPaired) {
                    Dialogs.show(
                        this, R.drawable.ic_logout, Dialogs.Tone.WARNING,
                        getString(R.string.revoked_title), getString(R.string.revoked_text),
                        onPrimary = {
                            startActivity(Intent(this, SetupActivity::class.java))
                            finish()
                        },
                        cancelable = false)
                    return@runOnUiThread
                }
                // On any failure result is null and the screen keeps what it last showed.
                result?.let { renderOverview(it) }
                renderStatus()
            }
        }.start()
    }

    private fun renderStatus() {
        val lastError = prefs.lastError
        // The heartbeat must be under 15 minutes old; one 10 minutes old passes, and a value of 0
        // always fails.
        val ageOk = System.currentTimeMillis() - prefs.lastHeartbeatAt < 15 * DateUtils.MINUTE_IN_MILLIS
        val online = lastError.isEmpty() && ageOk && hasPermission(Manifest.permission.RECEIVE_SMS)

        val hasSmsPermission = hasPermission(Manifest.permission.RECEIVE_SMS)
        // A missing SMS permission outranks everything, then online, then the check state; the
        // icon, title and subtitle below use the same order.
        val color = when {
            !hasSmsPermission -> Color.parseColor("#EF4444"); online -> Color.parseColor("#10B981"); else -> Color.parseColor("#F59E0B")
        }
        // Status dot: pulses while the SMS permission is granted.
        val pulse = findViewById<PulseView>(R.id.live_pulse)
        pulse.setColor(color)
        // The dot pulses whenever the permission is granted, even when the status is not online.
        pulse.setRunning(hasSmsPermission)
        findViewById<View>(R.id.status_circle).backgroundTintList = ColorStateList.valueOf(color)
        findViewById<ImageView>(R.id.status_icon).setImageResource(
            when {
                !hasSmsPermission -> R.drawable.ic_close
                online -> R.drawable.ic_check
                else -> R.drawable.ic_wifi
            }
        )
        findViewById<TextView>(R.id.status_title).setText(
            when {
                !hasSmsPermission -> R.string.status_blocked
                online -> R.string.status_online
                else -> R.string.status_check
            }
        )
        findViewById<TextView>(R.id.status_subtitle).text = when {
            !hasSmsPermission -> getString(R.string.status_blocked_sub)
            online -> getString(R.string.status_live_sub, relative(prefs.lastHeartbeatAt))
            // Only the first line of the error goes into the subtitle; the full text is shown in
            // status_error.
            lastError.isNotEmpty() -> lastError.lineSequence().first()
            else -> getString(R.string.status_check_sub)
        }

        // The queue size is read again on every status render.
        findViewById<TextView>(R.id.stat_queue).text = SmsQueue(this).size().toString()
        findViewById<TextView>(R.id.status_error).apply {
            text = prefs.lastError
            visibility = if (prefs.lastError.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun renderOverview(data: JSONObject) {
        val merchant = data.optJSONObject("merchant") ?: JSONObject()
        // optString gives an empty string for a missing name, which falls back to the stored
        // merchant name.
        val name = merchant.optString("name").ifEmpty { prefs.merchantName }
        findViewById<TextView>(R.id.merchant_name).text = name
        // An empty or blank name gives an empty initial.
        findViewById<TextView>(R.id.account_initial).text =
            name.trim().take(1).uppercase()

        // optString turns a JSON null into the text null, so that text is treated as having no
        // plan.
        val plan = merchant.optString("plan").takeIf { it.isNotEmpty() && it != "null" }
        // isNull is also true for a missing key. With plan Pro, days_left -1 shows the expired
        // string, 12 shows the days string, and null shows just Pro.
        val daysLeft = if (merchant.isNull("days_left")) null else merchant.optInt("days_left")
        findViewById<TextView>(R.id.account_plan).text = when {
            plan == null -> getString(R.string.plan_none)
            daysLeft == null -> plan
            daysLeft < 0 -> getString(R.string.plan_expired, plan)
            else -> getString(R.string.plan_days, plan, daysLeft)
        }

        // Cleared first so repeated renders do not stack duplicate wallet rows.
        val walletList = findViewById<LinearLayout>(R.id.wallet_list).apply { removeAllViews() }
        data.optJSONArray("wallets")?.let { wallets ->
            for (i in 0 until wallets.length()) {
                val w = wallets.getJSONObject(i)
                walletList.addView(
                    walletRow(w.optString("provider"), w.optString("number"), w.optString("account_type"))
                )
            }
        }

        val today = data.optJSONObject("today") ?: JSONObject()
        val week = data.optJSONObject("week") ?: JSONObject()
        // Missing today or week objects fall back to empty ones, so amounts show as 0.0 and counts
        // as 0.
        findViewById<TextView>(R.id.stat_today_amount).text = Format.money(today.optDouble("amount", 0.0))
        findViewById<TextView>(R.id.stat_today_count).text =
            getString(R.string.stat_payments, today.optInt("count"))
        findViewById<TextView>(R.id.stat_week_amount).text = Format.money(week.optDouble("amount", 0.0))
        findViewById<TextView>(R.id.stat_week_count).text =
            getString(R.string.stat_payments, week.optInt("count"))
        val pending = data.optInt("pending_review", 0)
        // The pending count is handed to ReviewAlerts on every render, including the cached one.
        ReviewAlerts.update(this, pending)
        findViewById<TextView>(R.id.stat_review).apply {
            text = pending.toString()
            setTextColor(
                if (pending > 0) Color.parseColor("#D97706")
                else getColor(R.color.text)
            )
        }
        findViewById<View>(R.id.review_banner).visibility =
            if (pending > 0) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.review_title).text =
            resources.getQuantityString(R.plurals.review_title, pending, pending)
        // Alert when the count increases while the app is open; the first
        // render only sets the baseline, so items already pending at launch
        // don't pop an alert.
        if (shownReview >= 0 && pending > shownReview) {
            Dialogs.show(
                this, R.drawable.ic_alert, Dialogs.Tone.WARNING,
                resources.getQuantityString(R.plurals.review_title, pending, pending),
                getString(R.string.review_popup_text),
                primary = getString(R.string.review_now),
                secondary = getString(R.string.update_later),
                onPrimary = { openReview() })
        }
        shownReview = pending

        val recent = findViewById<LinearLayout>(R.id.recent_list).apply { removeAllViews() }
        val items = data.optJSONArray("recent")
        // Capped at 5 rows, while the empty placeholder depends on the full length. For example, 8
        // items give 5 rows and a hidden placeholder, and a null array gives no rows and a visible
        // one. items!! is only reached when count is above 0, which needs a non-null array.
        val count = minOf(5, items?.length() ?: 0)
        for (i in 0 until count) recent.addView(paymentRow(items!!.getJSONObject(i)))
        findViewById<View>(R.id.recent_empty).visibility =
            if ((items?.length() ?: 0) == 0) View.VISIBLE else View.GONE
    }

    private fun walletRow(provider: String, number: String, type: String): View {
        // Passing the parent gives the row its layout params; attachToRoot is false because the
        // caller adds it.
        val row = layoutInflater.inflate(R.layout.item_wallet, findViewById(R.id.wallet_list), false)
        row.findViewById<ImageView>(R.id.wallet_logo).setImageResource(Format.walletIcon(provider))
        row.findViewById<TextView>(R.id.wallet_number).text = number
        row.findViewById<TextView>(R.id.wallet_label).text =
            Format.providerName(provider) + " · " + type.replaceFirstChar { it.uppercase() }
        return row
    }

    private fun paymentRow(p: JSONObject): View {
        val row = layoutInflater.inflate(R.layout.item_payment, findViewById(R.id.recent_list), false)
        row.findViewById<ImageView>(R.id.pay_logo).setImageResource(Format.walletIcon(p.optString("method")))
        row.findViewById<TextView>(R.id.pay_amount).text =
            Format.money(p.optDouble("paid_amount", p.optDouble("amount", 0.0)))
        row.findViewById<TextView>(R.id.pay_trx).text = "TrxID " + p.optString("trx_id")
        row.findViewById<TextView>(R.id.pay_time).text = Format.ago(p.optString("paid_at"))
        return row
    }

    private fun renderWarnings() {
        val warnings = mutableListOf<String>()
        if (!hasPermission(Manifest.permission.RECEIVE_SMS)) warnings += getString(R.string.warn_sms_permission)
        // The notification permission only exists from Android 13, so older versions skip this
        // warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            warnings += getString(R.string.warn_notification_permission)
        }
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) warnings += getString(R.string.warn_battery)
        // The section is hidden when no warning applies; otherwise each warning becomes a bullet
        // line.
        findViewById<View>(R.id.warnings_section).visibility =
            if (warnings.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.warnings).text = warnings.joinToString("\n") { "• $it" }
    }

    private fun renderUpdate() {
        val available = UpdateManager.isUpdateAvailable(this)
        findViewById<View>(R.id.update_section).visibility =
            if (available) View.VISIBLE else View.GONE
        if (available) {
            // Shows the latest version name next to the installed one.
            findViewById<TextView>(R.id.update_version).text = getString(
                R.string.update_version, prefs.latestVersionName, BuildConfig.VERSION_NAME
            )
        }
    }

    /**
     * A timestamp of 0 or below means no heartbeat yet and shows the never string; otherwise the
     * span is given to the nearest minute.
     */
    private fun relative(epochMs: Long): String =
        if (epochMs <= 0) getString(R.string.never)
        else DateUtils.getRelativeTimeSpanString(epochMs, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

    private fun hasPermission(name: String) =
        checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED
}
