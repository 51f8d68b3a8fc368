/*
 * Drives pairing, the dashboard and the settings screen end to end against a PayServer stub
 * started fresh for each test from the default data with its release entry removed. Setup is
 * entered at the CONNECT step by granting SMS and notification permissions and marking the battery
 * and lock steps skipped; pairing then goes through typed fields, a scanned QR result or a topay
 * link. Assertions read both the app's Prefs and the stub's ledger, so each side of the exchange
 * is checked. The last two tests call Pairing and ApiClient.explain directly, with no activity.
 */
package com.mivovio.sms

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.mivovio.sms.TestEnv.app
import com.mivovio.sms.TestEnv.click
import com.mivovio.sms.TestEnv.settle
import com.mivovio.sms.TestEnv.text
import java.net.*
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import paystub.PayServer

@RunWith(RobolectricTestRunner::class)
class PairingDashboardSettingsTest {
    private lateinit var server: PayServer
    private val prefs get() = Prefs(app)

    @Before fun start() {
        server = TestEnv.server(PayServer.loadDefault().apply { remove("release") })
    }

    @After fun stop() { server.stop() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Each tap drains the main looper so work the click handler posts has run before the next
     * assertion.
     */
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun dialog() = TestEnv.dialog()!!
    /**
     * Taps, waits until a dialog shows, then returns it dismissed; its views stay readable for the
     * caller.
     */
    private fun Activity.answer(id: Int) = tap(id).let { settle { TestEnv.dialog() != null }; dialog().also { it.dismiss() } }
    /**
     * The same link shape is used for the QR scan and the deep link, pointing at the running stub.
     */
    private fun link(code: String) = "topay://pair?server=${server.url}&code=$code"

    /** Permissions granted, battery and lock steps answered: setup opens at CONNECT. */
    private fun setup(intent: Intent? = null): SetupActivity {
        shadowOf(app).grantPermissions(RECEIVE_SMS, READ_SMS, POST_NOTIFICATIONS)
        prefs.run { batterySkipped = true; lockSkipped = true }
        return Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()
    }

    private fun SetupActivity.pairWith(code: String) {
        findViewById<TextView>(R.id.server_url).text = server.url
        findViewById<TextView>(R.id.pair_code).text = code
        tap(R.id.setup_primary)
    }

    private fun SetupActivity.done() = text(R.id.step_title) == str(R.string.setup_done_title)

    /** Typed server and code; short code stays local, wrong code shows the server's message. */
    @Test fun pairByTypedCode() {
        val a = setup()
        a.tap(R.id.setup_secondary)
        // "K7Q-2M" normalises to five characters, too short: rejected locally, no progress shown
        // and nothing reaches the server.
        a.pairWith("K7Q-2M")
        assertEquals(str(R.string.enter_server_and_code), a.text(R.id.step_error))
        assertFalse(a.findViewById<View>(R.id.step_progress).isShown)

        // A well-formed but unknown code reaches the server; its error text is shown verbatim and
        // no device is registered.
        a.pairWith("ZZZZ-ZZZZ")
        settle { a.findViewById<View>(R.id.step_error).isShown }
        assertEquals("Invalid or expired pairing code", a.text(R.id.step_error))
        assertTrue(server.ledger.devices.isEmpty())

        // Lower case and spaces are normalised before sending. On success the token equals the
        // ledger's only device, the merchant and allowed senders come from the server, the
        // forwarding service starts and both unique works are enqueued.
        a.pairWith("k7q2 m9xp")
        settle { a.done() }
        val (token, device) = server.ledger.devices.entries.single()
        assertEquals(token, prefs.deviceToken)
        assertEquals("Rahman Traders", prefs.merchantName)
        assertEquals(setOf("bKash", "NAGAD", "16216"), prefs.allowedSenders)
        assertTrue(device.lastSeen > 0)
        assertEquals(ForwarderService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        for (name in listOf("topay-watchdog", "topay-upload"))
            assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single().state)
    }

    /** Scan starts the scanner; an invalid payload shows the dialog, a topay: URI pairs at once. */
    @Test fun pairByQrScan() {
        val a = setup()
        fun scan(contents: String) {
            a.tap(R.id.setup_primary)
            val request = shadowOf(a).nextStartedActivityForResult
            // The scanner is started for a result with this request code, and its answer is fed
            // back under SCAN_RESULT.
            assertEquals(49374, request.requestCode)
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
        }
        // A URI that is not a topay pairing link opens the invalid-QR dialog and leaves the app
        // unpaired; a valid link pairs without pressing Pair.
        scan("https://example.com/pay")
        assertEquals(str(R.string.invalid_qr_title), dialog().text(R.id.dialog_title))
        dialog().click(R.id.dialog_primary)
        assertFalse(prefs.isPaired)

        scan(link("r4t8-w2zd"))
        settle { a.done() }
        assertEquals(server.ledger.devices.keys.single(), prefs.deviceToken)
    }

    /** A topay: link fills server and normalised code on CONNECT and waits for Pair. */
    @Test fun deepLinkFillsConnectStep() {
        // The link's "h3n6-b5vc" shows as H3N6B5VC, and no device is registered because a link
        // only fills the fields.
        val a = setup(Intent(Intent.ACTION_VIEW, Uri.parse(link("h3n6-b5vc"))))
        assertEquals(str(R.string.setup_connect_title), a.text(R.id.step_title))
        assertTrue(a.findViewById<View>(R.id.manual_section).isShown)
        assertEquals(server.url, a.text(R.id.server_url))
        assertEquals("H3N6B5VC", a.text(R.id.pair_code))
        assertTrue(server.ledger.devices.isEmpty())
    }

    /** The dashboard shows what the replacement computed; unpaired there, the revoked dialog. */
    @Test fun dashboardShowsServerTotalsThenRevoked() {
        TestEnv.pair(server)
        // One queued bKash SMS is flushed to the server before the dashboard opens; the totals
        // shown then come back from the server: 1000 today, one payment, one recent row with its
        // TrxID and 3 to review.
        SmsQueue(app).add(QueuedSms("s1", "bKash", "Received Tk 1,000.00 from 01712345678. TrxID BX7K2M9Q4P", System.currentTimeMillis(), null))
        assertTrue(UploadWorker.flush(app))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { main.text(R.id.stat_review) == "3" }
        assertEquals("Rahman Traders", main.text(R.id.merchant_name))
        assertEquals(Format.money(1000.0), main.text(R.id.stat_today_amount))
        assertEquals(str(R.string.stat_payments, 1), main.text(R.id.stat_today_count))
        val recent = main.findViewById<ViewGroup>(R.id.recent_list)
        assertEquals(1, recent.childCount)
        assertEquals("TrxID BX7K2M9Q4P", recent.findViewById<TextView>(R.id.pay_trx).text)

        // The token is revoked on the server and the looper clock advanced 20 s, so the
        // dashboard's next check meets the revoked state; the dialog cannot be cancelled and its
        // button leads to setup with pairing cleared.
        server.ledger.unpair(prefs.deviceToken)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        settle { TestEnv.dialog() != null }
        val dialog = dialog()
        assertEquals(str(R.string.revoked_title), dialog.text(R.id.dialog_title))
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.click(R.id.dialog_primary)
        TestEnv.next(main, SetupActivity::class.java)
        assertFalse(prefs.isPaired)
    }

    /** Settings shows the account; test connection, sync now, disconnect revoking the token. */
    @Test fun settingsTestSyncDisconnect() {
        TestEnv.pair(server)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the dashboard has stored the overview before opening settings.
        settle { prefs.overviewJson.isNotEmpty() }
        main.tap(R.id.settings_button)
        val s = TestEnv.next(main, SettingsActivity::class.java)
        assertEquals("Rahman Traders", s.text(R.id.set_merchant))
        assertEquals(str(R.string.plan_days, "Business", 23), s.text(R.id.set_plan))
        assertTrue(s.text(R.id.set_device).contains(server.ledger.devices.values.single().name))
        assertEquals(str(R.string.set_version, "2.6.0"), s.text(R.id.set_version))

        // Test connection reports success with the measured time in milliseconds; sync now reports
        // sync_ok.
        s.answer(R.id.set_test).let {
            assertEquals(str(R.string.test_ok_title), it.text(R.id.dialog_title))
            assertTrue(it.text(R.id.dialog_message).matches(Regex("The server answered in \\d+ ms.")))
        }
        assertEquals(str(R.string.sync_ok), s.answer(R.id.set_sync).text(R.id.dialog_title))

        // The token is kept before disconnecting; a heartbeat with it afterwards gets 401, showing
        // the server revoked it and the app did not merely forget it.
        val token = prefs.deviceToken
        s.tap(R.id.set_disconnect)
        dialog().click(R.id.dialog_primary)
        settle { s.isFinishing }
        TestEnv.next(s, SetupActivity::class.java)
        assertFalse(prefs.isPaired)
        assertEquals(401, assertThrows(ApiException::class.java) { ApiClient(server.url, token).heartbeat() }.code)
    }

    /** Test connection against a stopped server shows the network's message. */
    @Test fun testConnectionError() {
        TestEnv.pair(server)
        // With the server stopped the test request cannot connect, so the network's own message is
        // shown.
        server.stop()
        val d = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().answer(R.id.set_test)
        assertEquals(str(R.string.test_failed_title), d.text(R.id.dialog_title))
        assertTrue(d.text(R.id.dialog_message).startsWith("Cannot reach the server"))
    }

    /** Rules: QR/link parsing and input normalisation. */
    @Test fun pairingParseAndNormalise() {
        // parse accepts JSON or a topay URI, even with surrounding spaces, and returns the code as
        // written; another scheme, a missing code or a blank gives null.
        assertEquals("https://a.bd" to "K7Q2M9XP", Pairing.parse("""{"server":"https://a.bd","code":"K7Q2M9XP"}"""))
        assertEquals("https://a.bd" to "k7q2-m9xp", Pairing.parse(" topay://pair?server=https://a.bd&code=k7q2-m9xp "))
        for (bad in listOf("https://a.bd/pair?server=x&code=y", "topay://pair?server=https://a.bd", " ")) assertNull(Pairing.parse(bad))
        // normaliseServer trims, adds https when no scheme is given, drops a trailing slash, keeps
        // an explicit http with port, and turns a blank into an empty string.
        assertEquals("https://a.bd", Pairing.normaliseServer(" a.bd/ "))
        assertEquals("http://localhost:8000", Pairing.normaliseServer("http://localhost:8000/"))
        assertEquals("", Pairing.normaliseServer("  "))
        // normaliseCode upper-cases and removes spaces and dashes.
        assertEquals("K7Q2M9XP", Pairing.normaliseCode(" k7q2 -m9xp"))
    }

    /** Rules: the one line shown for each kind of failure. */
    @Test fun explainFailures() {
        // An ApiException's own message is shown as is; network exceptions map to fixed lines,
        // checked here by their start.
        assertEquals("No such code", ApiClient.explain(ApiException(400, "No such code")))
        mapOf(UnknownHostException("x") to "The server address could not", SocketTimeoutException("x") to "The server took too long",
            ConnectException("x") to "Cannot reach the server").forEach { (e, line) -> assertTrue(ApiClient.explain(e).startsWith(line)) }
    }
}
