/*
 * Lists the locally stored payment SMS records and shows how many matched an invoice and how many
 * are still queued. It can sync them with the server, recover older messages from the phone's
 * inbox, or resend records that have no invoice. The activity keeps one shared list, items, which
 * loadLocal rebuilds from HistoryStore and the inner adapter reads by position. Each action that
 * changes data ends in refresh, which reloads that list. Network and inbox work runs on a plain
 * thread and returns through runOnUiThread before touching views. Recovery without READ_SMS goes
 * through an explanation dialog and a permission request, and onRequestPermissionsResult then
 * re-enters recover.
 */
package com.mivovio.sms

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

/** পাঠানো মেসেজের ইতিহাস — দেখায় কটা ইনভয়েসে মিলল, কোনটা আটকে আছে, আর না মিললে আবার পাঠানো যায়। */
class HistoryActivity : Activity() {

    /**
     * Backing list for the adapter; it is only changed on the UI thread in loadLocal, so adapter
     * positions and click positions index the same data.
     */
    private val items = mutableListOf<HistoryItem>()
    private lateinit var adapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        // Must be created before the first refresh below, because loadLocal calls
        // notifyDataSetChanged on it.
        adapter = HistoryAdapter()
        val list = findViewById<ListView>(R.id.history_list)
        list.adapter = adapter
        // pos indexes items directly, which holds because the adapter's count is items.size.
        list.setOnItemClickListener { _, _, pos, _ -> showDetails(items[pos]) }

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<Button>(R.id.refresh_button).setOnClickListener { refresh(serverToo = true) }
        findViewById<Button>(R.id.recover_button).setOnClickListener { recover() }

        refresh(serverToo = true)
    }

    override fun onResume() {
        super.onResume()
        // When AppLock.guard returns true, the update prompt is skipped.
        if (AppLock.guard(this)) return
        if (UpdateManager.isUpdateAvailable(this)) UpdateUi.show(this)
    }

    /**
     * Local records are shown at once. Only when serverToo is set and the device is paired does it
     * also flush uploads, fetch server history, merge it and reload on the UI thread.
     */
    private fun refresh(serverToo: Boolean) {
        loadLocal()
        val prefs = Prefs(this)
        if (!serverToo || !prefs.isPaired) return

        val btn = findViewById<Button>(R.id.refresh_button)
        // Disabled while the request runs so taps cannot start overlapping refreshes, and
        // re-enabled in both the success and failure cases.
        btn.isEnabled = false
        Thread {
            // error stays null on success; any exception becomes the explained text shown in a
            // toast.
            val error: String? = try {
                UploadWorker.flush(this)
                val data = ApiClient(prefs.serverUrl, prefs.deviceToken).history()
                    .optJSONObject("data")
                // A missing data object or items array skips the merge without raising an error.
                data?.optJSONArray("items")?.let { HistoryStore(this).mergeServer(it) }
                null
            } catch (e: Exception) {
                ApiClient.explain(e)
            }
            runOnUiThread {
                btn.isEnabled = true
                loadLocal()
                error?.let { toast(it) }
            }
        }.start()
    }

    private fun loadLocal() {
        items.clear()
        items.addAll(HistoryStore(this).all())
        adapter.notifyDataSetChanged()
        findViewById<View>(R.id.history_list).visibility =
            if (items.isEmpty()) View.GONE else View.VISIBLE
        findViewById<View>(R.id.history_empty).visibility =
            if (items.isEmpty()) View.VISIBLE else View.GONE

        // An item can count in both totals. For example, 5 items with 3 invoices and 1 queued
        // format the summary with (5, 3, 1).
        val done = items.count { it.invoiceId.isNotEmpty() }
        val queued = items.count { it.status == "queued" }
        findViewById<TextView>(R.id.history_summary).text =
            getString(R.string.history_summary, items.size, done, queued)
    }

    /**
     * ফোনের ইনবক্স থেকে পুরোনো মেসেজ পুনরুদ্ধার করে।
     */
    private fun recover() {
        // Without permission it returns after showing the dialog, and the recovery itself runs
        // later from onRequestPermissionsResult once the permission is granted.
        if (checkSelfPermission(android.Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // আগে কারণ বুঝিয়ে দেয়, তারপর অনুমতি চায়
            Dialogs.confirm(
                this, R.drawable.ic_sync, Dialogs.Tone.BRAND,
                getString(R.string.history_recover), getString(R.string.recover_explain),
                getString(R.string.setup_continue)
            ) {
                // এবার SMS পড়ার অনুমতি
                requestPermissions(
                    arrayOf(android.Manifest.permission.READ_SMS),
                    RC_READ_SMS
                )
            }
            return
        }

        val btn = findViewById<Button>(R.id.recover_button)
        btn.isEnabled = false
        Thread {
            // ok picks the success or warning icon and tone, because message holds either result
            // text or error text.
            var ok = true
            val message = try {
                // The count returned by InboxRecovery.recover fills the recover_done text.
                getString(R.string.recover_done, InboxRecovery.recover(this))
            } catch (e: Exception) {
                ok = false
                ApiClient.explain(e)
            }
            runOnUiThread {
                btn.isEnabled = true
                Dialogs.show(
                    this, if (ok) R.drawable.ic_check else R.drawable.ic_alert,
                    if (ok) Dialogs.Tone.SUCCESS else Dialogs.Tone.WARNING,
                    getString(R.string.history_recover), message
                )
                // A refresh follows each recovery, even a failed one, so any recovered records
                // appear in the list.
                refresh(serverToo = true)
            }
        }.start()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only READ_SMS is requested, so only the first result is checked. A denial does nothing,
        // and the next tap shows the explanation again.
        if (requestCode == RC_READ_SMS &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) recover()
    }

    /**
     * The body text is status, then TrxID, invoice and message when present, then a blank line and
     * "sender: body". Matched items get a single OK button; others get Resend and Close.
     */
    private fun showDetails(item: HistoryItem) {
        val (statusText, _) = statusOf(item)
        val sb = StringBuilder()
        sb.append(getString(R.string.detail_status, statusText)).append('\n')
        if (item.trxId.isNotEmpty()) sb.append("TrxID: ").append(item.trxId).append('\n')
        if (item.invoiceId.isNotEmpty()) {
            sb.append(getString(R.string.detail_invoice, item.invoiceId)).append('\n')
        }
        if (item.message.isNotEmpty()) sb.append(item.message).append('\n')
        sb.append('\n').append(item.sender).append(": ").append(item.body)

        val done = item.invoiceId.isNotEmpty()
        Dialogs.show(
            this,
            if (done) R.drawable.ic_check else R.drawable.ic_sms,
            if (done) Dialogs.Tone.SUCCESS else Dialogs.Tone.INFO,
            formatAmount(item),
            sb.toString(),
            getString(if (done) R.string.ok else R.string.resend),
            {
                // Resending queues the item again and refreshes so its new state shows.
                if (!done) { // ব্যর্থ বা মিলেনি — আবার পাঠানো হবে
                    Forwarder.resend(this, item)
                    toast(getString(R.string.resend_queued))
                    refresh(serverToo = true)
                }
            },
            if (done) null else getString(R.string.close)
        )
    }

    /** স্থিতির শব্দ আর রং */
    private fun statusOf(item: HistoryItem): Pair<String, Int> = when {
        // The first matching branch wins. Queued and rejected take priority over an invoice,
        // partial payment is tested before plain matched, and parse status is used only when there
        // is no invoice. For example, an item with an invoice and parseStatus "failed" shows as
        // matched.
        item.status == "queued" -> getString(R.string.st_queued) to Color.parseColor("#D97706")
        item.status == "rejected" -> getString(R.string.st_rejected) to Color.parseColor("#DC2626")
        item.invoiceId.isNotEmpty() && item.paymentStatus == "partial" ->
            getString(R.string.st_partial) to Color.parseColor("#D97706")
        item.invoiceId.isNotEmpty() -> getString(R.string.st_matched) to Color.parseColor("#059669")
        item.parseStatus == "failed" -> getString(R.string.st_unreadable) to Color.parseColor("#DC2626")
        item.parseStatus == "ignored" -> getString(R.string.st_ignored) to Color.parseColor("#64748B")
        else -> getString(R.string.st_received) to Color.parseColor("#0284C7")
    }

    /**
     * When amount is zero or below, the sender name is used as the title instead.
     */
    private fun formatAmount(item: HistoryItem): String =
        if (item.amount > 0) Format.money(item.amount) else item.sender

    /**
     * Sender names are compared case-insensitively, while the numeric sender "16216" must match
     * exactly.
     */
    private fun walletIcon(sender: String): Int = when {
        sender.equals("bKash", true) -> R.drawable.ic_wallet_bkash
        sender.equals("NAGAD", true) -> R.drawable.ic_wallet_nagad
        sender == "16216" -> R.drawable.ic_wallet_rocket
        sender.equals("upay", true) -> R.drawable.ic_wallet_upay
        else -> R.drawable.ic_sms
    }

    private fun providerOf(sender: String): Pair<String, Int> = when {
        sender.equals("bKash", true) -> "bK" to Color.parseColor("#E2136E")
        sender.equals("NAGAD", true) -> "N" to Color.parseColor("#F7941D")
        sender == "16216" -> "R" to Color.parseColor("#8C3494")
        sender.equals("upay", true) -> "U" to Color.parseColor("#0A4DA2")
        else -> sender.take(1).uppercase() to Color.parseColor("#64748B")
    }

    private fun toast(message: String) =
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private inner class HistoryAdapter : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int): HistoryItem = items[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused, and every field is set on each call so no stale values
            // remain from another position.
            val view = convertView ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.item_history, parent, false)
            val item = items[position]
            val (statusText, statusColor) = statusOf(item)

            view.findViewById<ImageView>(R.id.item_provider).setImageResource(walletIcon(item.sender))
            view.findViewById<TextView>(R.id.item_amount).text = formatAmount(item)
            view.findViewById<TextView>(R.id.item_trx).text =
                if (item.trxId.isNotEmpty()) item.trxId else item.body.take(40)
            // Relative time with minute resolution, followed by " · invoiceId" for matched items.
            view.findViewById<TextView>(R.id.item_time).text =
                DateUtils.getRelativeTimeSpanString(
                    item.receivedAt, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS
                ).toString() +
                (if (item.invoiceId.isNotEmpty()) " · ${item.invoiceId}" else "")

            view.findViewById<TextView>(R.id.item_status).apply {
                text = statusText
                // The status label's background is tinted with the colour chosen by statusOf.
                backgroundTintList = ColorStateList.valueOf(statusColor)
            }
            return view
        }
    }

    companion object {
        /**
         * Identifies the READ_SMS request when its result returns in onRequestPermissionsResult.
         */
        private const val RC_READ_SMS = 20
    }
}
