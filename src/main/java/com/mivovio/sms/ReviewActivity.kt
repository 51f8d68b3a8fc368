/*
 * Shows the server's pending payments as a list of cards and lets the user approve or reject each
 * one. onResume checks pairing and the app lock, then load fetches the items on a background
 * thread and rebuilds the list on the UI thread. Each card's buttons lead to decide, which chains
 * a confirmation dialog and AppLock.authenticate before send posts the decision. After every send,
 * load runs again, so the list and the review notification follow the server's current state.
 */
package com.mivovio.sms

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * The review screen: pending payments that wait for a person to approve
 * or reject them here on the phone.
 *
 * Every decision is confirmed in a dialog and then gated behind the
 * AppLock authentication prompt before anything is sent to the server.
 */
class ReviewActivity : Activity() {

    private lateinit var prefs: Prefs
    /**
     * True from the moment a fetch starts until its result is handled on the UI thread, so a
     * second load call in between returns without doing anything.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review)
        prefs = Prefs(this)
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.review_screen_title)
        findViewById<TextView>(R.id.toolbar_subtitle).setText(R.string.review_screen_sub)
        findViewById<View>(R.id.toolbar_back).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Without pairing the screen closes at once, before any lock check or request.
        if (!prefs.isPaired) { finish(); return }
        // A true result from AppLock.guard ends onResume here, so nothing is fetched on this pass.
        if (AppLock.guard(this)) return
        if (UpdateManager.isUpdateAvailable(this)) UpdateUi.show(this)
        // Runs on every resume, so returning to the screen always shows the server's current list.
        load()
    }

    private fun load() {
        if (loading) return
        loading = true
        findViewById<View>(R.id.review_loading).visibility = View.VISIBLE
        Thread {
            // runCatching captures network errors and JSON errors, including a missing data or
            // items key, so the UI-thread block handles success and failure from one Result.
            val result = runCatching {
                ApiClient(prefs.serverUrl, prefs.deviceToken)
                    .pending().getJSONObject("data").getJSONArray("items")
            }
            runOnUiThread {
                // Cleared before the isFinishing check, so the flag is reset even when the result
                // is thrown away.
                loading = false
                if (isFinishing) return@runOnUiThread
                findViewById<View>(R.id.review_loading).visibility = View.GONE
                val list = findViewById<LinearLayout>(R.id.review_list)
                // The old cards are removed in both cases, so a failed fetch leaves the list empty
                // under the error dialog.
                list.removeAllViews()
                result.getOrNull()?.let { items ->
                    // The notification follows the server's pending count.
                    ReviewAlerts.update(this, items.length())
                    for (i in 0 until items.length()) {
                        list.addView(card(items.getJSONObject(i)))
                    }
                    // Only updated on success; after a failure the empty view keeps whatever
                    // visibility it had before.
                    findViewById<View>(R.id.review_empty).visibility =
                        if (items.length() == 0) View.VISIBLE else View.GONE
                }
                // The retry button calls load again, which is not blocked because loading was
                // already reset above.
                result.exceptionOrNull()?.let { e ->
                    Dialogs.show(
                        this, R.drawable.ic_wifi, Dialogs.Tone.WARNING,
                        getString(R.string.sync_failed), ApiClient.explain(e),
                        getString(R.string.try_again), { load() },
                        getString(R.string.close)
                    )
                }
            }
        }.start()
    }

    private fun card(p: JSONObject): View {
        // The list is passed as parent only for layout parameters; with attach set to false, load
        // adds the view itself.
        val root = layoutInflater.inflate(
            R.layout.item_review, findViewById<ViewGroup>(R.id.review_list), false
        )
        val method = p.optString("method")
        // Any status other than exactly "partial" is shown as waiting.
        val partial = p.optString("status") == "partial"
        val amount = p.optDouble("amount", 0.0)

        root.findViewById<ImageView>(R.id.rv_logo).setImageResource(Format.walletIcon(method))
        root.findViewById<TextView>(R.id.rv_amount).text = Format.money(amount)
        root.findViewById<TextView>(R.id.rv_meta).text =
            "${Format.providerName(method)} · ${Format.ago(p.optString("created_at"))}"
        root.findViewById<TextView>(R.id.rv_trx).text = p.optString("trx_id")

        // The filter drops blank parts and the literal text "null", e.g. name "A" with phone "B"
        // gives "A · B", a lone phone gives just the phone, and neither falls back to invoice_id.
        val customer = listOf(p.optString("customer_name"), p.optString("customer_phone"))
            .filter { it.isNotEmpty() && it != "null" }.joinToString(" · ")
        root.findViewById<TextView>(R.id.rv_customer).text =
            customer.ifEmpty { p.optString("invoice_id") }

        // Partial payments and payments still waiting get different colours and wording.
        val tone = Color.parseColor(if (partial) "#DC2626" else "#D97706")
        val status = root.findViewById<TextView>(R.id.rv_status)
        status.setText(if (partial) R.string.review_status_partial else R.string.review_status_waiting)
        status.setTextColor(tone)
        // Alpha 30 of 255 turns the status colour into a faint wash behind the text in the same
        // colour.
        status.backgroundTintList = ColorStateList.valueOf(
            Color.argb(30, Color.red(tone), Color.green(tone), Color.blue(tone))
        )

        // A partial payment shows paid against total, e.g. 500 of 1200; a missing paid_amount
        // shows as 0.
        root.findViewById<TextView>(R.id.rv_hint).text = if (partial) {
            getString(
                R.string.review_hint_partial,
                Format.money(p.optDouble("paid_amount", 0.0)), Format.money(amount)
            )
        } else {
            getString(R.string.review_hint_waiting, Format.providerName(method))
        }

        root.findViewById<Button>(R.id.rv_approve).setOnClickListener { decide(p, true) }
        root.findViewById<Button>(R.id.rv_reject).setOnClickListener { decide(p, false) }
        return root
    }

    /**
     * Confirm, then authenticate, then send.
     */
    private fun decide(p: JSONObject, approve: Boolean) {
        // The server call uses invoice_id, while the dialog text shows trx_id and the formatted
        // amount.
        val invoice = p.optString("invoice_id")
        val amount = Format.money(p.optDouble("amount", 0.0))
        Dialogs.show(
            this,
            if (approve) R.drawable.ic_check else R.drawable.ic_close,
            if (approve) Dialogs.Tone.SUCCESS else Dialogs.Tone.DANGER,
            getString(if (approve) R.string.review_approve_title else R.string.review_reject_title, amount),
            getString(if (approve) R.string.review_approve_text else R.string.review_reject_text, p.optString("trx_id")),
            getString(if (approve) R.string.review_approve else R.string.review_reject),
            {
                // Authentication starts only after the confirm button, and a failed or cancelled
                // prompt (ok false) sends nothing.
                AppLock.authenticate(
                    this,
                    getString(R.string.review_auth_title),
                    getString(R.string.review_auth_text)
                ) { ok -> if (ok) send(invoice, approve) }
            },
            getString(R.string.cancel)
        )
    }

    private fun send(invoice: String, approve: Boolean) {
        Thread {
            // Null means success; otherwise it holds the message from ApiClient.explain, so the UI
            // block picks its dialog from this one value.
            val error = try {
                ApiClient(prefs.serverUrl, prefs.deviceToken).let {
                    if (approve) it.approve(invoice) else it.reject(invoice)
                }
                null
            } catch (e: Exception) {
                ApiClient.explain(e)
            }
            runOnUiThread {
                // When the screen is closing, neither the dialog nor the reload happens.
                if (isFinishing) return@runOnUiThread
                if (error == null) {
                    Dialogs.show(
                        this,
                        if (approve) R.drawable.ic_check else R.drawable.ic_close,
                        if (approve) Dialogs.Tone.SUCCESS else Dialogs.Tone.INFO,
                        getString(if (approve) R.string.review_approved else R.string.review_rejected),
                        getString(if (approve) R.string.review_approved_text else R.string.review_rejected_text)
                    )
                } else {
                    Dialogs.show(
                        this, R.drawable.ic_alert, Dialogs.Tone.DANGER,
                        getString(R.string.review_failed), error
                    )
                }
                // Reloads after success and failure alike, so the decided payment leaves the list
                // and ReviewAlerts gets the new count.
                load()
            }
        }.start()
    }
}
