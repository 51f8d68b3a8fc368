/*
 * Exercises the app lock and the payment review screen through real activities under Robolectric,
 * against a PayServer stub paired through TestEnv. relock runs before each test and clears
 * AppLock's private static unlocked flag by reflection, so an unlock never carries from one test
 * into the next; the PIN test also calls it mid-test. Device security is toggled on the shadow
 * KeyguardManager, PIN dialogs are answered through the latest AlertDialog, and biometric prompts
 * are resolved through ShadowBiometricPrompt.
 */
package com.mivovio.sms

import android.Manifest
import android.app.AlertDialog
import android.app.KeyguardManager
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.mivovio.sms.TestEnv.app
import com.mivovio.sms.TestEnv.click
import com.mivovio.sms.TestEnv.settle
import com.mivovio.sms.TestEnv.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import paystub.PayServer

@RunWith(RobolectricTestRunner::class)
class LockAndReviewTest {
    /**
     * Null in tests that start no server; stop then does nothing.
     */
    private var server: PayServer? = null
    private val prefs get() = Prefs(app)

    @Before fun relock() {
        // Passing null to setBoolean works only because the field is static.
        AppLock::class.java.getDeclaredField("unlocked").apply { isAccessible = true }.setBoolean(null, false)
    }

    @After fun stop() { server?.stop() }

    private fun deviceLock(on: Boolean) =
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)

    private fun idle() = settle(0)

    /** Types [pins] into the latest PIN dialog's fields, presses its positive button; returns the fields. */
    private fun pin(vararg pins: String): List<EditText> {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val v = shadowOf(d).view
        // A lone EditText is the one-field unlock dialog; otherwise the view is a group whose
        // first two children are the PIN and its confirmation. zip pairs fields and pins by
        // position, so extra fields or extra pins are ignored.
        val fields = if (v is EditText) listOf(v) else (v as ViewGroup).let { g -> List(2) { g.getChildAt(it) as EditText } }
        fields.zip(pins).forEach { (f, p) -> f.setText(p) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return fields
    }

    private fun TextView.str() = text.toString()

    /** PIN creation checks, the lock screen over a screen, wrong and right PIN, lock off behind confirm and unlock. */
    @Test fun appLockWithPin() {
        server = TestEnv.server().also { TestEnv.pair(it) }
        val first = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        first.findViewById<TextView>(R.id.set_lock).performClick()
        assertEquals(app.getString(R.string.pin_too_short), pin("12", "12")[0].error)
        assertEquals(app.getString(R.string.pin_mismatch), pin("1234", "1235")[1].error)
        assertFalse(prefs.lockEnabled)
        pin("1234", "1234")
        // The stored hash must exist and must not hold the PIN digits in the clear.
        assertTrue(prefs.lockEnabled && prefs.appPinHash.isNotEmpty() && !prefs.appPinHash.contains("1234"))
        assertEquals(app.getString(R.string.set_lock_on, app.getString(R.string.lock_mode_pin)),
            first.findViewById<TextView>(R.id.set_lock).str())

        // Clearing the flag makes the next screen come up locked, even though the PIN was just
        // set.
        relock()
        val ctl = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val screen = ctl.get()
        // Opening a screen while locked starts LockActivity instead, and the merchant name stays
        // empty until the unlock.
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(LockActivity::class.java.name, intent.component?.className)
        assertEquals("", screen.findViewById<TextView>(R.id.set_merchant).str())
        // Built from that started intent, LockActivity asks for the unlock in its first onResume,
        // so the latest dialog is the one-field PIN dialog.
        val lock = Robolectric.buildActivity(LockActivity::class.java, intent).setup().get()
        // A wrong PIN sets an error on the field and leaves the lock screen open; the right one
        // finishes it.
        assertEquals(app.getString(R.string.pin_wrong), pin("9999")[0].error)
        assertFalse(lock.isFinishing)
        pin("1234")
        assertTrue(lock.isFinishing)
        // Pausing and resuming the covered screen checks that, once unlocked, it starts no second
        // lock screen and loads the account.
        ctl.pause().resume()
        assertNull(shadowOf(screen).nextStartedActivity)
        assertEquals("Rahman Traders", screen.findViewById<TextView>(R.id.set_merchant).str())

        val row = screen.findViewById<TextView>(R.id.set_lock)
        row.performClick()
        // Turning the lock off asks for confirmation, then the PIN; the negative button cancels
        // and the lock stays on, while the second round enters the PIN and turns it off.
        TestEnv.dialog()!!.click(R.id.dialog_primary)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(prefs.lockEnabled)
        row.performClick()
        TestEnv.dialog()!!.click(R.id.dialog_primary)
        pin("1234")
        assertFalse(prefs.lockEnabled)
        assertEquals(app.getString(R.string.set_lock_off), row.str())
    }

    /** Cards told apart, a cancelled device-lock prompt sends nothing, approve reaches the server and reloads. */
    @Test fun reviewApprovesBehindDeviceLock() {
        // INV-1006 is marked partly paid in the stub's data before the server starts, so the
        // review list holds one partial and one waiting card.
        val data = PayServer.loadDefault()
        val invoices = data.getJSONArray("invoices")
        (0 until invoices.length()).map { invoices.getJSONObject(it) }
            .first { it.optString("invoice_id") == "INV-1006" }.put("status", "partial").put("paid_amount", 500)
        server = TestEnv.server(data).also { TestEnv.pair(it) }
        deviceLock(true)
        // Reads an invoice's status from the server's ledger, where an approval lands.
        fun status(id: String) = server!!.ledger.invoices.first { it.optString("invoice_id") == id }.optString("status")

        val review = Robolectric.buildActivity(ReviewActivity::class.java).setup().get()
        val list = review.findViewById<LinearLayout>(R.id.review_list)
        // Waits until both cards have been loaded from the server.
        settle { list.childCount == 2 }
        fun card(i: Int) = list.getChildAt(i)
        // Partial comes first, then waiting; card 1 is therefore INV-1007, as the status checks
        // below assume.
        assertEquals(listOf(R.string.review_status_partial, R.string.review_status_waiting).map(app::getString),
            List(2) { card(it).findViewById<TextView>(R.id.rv_status).str() })
        assertEquals(2, prefs.pendingReview)

        card(1).findViewById<TextView>(R.id.rv_approve).performClick()
        TestEnv.dialog()!!.click(R.id.dialog_primary)
        // With a secure device, approving goes through a biometric prompt; cancelling it sends
        // nothing, so INV-1007 stays pending.
        ShadowBiometricPrompt.cancelCurrentSession()
        settle(300)
        assertEquals("pending", status("INV-1007"))

        card(1).findViewById<TextView>(R.id.rv_approve).performClick()
        TestEnv.dialog()!!.click(R.id.dialog_primary)
        // A successful prompt sends the approval: the invoice becomes paid, its card leaves the
        // list, the count falls from 2 to 1 and the remaining card is the partial one.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle { list.childCount == 1 }
        assertEquals("paid", status("INV-1007"))
        assertEquals(app.getString(R.string.review_approved), TestEnv.dialog()!!.text(R.id.dialog_title))
        assertEquals(app.getString(R.string.review_status_partial), card(0).findViewById<TextView>(R.id.rv_status).str())
        assertEquals(1, prefs.pendingReview)
    }

    /** The setup SECURITY step's three ways: device lock, app PIN, skip. */
    @Test fun setupSecurityStep() {
        // With SMS and notification permissions granted and the battery step skipped, setup opens
        // at the security step; each run resets lockEnabled and checks that title first.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.POST_NOTIFICATIONS)
        prefs.batterySkipped = true
        fun setup(secure: Boolean) = run {
            deviceLock(secure)
            prefs.lockEnabled = false
            Robolectric.buildActivity(SetupActivity::class.java).setup().get().also {
                assertEquals(app.getString(R.string.setup_lock_title), it.findViewById<TextView>(R.id.step_title).str())
            }
        }
        fun SetupActivity.at() = findViewById<TextView>(R.id.step_title).str()
        val connect = app.getString(R.string.setup_connect_title)

        // Secure device, primary button: a cancelled prompt shows the failure line and stays;
        // success enables the lock and moves to CONNECT.
        var s = setup(true)
        s.findViewById<TextView>(R.id.setup_primary).performClick()
        ShadowBiometricPrompt.cancelCurrentSession()
        idle()
        assertEquals(app.getString(R.string.setup_lock_failed), s.findViewById<TextView>(R.id.step_error).str())
        s.findViewById<TextView>(R.id.setup_primary).performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertTrue(prefs.lockEnabled)
        assertEquals(connect, s.at())

        // Without a device lock the secondary button asks for an app PIN; matching entries enable
        // the lock and move on.
        s = setup(false)
        s.findViewById<TextView>(R.id.setup_secondary).performClick()
        pin("4321", "4321")
        assertTrue(prefs.lockEnabled && prefs.appPinHash.isNotEmpty())
        assertEquals(connect, s.at())

        // With a device lock the secondary button skips: lockSkipped is set, the lock stays off
        // and setup moves on.
        s = setup(true)
        s.findViewById<TextView>(R.id.setup_secondary).performClick()
        assertTrue(prefs.lockSkipped && !prefs.lockEnabled)
        assertEquals(connect, s.at())
    }
}
