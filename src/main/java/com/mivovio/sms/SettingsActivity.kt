/*
 * Settings screen for a paired device: it fills the header from the cached overview JSON in Prefs
 * and wires each row to an action. onCreate binds the listeners once, while onResume re-checks
 * pairing and the app lock before render refreshes the labels, so render runs each time the screen
 * comes back to the front. Lock, PIN and unpair actions go through AppLock.authenticate callbacks.
 * Network work (ping, sync, server unpair) runs on a plain Thread and posts its dialog back with
 * runOnUiThread. Prefs is created in onCreate and read by every later method.
 */
package com.mivovio.sms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.util.Locale
import org.json.JSONObject

class SettingsActivity : Activity() {

    /**
     * Assigned in onCreate; as a lateinit property, any access before that throws.
     */
    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = Prefs(this)

        findViewById<TextView>(R.id.toolbar_title).setText(R.string.settings_title)
        findViewById<TextView>(R.id.toolbar_subtitle).setText(R.string.settings_sub)
        findViewById<View>(R.id.toolbar_back).setOnClickListener { finish() }

        findViewById<View>(R.id.set_update).setOnClickListener { UpdateUi.check(this, true) }
        findViewById<View>(R.id.set_test).setOnClickListener { testConnection() }
        findViewById<View>(R.id.set_sync).setOnClickListener { syncNow() }
        findViewById<View>(R.id.set_history).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        // Alterna o bloqueio — ligar confirma o método, desligar pede aprovação.
        findViewById<View>(R.id.set_lock).setOnClickListener { toggleLock() }
        // Trocar o PIN do app exige o desbloqueio atual (o dono do PIN é quem muda).
        findViewById<View>(R.id.set_pin).setOnClickListener { changePin() }
        findViewById<View>(R.id.set_permissions).setOnClickListener {
            // Opens the system app-details page for this package, where its permissions can be
            // managed.
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
            )
        }
        findViewById<View>(R.id.set_guide).setOnClickListener {
            startActivity(Intent(this, IntroActivity::class.java).putExtra("view_only", true))
        }
        findViewById<View>(R.id.set_support).setOnClickListener { open(getString(R.string.support_whatsapp_url)) }
        // The row does nothing when videoUrl returns null; render also hides it in that case.
        findViewById<View>(R.id.set_video).setOnClickListener { videoUrl()?.let { open(it) } }
        findViewById<View>(R.id.set_privacy).setOnClickListener {
            // An empty saved serverUrl falls back to the default_server resource before /privacy
            // is appended.
            val base = prefs.serverUrl.ifEmpty { getString(R.string.default_server) }
            open("$base/privacy")
        }
        findViewById<View>(R.id.set_disconnect).setOnClickListener { disconnect() }

        findViewById<TextView>(R.id.set_version).text =
            getString(R.string.set_version, BuildConfig.VERSION_NAME)
    }

    override fun onResume() {
        super.onResume()
        // Once the device is unpaired, the screen closes instead of rendering stale data.
        if (!prefs.isPaired) { finish(); return }
        // When guard returns true, the update prompt and render are skipped for this resume.
        if (AppLock.guard(this)) return

        // Uma atualização pendente aparece ao abrir as configurações.
        if (UpdateManager.isUpdateAvailable(this)) UpdateUi.show(this)
        render()
    }

    private fun render() {
        // A missing or malformed overview leaves overview null, and every field below then falls
        // back to Prefs or device values.
        val overview = runCatching { JSONObject(prefs.overviewJson) }.getOrNull()
        val merchantJson = overview?.optJSONObject("merchant")

        // Cabeçalho do estabelecimento: nome, inicial e plano da loja conectada.
        val merchant = merchantJson?.optString("name").orEmpty().ifEmpty { prefs.merchantName }
        findViewById<TextView>(R.id.set_merchant).text = merchant
        // For example, " acme" trims to "acme" and shows "A", while a blank name gives an empty
        // initial.
        findViewById<TextView>(R.id.set_initial).text =
            merchant.trim().take(1).uppercase(Locale.ROOT)

        // org.json's optString returns the text "null" for a JSON null, so that value is treated
        // like a missing plan.
        val planName = merchantJson?.optString("plan")?.takeIf { it.isNotEmpty() && it != "null" }
        val daysLeft =
            if (merchantJson == null || merchantJson.isNull("days_left")) null else merchantJson.optInt("days_left")
        // For example, plan Pro with days_left 12 uses plan_days with 12, with -1 uses
        // plan_expired, and with no days_left shows just Pro.
        findViewById<TextView>(R.id.set_plan).text = when {
            planName == null -> getString(R.string.plan_none)
            daysLeft == null -> planName
            daysLeft < 0 -> getString(R.string.plan_expired, planName)
            else -> getString(R.string.plan_days, planName, daysLeft)
        }

        val device = overview?.optJSONObject("device")
        // The device name falls back to Build.MODEL, and an empty Format.ago result shows a dash.
        findViewById<TextView>(R.id.set_device).text = getString(
            R.string.set_device,
            device?.optString("name").orEmpty().ifEmpty { Build.MODEL },
            Format.ago(device?.optString("paired_at")).ifEmpty { "—" }
        )

        // O vídeo só aparece se o servidor fornecer uma URL HTTPS.
        findViewById<View>(R.id.set_video).visibility =
            if (videoUrl() != null) View.VISIBLE else View.GONE

        // Reflete o método de bloqueio ativo e mostra a troca do PIN quando o app o usa.
        val secure = AppLock.isDeviceSecure(this)
        // With the lock on, a device without screen security means the app PIN; otherwise
        // biometrics are named when available, and the screen lock when not.
        findViewById<TextView>(R.id.set_lock).text = if (prefs.lockEnabled) {
            val mode = when {
                !secure -> R.string.lock_mode_pin
                AppLock.hasBiometrics(this) -> R.string.lock_mode_bio
                else -> R.string.lock_mode_screen
            }
            getString(R.string.set_lock_on, getString(mode))
        } else getString(R.string.set_lock_off)
        // The PIN change row shows only in app-PIN mode, that is, with the lock enabled on a
        // device without screen security.
        findViewById<View>(R.id.set_pin)
            .visibility = if (!secure && prefs.lockEnabled) View.VISIBLE else View.GONE
    }

    /** Ligar trava o método de desbloqueio; desligar pede aprovação antes. */
    private fun toggleLock() {
        if (prefs.lockEnabled) {
            // Turning the lock off takes two steps: a confirm dialog, then a successful
            // authenticate. Cancelling either step leaves the lock on.
            Dialogs.confirm(
                this, R.drawable.ic_lock, Dialogs.Tone.WARNING,
                getString(R.string.lock_off_title), getString(R.string.lock_off_text),
                getString(R.string.lock_off_button)
            ) {
                // On success both flags change together, and render updates the lock label and the
                // PIN row.
                AppLock.authenticate(this, getString(R.string.lock_off_title), getString(R.string.lock_text)) { ok ->
                    if (ok) { prefs.lockEnabled = false; prefs.lockSkipped = true; render() }
                }
            }
        } else {
            // One callback serves both setup paths; a false result changes nothing.
            val onResult: (Boolean) -> Unit = { ok ->
                if (ok) {
                    prefs.lockEnabled = true
                    prefs.lockSkipped = false
                    // Called right after the user has passed authenticate or createPin, before the
                    // labels refresh.
                    AppLock.markUnlocked()
                    render()
                    Dialogs.show(this, R.drawable.ic_check, Dialogs.Tone.SUCCESS, getString(R.string.lock_works), getString(R.string.lock_on_text))
                }
            }
            // Sem bloqueio de tela no aparelho, o app usa um PIN próprio.
            if (AppLock.isDeviceSecure(this)) {
                AppLock.authenticate(this, getString(R.string.setup_lock_title), getString(R.string.setup_lock_confirm), onResult)
            } else {
                AppLock.createPin(this, onResult)
            }
        }
    }

    /** Testa o desbloqueio e mostra o resultado. */
    private fun testLock() {
        AppLock.authenticate(this, getString(R.string.lock_title), getString(R.string.lock_text)) { ok ->
            Dialogs.show(
                this,
                if (ok) R.drawable.ic_check else R.drawable.ic_alert,
                if (ok) Dialogs.Tone.SUCCESS else Dialogs.Tone.WARNING,
                getString(if (ok) R.string.lock_works else R.string.lock_cancelled),
                null
            )
        }
    }

    /** Troca o PIN do app — só quem o conhece consegue trocá-lo. */
    private fun changePin() {
        // The current unlock must succeed before createPin runs, and a dialog appears only when
        // the new PIN is saved.
        AppLock.authenticate(this, getString(R.string.pin_change), getString(R.string.pin_enter_text)) { ok ->
            if (ok) AppLock.createPin(this) { saved ->
                if (saved) Dialogs.show(this, R.drawable.ic_check, Dialogs.Tone.SUCCESS, getString(R.string.pin_saved), null)
            }
        }
    }

    private fun testConnection() {
        // serverUrl is read on the UI thread before the worker starts.
        val base = prefs.serverUrl
        Thread {
            // Elapsed time runs until the UI-thread callback, so it includes the posting delay as
            // well as the ping.
            val start = System.currentTimeMillis()
            val err = try {
                ApiClient(base).ping()
                null
            } catch (e: Exception) {
                // Any exception is turned into message text by ApiClient.explain; a null err means
                // success.
                ApiClient.explain(e)
            }
            runOnUiThread {
                val ms = System.currentTimeMillis() - start
                Dialogs.show(
                    this,
                    if (err == null) R.drawable.ic_check else R.drawable.ic_wifi,
                    if (err == null) Dialogs.Tone.SUCCESS else Dialogs.Tone.DANGER,
                    getString(if (err == null) R.string.test_ok_title else R.string.test_failed_title),
                    if (err == null) getString(R.string.test_ok, ms) else err
                )
            }
        }.start()
    }

    private fun syncNow() {
        Thread {
            // Pending uploads are flushed before the heartbeat. The heartbeat returns null on
            // success or an error message to show.
            UploadWorker.flush(this)
            val err = ForwarderService.heartbeat(this)
            runOnUiThread {
                if (err == null) {
                    Dialogs.show(this, R.drawable.ic_check, Dialogs.Tone.SUCCESS, getString(R.string.sync_ok), getString(R.string.sync_ok_text))
                } else {
                    Dialogs.show(this, R.drawable.ic_alert, Dialogs.Tone.WARNING, getString(R.string.sync_failed), err)
                }
            }
        }.start()
    }

    /**
     * Desemparelhar exige desbloquear primeiro, senão a trava seria contornável
     * pelas configurações.
     */
    private fun disconnect() {
        AppLock.authenticate(this, getString(R.string.unpair_title), getString(R.string.unpair_auth)) { ok ->
            if (!ok) return@authenticate
            // The confirmation appears only after a successful unlock, and cancelling it keeps the
            // pairing.
            Dialogs.confirm(
                this, R.drawable.ic_logout, Dialogs.Tone.DANGER,
                getString(R.string.unpair_title), getString(R.string.unpair_confirm),
                getString(R.string.unpair)
            ) {
                Thread {
                    // The server-side unpair is best effort: any failure is swallowed, and the
                    // local pairing is still cleared after it.
                    runCatching { ApiClient(prefs.serverUrl, prefs.deviceToken).unpair() }
                    prefs.unpair()
                    prefs.lastError = ""
                    runOnUiThread {
                        // The service is stopped and SetupActivity starts with NEW_TASK and
                        // CLEAR_TASK, so the back stack holding settings is dropped.
                        ForwarderService.stop(this)
                        startActivity(
                            Intent(this, SetupActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        )
                        finish()
                    }
                }.start()
            }
        }
    }

    /** URL do vídeo no resumo salvo, aceita só quando for HTTPS. */
    private fun videoUrl(): String? {
        val url = runCatching {
            JSONObject(prefs.overviewJson).optString("setup_video_url")
        }.getOrNull()
        // optString gives an empty string for a missing key, which fails the https check just as
        // an http link does, so null is returned.
        return url?.takeIf { it.startsWith("https://") }
    }

    private fun open(url: String) {
        try {
            // If starting the view intent throws, for example when no app handles the URL, the URL
            // is shown in a dialog instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Dialogs.show(this, R.drawable.ic_info, Dialogs.Tone.INFO, url, null)
        }
    }
}
