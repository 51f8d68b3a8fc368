/*
 * Robolectric tests for the SMS path from broadcast to server: filtering, queueing, upload,
 * history, inbox recovery, the forwarder service and review alerts. Each test pairs with an
 * in-process pay server from TestEnv, which @After stops. It then drives app code directly or
 * through activities, waiting with TestEnv.settle for background threads and WorkManager.
 * InboxStandIn answers inbox queries with fixed rows and can be switched to throw; its failing
 * flag is shared state, reset after every test. Incoming messages are built as raw PDUs so the
 * app's own receiver has to parse them.
 */
package com.mivovio.sms

import android.Manifest.permission.READ_SMS
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.work.WorkManager
import com.mivovio.sms.TestEnv.app
import com.mivovio.sms.TestEnv.click
import com.mivovio.sms.TestEnv.text
import java.util.UUID
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import paystub.PayServer

/** Android's SMS inbox provider, stood in. */
class InboxStandIn : ContentProvider() {
    override fun onCreate() = true
    /**
     * Throws when failing is set, so the error path of the recover flow can be driven; otherwise
     * it returns the same five rows for every query and ignores projection, selection and sort.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        if (failing) throw IllegalStateException("Inbox unavailable") else MatrixCursor(arrayOf("address", "body", "date")).apply {
            // The rows cover the recover rules: a payment repeated from the same sender, a second
            // payment from a plus-prefixed numeric sender, a payment from a sender outside the
            // allowed list, and a body that is not a payment. Dates differ by index.
            listOf("bKash" to PAY, "bKash" to PAY, "+16216" to PAY2, "Robi" to PAY, "bKash" to "Code 1234")
                .forEachIndexed { i, (a, b) -> addRow(arrayOf(a, b, 1000L + i)) }
        }
    companion object { const val PAY = "Tk 500.00 in. TrxID INB500A1"; const val PAY2 = "Tk 300 in. TxnID RKT300C3"; var failing = false }
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class SmsPipelineTest {
    private var server: PayServer? = null
    /**
     * A new Prefs on every read, so checks see whatever the app has stored since.
     */
    private val prefs get() = Prefs(app)

    @After fun stop() { server?.stop(); InboxStandIn.failing = false }

    /** Paired; WorkManager's process-wide network callback reset as in a fresh process (it outlives a test). */
    private fun paired(): PayServer {
        // The server is stored before pairing, so it is stopped even if pairing throws.
        return TestEnv.server().also { server = it; TestEnv.pair(it) }
    }
    /**
     * Random ids keep items apart in the queue and in history even when sender and body repeat, as
     * the duplicate case in flushBranches needs.
     */
    private fun sms(from: String, body: String) = QueuedSms("${UUID.randomUUID()}", from, body, System.currentTimeMillis(), null)
    /**
     * Throws NoSuchElementException if no history entry has that id.
     */
    private fun history(id: String) = HistoryStore(app).all().first { it.id == id }
    private fun queued() = SmsQueue(app).all().map { it.id }
    private fun openHistory() = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
    private fun shown() = TestEnv.dialog()?.text(R.id.dialog_message)

    /**
     * Packs characters seven bits each, back to back from bit 0: character i starts at bit i*7,
     * that is byte i*7/8 at shift i*7%8. The size rounds up, so 5 characters take 35 bits and
     * (35+7)/8 = 5 bytes.
     */
    private fun septets(s: String) = ByteArray((s.length * 7 + 7) / 8).also { out ->
        s.forEachIndexed { i, c ->
            val b = i * 7 / 8; val sh = i * 7 % 8
            out[b] = (out[b].toInt() or (c.code shl sh)).toByte()
            // A character spills into the next byte when its shift is above 1. For i = 2 the shift
            // is 6, so its low two bits stay in byte 1 and the upper five, c shr 2, go to byte 2.
            // At shift 0 or 1 all seven bits fit.
            if (sh > 1) out[b + 1] = (out[b + 1].toInt() or (c.code shr (8 - sh))).toByte()
        }
    }

    /** A 3GPP SMS-DELIVER PDU from an alphanumeric sender, GSM 7-bit text. */
    private fun pdu(from: String, body: String) =
        byteArrayOf(0, 4, ((from.length * 7 + 3) / 4).toByte(), 0xD0.toByte()) + septets(from) +
            byteArrayOf(0, 0, 0x62, 0x21, 0x61, 0x01, 0x51, 0x03, 0, body.length.toByte()) + septets(body)

    /**
     * Each part becomes its own PDU from the same sender, all in one broadcast, as a multi-part
     * message arrives.
     */
    private fun receive(from: String, vararg parts: String) {
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", parts.map { pdu(from, it) as Any }.toTypedArray()).putExtra("format", "3gpp"))
        // With no condition and a zero timeout, the do-while in settle idles the main looper
        // exactly once, which lets the receiver run.
        TestEnv.settle(0)
    }

    /** A payment SMS broadcast is queued, uploaded once online and matched; others are dropped. */
    @Test fun smsBroadcastIsForwardedAndMatched() {
        paired()
        val pay = "You got Tk 500.00 from 01711111111. TrxID ABC123XYZ"
        // A payment from a sender outside the allowed list is dropped.
        receive("Robi", pay)
        // An allowed sender whose text is not a payment is dropped as well.
        receive("bKash", "Your PIN was changed")
        // Split at 30 characters into two parts; the single queue entry holding the full text
        // shows that the parts are joined back.
        receive("bKash", pay.take(30), pay.drop(30))
        val q = SmsQueue(app).all().single()
        assertEquals("bKash" to pay, q.sender to q.body)
        // Queueing also writes a history entry straight away, in the queued state.
        assertEquals(listOf("queued"), HistoryStore(app).all().map { it.status })
        // networkUp runs on every poll, so connectivity callbacks registered after an earlier poll
        // are answered too.
        TestEnv.settle { TestEnv.networkUp(); history(q.id).status != "queued" }
        // After the upload the history entry carries the server's TrxID, amount and matched
        // invoice, and the queue is empty.
        with(history(q.id)) { assertEquals(listOf("sent", "ABC123XYZ", 500.0, "INV-1001", 0), listOf(status, trxId, amount, invoiceId, SmsQueue(app).size())) }
    }

    /** The foreground service and its notification, heartbeat, revocation, and the watchdog's run. */
    @Test fun forwarderServiceHeartbeatAndWatchdog() {
        val s = paired()
        // Pairing left a service start on the shadow application; the service is built from that
        // intent and given one start command.
        val svc = Robolectric.buildService(ForwarderService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val n = shadowOf(svc.get()).lastForegroundNotification
        assertEquals("forwarder", n.channelId)
        assertEquals(app.getString(R.string.notification_title), n.extras.getString(Notification.EXTRA_TITLE))
        // A second channel for review alerts exists alongside the forwarder channel.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("review"))

        // Seeds a stale heartbeat time and an old error, so both changes can be seen.
        prefs.run { lastHeartbeatAt = 0; lastError = "old" }
        // heartbeat returns null on success, updating the time and clearing the error.
        assertNull(ForwarderService.heartbeat(app))
        assertTrue(prefs.lastHeartbeatAt > 0 && prefs.lastError.isEmpty())

        // Cancels earlier work, so what runs next is the watchdog scheduled below.
        WorkManager.getInstance(app).cancelAllWork()
        SmsQueue(app).add(sms("NAGAD", "Tk 800 in. TrxID WDG800A1"))
        prefs.lastHeartbeatAt = 0
        WatchdogWorker.schedule(app)
        // The watchdog must flush the queued SMS, send a heartbeat and start the forwarder service
        // again, all within the settle timeout.
        TestEnv.settle {
            TestEnv.networkUp()
            SmsQueue(app).size() == 0 && prefs.lastHeartbeatAt > 0 &&
                shadowOf(app).peekNextStartedService()?.component?.className == ForwarderService::class.java.name
        }

        // Clearing the ledger's devices invalidates the token: the server answers 401, heartbeat
        // returns an error, and the phone ends up unpaired.
        s.ledger.devices.clear()
        assertNotNull(ForwarderService.heartbeat(app))
        assertFalse(prefs.isPaired)
    }

    /** History merges the server's list, sums up, opens details; Resend queues an unmatched item again. */
    @Test fun historyMergesDetailsAndResend() {
        val s = paired()
        val unmatched = sms("bKash", "Tk 9,000.00 in. TrxID HIS900B2")
        // The second SMS is expected to stay unmatched; both are recorded in local history before
        // upload.
        Forwarder.forward(app, listOf(sms("bKash", "Tk 500.00 in. TrxID HIS500A1"), unmatched))
        UploadWorker.flush(app)
        // Sent straight through ApiClient, so it reaches the server with no local history entry; a
        // list of three shows that the server's items are merged in.
        ApiClient(s.url, prefs.deviceToken).sendSms(sms("NAGAD", "Tk 800 in. TrxID LOST8001"))
        val a = openHistory()
        val list = a.findViewById<ListView>(R.id.history_list)
        TestEnv.settle { list.adapter.count == 3 }
        // The summary string is formatted with 3, 2 and 0, taken from the merged list.
        assertEquals(a.getString(R.string.history_summary, 3, 2, 0), a.findViewById<TextView>(R.id.history_summary).text.toString())
        // The test does not assume an order in the list and finds the unmatched item by id.
        val pos = (0 until 3).first { (list.adapter.getItem(it) as HistoryItem).id == unmatched.id }
        list.performItemClick(null, pos, pos.toLong())
        val d = TestEnv.dialog()!!
        // The detail dialog's title is the amount, formatted with grouping and two decimals.
        assertEquals("৳9,000.00", d.text(R.id.dialog_title))
        // Stopping the server first keeps the resent item from uploading, so it is still queued
        // for the assertions.
        s.stop()
        d.click(R.id.dialog_primary)
        assertEquals("queued", history(unmatched.id).status)
        assertEquals(listOf(unmatched.id), queued())
    }

    /** Recover explains, asks for READ_SMS, queues past inbox payments once each, reports the count. */
    @Test fun recoverQueuesInboxPaymentsOnce() {
        paired()
        Robolectric.setupContentProvider(InboxStandIn::class.java, "sms")
        val a = openHistory()
        val recover = a.findViewById<Button>(R.id.recover_button)
        recover.performClick()
        // Recover first explains itself; the permission request follows only after the dialog's
        // primary button.
        assertEquals(a.getString(R.string.recover_explain), shown())
        TestEnv.dialog()!!.click(R.id.dialog_primary)
        val req = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(READ_SMS), req.requestedPermissions)
        shadowOf(app).grantPermissions(READ_SMS)
        // The result is delivered by hand, with the request's own code.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        // Two rows are queued: the repeated payment counts once, and the outside sender and the
        // non-payment body are skipped.
        TestEnv.settle { shown() == a.getString(R.string.recover_done, 2) }
        assertEquals(setOf(InboxStandIn.PAY, InboxStandIn.PAY2), HistoryStore(app).all().map { it.body }.toSet())
        recover.performClick()
        // A second run finds both already in history and reports 0, adding nothing.
        TestEnv.settle { shown() == a.getString(R.string.recover_done, 0) }
        assertEquals(2, HistoryStore(app).all().size)
        // A failing inbox is reported as a warning, not with the success tone.
        InboxStandIn.failing = true
        recover.performClick()
        TestEnv.settle { shown() == "Inbox unavailable" }
        assertEquals(Dialogs.Tone.WARNING.color, TestEnv.dialog()!!.findViewById<ImageView>(R.id.dialog_icon).imageTintList!!.defaultColor)
    }

    /** SmsFilter's sender forms, TrxID labels and amount forms. */
    @Test fun smsFilterRules() {
        // Allowed entries keep their own spelling, including one with a plus and a space.
        val allowed = setOf("bKash", "16216", "+880 1711")
        // Matching ignores case, spaces and a leading plus, and returns the allowed entry's own
        // form; unknown and empty senders give null.
        assertEquals(listOf("bKash", "bKash", "16216", "+880 1711", null, null),
            listOf("bKash", "BKASH", " +16 216 ", "+880 1711", "Robi", "").map { SmsFilter.canonicalSender(it, allowed) })
        // Each accepted form pairs a variant of the TrxID label with an amount after Tk; accept
        // returns the allowed spelling even for lower-case input.
        for (b in listOf("TrxID A1 Tk 500", "Trx ID A1 Tk. 1,250.50", "TxnId A1 Tk:500", "Transaction ID A1 tk 5", "TranID A1 Tk 5"))
            assertEquals(b, "bKash", SmsFilter.accept("bkash", b, allowed))
        // Rejected: no TrxID label, an amount in BDT instead of Tk, an amount that is not a
        // number, and a label run into other letters.
        for (b in listOf("Tk 500 received", "TrxID A1 for BDT 500", "TrxID A1 Tk abc", "TrxIDX A1 Tk 500"))
            assertNull(b, SmsFilter.accept("bKash", b, allowed))
        // A valid payment body from an outside sender is still refused.
        assertNull(SmsFilter.accept("Robi", "TrxID A1 Tk 500", allowed))
    }

    /** UploadWorker.flush on success, duplicate, 422, 401 and offline. */
    @Test fun flushBranches() {
        val s = paired()
        val ok = sms("bKash", "Tk 500 in. TrxID FLU500A1")
        val bad = sms("upay", "Tk 100 in. TrxID FLU100B2")
        // Same body as ok and so the same TrxID: the server reports it as a duplicate of the first
        // and carries over its invoice.
        val dup = sms("bKash", ok.body)
        Forwarder.forward(app, listOf(ok, bad, dup))
        // flush returns true while the server answers, whatever each item's outcome, and false
        // when the server cannot be reached.
        assertTrue(UploadWorker.flush(app))
        // The 422 rejection keeps the server's message; the sent and duplicate items carry the
        // invoice and no message.
        assertEquals(listOf("sent INV-1001", "rejected Sender \"upay\" is not an allowed payment sender", "duplicate INV-1001"),
            listOf(ok, bad, dup).map { history(it.id).run { "$status $invoiceId$message" } })
        assertEquals(listOf<String>(), queued())

        // With the devices cleared, the next upload gets 401, which unpairs the phone but keeps
        // the item queued.
        s.ledger.devices.clear()
        val kept = sms("NAGAD", "Tk 800 in. TrxID FLU800C3")
        Forwarder.forward(app, listOf(kept))
        assertTrue(UploadWorker.flush(app))
        assertFalse(prefs.isPaired)
        assertEquals(listOf(kept.id), queued())

        // Ledger.pair removes each code once used, so pairing again needs a different code.
        TestEnv.pair(s, "R4T8W2ZD")
        s.stop()
        // With the server stopped, flush returns false, the item stays queued and the error is
        // stored.
        assertFalse(UploadWorker.flush(app))
        assertEquals(listOf(kept.id), queued())
        assertTrue(history(kept.id).status == "queued" && prefs.lastError.isNotEmpty())
    }

    /** ReviewAlerts raises on growth only, lowers its baseline on shrink, cancels at 0. */
    @Test fun reviewAlertCounting() {
        val real = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(real)
        // Cancels all notifications after each check, so each result reflects only that one update
        // call.
        fun raised(count: Int) = ReviewAlerts.update(app, count).let { nm.getNotification(3) != null }.also { real.cancelAll() }
        // 2 raises; 2 again does not; 1 lowers the baseline without raising; then 2 is growth
        // again and raises.
        assertEquals(listOf(true, false, false, true), listOf(2, 2, 1, 2).map(::raised))
        ReviewAlerts.update(app, 3)
        // The title carries the count.
        assertEquals("3 payments to review", nm.getNotification(3).extras.getString(Notification.EXTRA_TITLE))
        ReviewAlerts.update(app, 0)
        // A count of 0 cancels the notification.
        assertNull(nm.getNotification(3))
    }
}
