/*
 * Robolectric tests for the first-run flow and shared UI helpers: the four setup steps with their
 * permission, battery and lock pages, the intro pages opened from Settings, the Format helpers,
 * and the button wiring of Dialogs. Each test builds its activities through Robolectric and drives
 * them by clicking views. It then checks view text, started intents and the permissions the shadow
 * recorded. The permission callback is called by hand, because the test environment records a
 * request but never answers it.
 */
package com.mivovio.sms

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.app.Activity
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mivovio.sms.TestEnv.click
import com.mivovio.sms.TestEnv.text
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs on Robolectric so activities, views and Settings intents work on the JVM; each test builds
 * its own activities and no fields are shared between tests.
 */
@RunWith(RobolectricTestRunner::class)
class SetupGuideTest {

    /** SMS access missing → guide and app info; request, grant → BATTERY; skip → SECURITY; Back twice → PERMISSIONS. */
    @Test fun setupStepsForwardAndBack() {
        // setup() takes the activity through create, start and resume, so step 1 is already drawn
        // when the first assertion runs.
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // Joins the step counter and the title into one string, so one assertion checks both the
        // position and which page is showing.
        fun step() = a.findViewById<TextView>(R.id.step_label).text.toString() + " " +
            a.findViewById<TextView>(R.id.step_title).text
        fun click(id: Int) = a.findViewById<View>(id).performClick()
        assertEquals("Step 1 of 4 " + a.getString(R.string.setup_perm_title), step())
        // The list of four guide entries is present on the first arrival at step 1; the end of the
        // test checks that it is gone after navigating back.
        assertEquals(4, a.findViewById<LinearLayout>(R.id.guide_steps).childCount)
        assertEquals(a.getString(R.string.open_app_info), a.findViewById<TextView>(R.id.setup_secondary).text.toString())
        // On the permission step the secondary button opens the system details page for the app
        // instead of moving on.
        click(R.id.setup_secondary)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)

        // The primary button asks for all three permissions in a single request, in this order.
        click(R.id.setup_primary)
        val asked = shadowOf(a).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(RECEIVE_SMS, READ_SMS, POST_NOTIFICATIONS), asked.toList())
        // The grant is recorded on the shadow application before the callback, so any permission
        // check the activity makes afterwards sees them as granted.
        shadowOf(TestEnv.app).grantPermissions(*asked)
        // A zero-filled result array means every entry is PERMISSION_GRANTED.
        a.onRequestPermissionsResult(10, asked, IntArray(asked.size))
        assertEquals("Step 2 of 4 " + a.getString(R.string.setup_battery_title), step())
        // On the battery step the primary button starts the system request to ignore battery
        // optimisation and stays on that step.
        click(R.id.setup_primary)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)

        // Secondary skips the battery step without waiting for any result and moves on to the lock
        // step.
        click(R.id.setup_secondary)
        assertEquals("Step 3 of 4 " + a.getString(R.string.setup_lock_title), step())
        // Both the on-screen back control and the system Back go back one page, and Back at step 2
        // does not close the activity.
        click(R.id.setup_back)
        assertEquals("Step 2 of 4 " + a.getString(R.string.setup_battery_title), step())
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals("Step 1 of 4 " + a.getString(R.string.setup_perm_title), step())
        // Returning to step 1 does not show the guide list again.
        assertNull(a.findViewById<View>(R.id.guide_steps))
        assertFalse(a.isFinishing)
    }

    /** Settings → guide opens the view-only intro; Next through the four pages closes it, and so does Skip. */
    @Test fun guideFromSettingsPagesThroughAndCloses() {
        // Settings is opened with a server address and a device token already stored.
        Prefs(TestEnv.app).apply { serverUrl = "https://pay.example.com"; deviceToken = "t" }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.set_guide).performClick()
        // TestEnv.next checks that the started intent targets IntroActivity and builds the
        // activity from that intent, extras included.
        val intro = TestEnv.next(settings, IntroActivity::class.java)
        assertTrue(intro.intent.getBooleanExtra("view_only", false))
        // Each of the four pages shows its own title, and the activity stays open until Next is
        // pressed on the last page.
        for (title in listOf(R.string.intro_1_title, R.string.intro_2_title, R.string.intro_3_title, R.string.intro_4_title)) {
            assertFalse(intro.isFinishing)
            assertEquals(intro.getString(title), intro.findViewById<TextView>(R.id.intro_title).text.toString())
            intro.findViewById<View>(R.id.intro_next).performClick()
        }
        assertTrue(intro.isFinishing)
        // Paging through in view-only mode does not record the intro as seen.
        assertFalse(Prefs(TestEnv.app).introSeen)

        settings.findViewById<View>(R.id.set_guide).performClick()
        val again = TestEnv.next(settings, IntroActivity::class.java)
        // Skip on the first page closes it straight away.
        again.findViewById<View>(R.id.intro_skip).performClick()
        assertTrue(again.isFinishing)
    }

    /** Format: money rounding and grouping, wallet names and icons, relative times. */
    @Test fun formatRules() {
        assertEquals("৳1,234,567.50", Format.money(1234567.5))
        // The expected values fit half-to-even rounding: 0.125 drops to 0.12 and 0.375 rises to
        // 0.38, each landing on an even last digit. Both values are exact in binary, so no float
        // error is involved.
        assertEquals("৳0.12", Format.money(0.125))
        assertEquals("৳0.38", Format.money(0.375))
        // Sender codes are matched without regard to case, and a numeric code also maps to a
        // wallet; each pair checks the name and the icon together.
        assertEquals("bKash" to R.drawable.ic_wallet_bkash, Format.providerName("BKASH") to Format.walletIcon("BKASH"))
        assertEquals("Rocket" to R.drawable.ic_wallet_rocket, Format.providerName("16216") to Format.walletIcon("16216"))
        assertEquals("Upay" to R.drawable.ic_wallet_upay, Format.providerName("upay") to Format.walletIcon("upay"))
        // An unknown code falls back to its capitalised form with the generic SMS icon.
        assertEquals("Dbbl" to R.drawable.ic_sms, Format.providerName("dbbl") to Format.walletIcon("dbbl"))
        val now = Instant.now()
        // 330 seconds is 5.5 minutes and shows as 5, so minutes round down; three days and a
        // minute show in days.
        assertEquals("5 min ago", Format.ago(now.minusSeconds(330).toString()))
        assertEquals("3 d ago", Format.ago(now.minusSeconds(3 * 86400 + 60).toString()))
        // A timestamp that is old enough shows as day, short month and year instead of a relative
        // time.
        assertEquals("15 Jan 2020", Format.ago("2020-01-15T10:15:30Z"))
        // Null, empty, the text null and unparsable text all give an empty string rather than an
        // exception.
        for (bad in listOf(null, "", "null", "yesterday")) assertEquals("", Format.ago(bad))
    }

    /** Dialogs: primary acts and closes, secondary only closes, not cancelable stays, update form stays open, confirm's cancel. */
    @Test fun dialogButtonWiring() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        var ran = 0
        // Counts each run of the action in ran and has a secondary label; each call opens a new
        // dialog on the same plain Activity.
        fun plain() = Dialogs.show(a, R.drawable.ic_sms, Dialogs.Tone.BRAND, "T", "M", "Go", { ran++ }, "Later").dialog
        val d = plain()
        // With no third button given, the extra button is hidden.
        assertEquals(View.GONE, d.findViewById<View>(R.id.dialog_extra).visibility)
        d.click(R.id.dialog_primary)
        assertEquals(1, ran); assertFalse(d.isShowing)
        val s = plain()
        // The secondary button closes the dialog without running the action, so the count stays at
        // 1.
        s.click(R.id.dialog_secondary)
        assertEquals(1, ran); assertFalse(s.isShowing)

        // No message, no secondary label and cancelable false: the dialog falls back to an OK
        // primary label and hides the message and the secondary button.
        val fixed = Dialogs.show(a, R.drawable.ic_alert, Dialogs.Tone.DANGER, "T", null, cancelable = false).dialog
        assertEquals("OK", fixed.text(R.id.dialog_primary))
        assertEquals(View.GONE, fixed.findViewById<View>(R.id.dialog_message).visibility)
        assertEquals(View.GONE, fixed.findViewById<View>(R.id.dialog_secondary).visibility)
        // A non-cancelable dialog ignores Back and stays open until its primary button closes it.
        @Suppress("DEPRECATION") fixed.onBackPressed()
        assertTrue(fixed.isShowing)
        fixed.click(R.id.dialog_primary)
        assertFalse(fixed.isShowing)

        var got: Dialogs.Handle? = null
        var later = 0
        // When onPositive takes the Handle, the primary button leaves the dialog open; the neutral
        // button is the dialog_extra view and it does close the dialog.
        val h = Dialogs.show(a, R.drawable.ic_sms, Dialogs.Tone.UPDATE, "T", "M", positive = "Update",
            onPositive = { got = it }, neutral = "Later", onNeutral = { later++ })
        h.dialog.click(R.id.dialog_primary)
        assertSame(h, got); assertTrue(h.dialog.isShowing)
        h.dialog.click(R.id.dialog_extra)
        assertEquals(1, later); assertFalse(h.dialog.isShowing)

        // confirm supplies a Cancel secondary button that only dismisses, so the count is
        // unchanged.
        val c = Dialogs.confirm(a, R.drawable.ic_alert, Dialogs.Tone.WARNING, "T", "M", "Yes") { ran++ }.dialog
        assertEquals("Cancel", c.text(R.id.dialog_secondary))
        c.click(R.id.dialog_secondary)
        assertEquals(1, ran); assertFalse(c.isShowing)
    }
}
