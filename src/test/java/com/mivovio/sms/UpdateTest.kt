/*
 * Robolectric tests for in-app updates: the release check against the pay server, the dashboard
 * banner and dialog, the download that ends in the installer intent, the check from Settings, and
 * refusal of a package signed with another key. The class runs with two shadows from ApkShadows.
 * @Before gives the installed package the signing info of the default release file. UpdateUi keeps
 * a worker thread, a file and a dialog in static fields. @After therefore waits for the worker and
 * clears those fields by reflection before the next test starts.
 */
package com.mivovio.sms

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ProgressBar
import com.mivovio.sms.TestEnv.app
import com.mivovio.sms.TestEnv.click
import com.mivovio.sms.TestEnv.dialog
import com.mivovio.sms.TestEnv.settle
import com.mivovio.sms.TestEnv.text
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import paystub.PayServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkShadows.Incremental::class, ApkShadows.RealSigningInfo::class])
class UpdateTest {
    private var server: PayServer? = null

    /** The installed app carries the release key; installing unknown apps is allowed. */
    @Before fun installed() {
        val pm = app.packageManager
        val release = PayServer.loadDefault().getJSONObject("release").getString("apk")
        // Copies the signing certificates of the release file onto the installed package, so the
        // default release carries the same key as the app.
        shadowOf(pm).getInternalMutablePackageInfo(app.packageName).signingInfo =
            pm.getPackageArchiveInfo(release, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
        // Makes canRequestPackageInstalls report true.
        shadowOf(pm).setCanRequestPackageInstalls(true)
    }

    /** UpdateUi keeps its worker, file and dialog across tests: wait for the download, then clear. */
    @After fun stop() {
        server?.stop()
        val field = { n: String -> UpdateUi::class.java.getDeclaredField(n).apply { isAccessible = true } }
        (field("worker").get(null) as Thread?)?.join(8000)
        // Cleared only after the join, so nothing from this test's dialog or file carries over.
        for (n in listOf("worker", "downloaded", "dialog", "dialogOwner")) field(n).set(null, null)
    }

    /** Pairs with a replacement offering [code] (and [apk]) and opens the dashboard. */
    private fun dashboard(code: Int, apk: String? = null): MainActivity {
        val data = PayServer.loadDefault()
        // Only the version code, and the file path if given, change; the rest of the default
        // release stays.
        data.getJSONObject("release").put("version_code", code).apply { if (apk != null) put("apk", apk) }
        server = TestEnv.server(data).also { TestEnv.pair(it) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun updateDialog(): Dialog {
        // Waits for the update dialog, which appears after the dashboard's background check.
        settle { dialog()?.text(R.id.dialog_title) == app.getString(R.string.update_title) }
        return dialog()!!
    }

    /** A newer release → banner and dialog → Update now downloads with progress → installer. */
    @Test fun newerReleaseDownloadsAndReachesInstaller() {
        val main = dashboard(12)
        val d = updateDialog()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.update_section).visibility)
        d.click(R.id.dialog_primary)
        // The download runs on a worker; this polls until the installer activity has been started.
        settle { shadowOf(main).peekNextStartedActivity() != null }
        val installer = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("com.mivovio.sms.fileprovider", installer.data?.authority)
        // Progress ends at 100 and the primary button turns into the install action.
        assertEquals(100, d.findViewById<ProgressBar>(R.id.dialog_progress).progress)
        assertEquals(app.getString(R.string.update_install), d.text(R.id.dialog_primary))
    }

    /** No newer release → dashboard silent, Settings says up to date; server gone → the error. */
    @Test fun upToDateAndUnreachable() {
        val main = dashboard(11)
        // Waits for the check to store the server's code, then idles 300 ms more so that a late
        // dialog would still be caught.
        settle { Prefs(app).latestVersionCode == 11 }
        settle(300)
        assertNull(dialog())
        assertEquals(View.GONE, main.findViewById<View>(R.id.update_section).visibility)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val check = settings.findViewById<View>(R.id.set_update)
        check.performClick()
        settle { dialog()?.text(R.id.dialog_title) == app.getString(R.string.up_to_date) }
        dialog()!!.click(R.id.dialog_primary)
        // With the server stopped, the same button shows the check-updates title with the message
        // ApiClient.explain gives for an I/O failure.
        server!!.stop()
        check.performClick()
        settle { dialog()?.text(R.id.dialog_title) == app.getString(R.string.check_updates) }
        assertEquals(ApiClient.explain(java.io.IOException()), dialog()!!.text(R.id.dialog_message))
    }

    /** An update is a release newer than this build's code that names a file. */
    @Test fun updateNeedsNewerCodeAndFile() {
        val p = Prefs(app).apply { latestApkUrl = "http://127.0.0.1:1/files/a.apk" }
        // Only a code above this build's counts: 10 and 11 give false, 12 gives true.
        val seen = listOf(10, 11, 12).map { p.latestVersionCode = it; UpdateManager.isUpdateAvailable(app) }
        assertEquals(listOf(false, false, true), seen)
        // An empty file URL means no update, even with a newer code.
        p.latestApkUrl = ""
        assertFalse(UpdateManager.isUpdateAvailable(app))
    }

    /** A package signed with another key is refused and ends in the reinstall message. */
    @Test fun otherKeyEndsInReinstall() {
        // The release served here is other-key.apk, which is signed with a key different from the
        // installed package's.
        val main = dashboard(12, File("src/test/resources/other-key.apk").absolutePath)
        val d = updateDialog()
        d.click(R.id.dialog_primary)
        // The download finishes, the package is refused, and the message starts with the reinstall
        // text; no installer is started.
        settle { d.text(R.id.dialog_message).startsWith(app.getString(R.string.reinstall_text)) }
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
