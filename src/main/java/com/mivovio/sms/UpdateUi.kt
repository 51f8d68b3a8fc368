/*
 * Runs the in-app update flow: check asks UpdateManager on a background thread, then on the UI
 * thread shows the update dialog, an error or an up-to-date notice. The error and up-to-date
 * notices appear only for manual checks. The dialog's positive button calls start, which either
 * installs a file that was already downloaded or launches one worker thread. That worker pushes
 * percentages into the current dialog, then calls ready and install, or failed. The worker, file
 * and dialog fields live in the object and are shared by every activity, so a dialog reopened on
 * another screen picks up a running download through busy.
 */
package com.mivovio.sms

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import java.io.File
import java.lang.ref.WeakReference

/**
 * The one in-app update flow. Nothing installs without a click, and one shared
 * worker + one shared dialog means two overlapping downloads never run at once.
 * When a download/install fails it says so plainly and offers a browser download
 * instead of dead-ending.
 */
object UpdateUi {

    /**
     * Thread of the running download; busy is true only while it is alive, and start refuses to
     * launch another one.
     */
    private var worker: Thread? = null
    /**
     * Set only after a successful download; start installs it directly while the file still exists
     * instead of downloading again.
     */
    private var downloaded: File? = null
    private var dialog: Dialogs.Handle? = null
    /**
     * Held weakly so the object does not keep a closed activity alive; show compares it by
     * identity.
     */
    private var dialogOwner: WeakReference<Activity>? = null

    private val busy: Boolean
        get() = worker?.isAlive == true

    /** Ask the server for the latest release; prompt if a newer one exists. */
    fun check(
        activity: Activity,
        manual: Boolean,
        onDone: (() -> Unit)? = null
    ) {
        // A blank saved server URL falls back to the default server string resource.
        val server = Prefs(activity).serverUrl.ifEmpty { activity.getString(R.string.default_server) }
        Thread {
            val error: String? = try {
                UpdateManager.check(activity, server)
                null
            } catch (e: Exception) {
                ApiClient.explain(e)
            }
            activity.runOnUiThread {
                // A finishing activity gets nothing, not even onDone.
                if (activity.isFinishing) return@runOnUiThread
                onDone?.invoke()
                when {
                    // An available update wins over any error, and automatic checks stay silent
                    // unless an update is found.
                    UpdateManager.isUpdateAvailable(activity) -> show(activity)
                    manual && error != null -> Dialogs.show(
                        activity,
                        R.drawable.ic_wifi,
                        Dialogs.Tone.WARNING,
                        activity.getString(R.string.check_updates),
                        error
                    )
                    manual -> Dialogs.show(
                        activity,
                        R.drawable.ic_check,
                        Dialogs.Tone.SUCCESS,
                        activity.getString(R.string.up_to_date),
                        activity.getString(R.string.up_to_date_text, BuildConfig.VERSION_NAME)
                    )
                }
            }
        }.start()
    }

    /** Show the (single) update dialog for whatever the last check found. */
    fun show(activity: Activity) {
        if (!UpdateManager.isUpdateAvailable(activity) || activity.isFinishing) return
        // Already showing for this activity — nothing to do.
        if (dialog?.dialog?.isShowing == true && dialogOwner?.get() === activity) return
        // Replaces a dialog owned by another activity or no longer showing; runCatching swallows
        // any exception from dismissing it.
        runCatching { dialog?.dismiss() }

        val prefs = Prefs(activity)
        val notes = prefs.latestNotes.trim()
        // Builds a version line, a newline and the required-update note, then a blank line and the
        // notes only when the trimmed notes are non-empty.
        val msg = buildString {
            append(activity.getString(R.string.update_version, prefs.latestVersionName, BuildConfig.VERSION_NAME))
            append("\n")
            append(activity.getString(R.string.update_required_note))
            if (notes.isNotEmpty()) {
                append("\n\n")
                append(notes)
            }
        }
        // dismissOnPositive is false so the dialog stays open to show download progress and the
        // later install or retry button.
        val handle = Dialogs.show(
            activity,
            R.drawable.ic_download,
            Dialogs.Tone.UPDATE,
            activity.getString(R.string.update_title),
            msg,
            positive = activity.getString(R.string.update_now),
            onPositive = { d -> start(activity, d) },
            neutral = activity.getString(R.string.update_in_browser),
            onNeutral = { openInBrowser(activity) },
            dismissOnPositive = false,
            cancelable = true
        )
        dialog = handle
        dialogOwner = WeakReference(activity)

        // A download started from another screen is still running — show its live progress.
        if (busy) showBusy(activity, handle)
    }

    private fun showBusy(activity: Activity, handle: Dialogs.Handle) {
        // Disables the button and shows an indeterminate bar until the first percentage arrives.
        handle.primary.isEnabled = false
        handle.progress.visibility = View.VISIBLE
        handle.progress.isIndeterminate = true
        handle.primary.text = activity.getString(R.string.update_downloading_unknown)
    }

    /** Download the update for the dialog, or install an already downloaded file.
     *  Only ever one worker at a time. */
    private fun start(activity: Activity, handle: Dialogs.Handle) {
        // Taps during a running download are ignored.
        if (busy) return
        // Without install permission, this opens the settings screen and stops, so the user must
        // tap again after granting it.
        if (!UpdateManager.canInstall(activity)) {
            UpdateManager.openInstallPermissionSettings(activity)
            Toast.makeText(activity, activity.getString(R.string.update_allow_install_short), Toast.LENGTH_LONG).show()
            return
        }
        if (downloaded?.exists() == true) {
            install(activity, downloaded!!)
            return
        }

        showBusy(activity, handle)
        val t = Thread {
            try {
                val file = UpdateManager.download(activity) { pct ->
                    activity.runOnUiThread {
                        // Reads the current dialog field, not handle, so progress reaches
                        // whichever dialog show created last; a negative percentage leaves the bar
                        // indeterminate.
                        val d = dialog ?: return@runOnUiThread
                        if (pct >= 0) {
                            d.progress.isIndeterminate = false
                            d.progress.progress = pct
                            d.primary.text = activity.getString(R.string.update_downloading, pct)
                        }
                    }
                }
                downloaded = file
                activity.runOnUiThread {
                    ready(activity)
                    install(activity, file)
                }
            } catch (e: UpdateManager.SignatureMismatchException) {
                activity.runOnUiThread {
                    failed(activity, activity.getString(R.string.reinstall_text))
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    failed(activity, activity.getString(R.string.update_failed, ApiClient.explain(e)))
                }
            }
        }
        t.start()
        worker = t
    }

    /**
     * Relabels the button as install; a later tap goes through start and reuses the downloaded
     * file.
     */
    private fun ready(activity: Activity) {
        dialog?.let {
            it.progress.visibility = View.GONE
            it.primary.isEnabled = true
            it.primary.text = activity.getString(R.string.update_install)
        }
    }

    private fun failed(activity: Activity, message: String) {
        dialog?.let {
            it.progress.visibility = View.GONE
            it.primary.isEnabled = true
            it.primary.text = activity.getString(R.string.try_again)
            // Replaces the dialog text and adds the browser hint; the try-again button calls start
            // again.
            it.message.text = message + "\n\n" + activity.getString(R.string.update_browser_hint)
        }
    }

    private fun install(activity: Activity, file: File) {
        try {
            UpdateManager.install(activity, file)
        } catch (e: Exception) {
            // When the exception has no message, the failure text uses "install".
            failed(activity, activity.getString(R.string.update_failed, e.message ?: "install"))
        }
    }

    /**
     * If no app can open the URL, the URL itself is shown in a toast. After 600 ms show runs
     * again, and it returns early if the dialog is still showing for this activity.
     */
    private fun openInBrowser(activity: Activity) {
        val url = Prefs(activity).latestApkUrl
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(activity, url, Toast.LENGTH_LONG).show()
        }
        // Re-surface the dialog once the browser has had a moment to take over.
        activity.window?.decorView?.postDelayed({ show(activity) }, 600)
    }
}
