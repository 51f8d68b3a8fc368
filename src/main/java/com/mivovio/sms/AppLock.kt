package com.mivovio.sms

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The app lock: the phone's own lock (biometrics or screen credential) when it has one,
 * otherwise the app's PIN, kept only as a salted SHA-256 hash.
 */
object AppLock {

    /** Unlocked for the life of this process; a fresh start is locked again. */
    @Volatile
    private var unlocked = false

    /** The phone has a screen lock (PIN, pattern, password). */
    fun isDeviceSecure(context: Context): Boolean =
        context.getSystemService(KeyguardManager::class.java).isDeviceSecure

    /** Biometrics are enrolled and usable. */
    fun hasBiometrics(context: Context): Boolean =
        context.getSystemService(BiometricManager::class.java)
            .canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    /** The lock can work: a device lock, or an app PIN. */
    fun isReady(context: Context): Boolean =
        isDeviceSecure(context) || Prefs(context).appPinHash.isNotEmpty()

    /** Ask the owner to unlock; [onResult] runs on the UI thread, false when cancelled. */
    fun authenticate(activity: Activity, title: String, text: String, onResult: (Boolean) -> Unit) {
        when {
            isDeviceSecure(activity) -> prompt(activity, title, text, onResult)
            Prefs(activity).appPinHash.isNotEmpty() -> askPin(activity, title, onResult)
            else -> onResult(true)
        }
    }

    /** Ask for a new app PIN twice and save its hash; [onResult] is false when cancelled. */
    fun createPin(activity: Activity, onResult: (Boolean) -> Unit) {
        val pin = pinField(activity, R.string.pin_hint)
        val repeat = pinField(activity, R.string.pin_repeat)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, 0, pad, 0)
            addView(pin)
            addView(repeat)
        }
        pinDialog(activity, activity.getString(R.string.pin_create_title), R.string.pin_create_text, box,
            R.string.pin_save, onResult) {
            val p = pin.text.toString()
            when {
                p.length < 4 -> { pin.error = activity.getString(R.string.pin_too_short); false }
                p != repeat.text.toString() -> { repeat.error = activity.getString(R.string.pin_mismatch); false }
                else -> {
                    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.hex()
                    val prefs = Prefs(activity)
                    prefs.appPinSalt = salt
                    prefs.appPinHash = hash(salt, p)
                    true
                }
            }
        }
    }

    /** Count this use of the app as unlocked. */
    fun markUnlocked() {
        unlocked = true
    }

    /** Open the lock screen when the lock is on and not yet passed; true means the caller stops. */
    fun guard(activity: Activity): Boolean {
        if (!Prefs(activity).lockEnabled || unlocked) return false
        activity.startActivity(Intent(activity, LockActivity::class.java))
        return true
    }

    private fun prompt(activity: Activity, title: String, text: String, onResult: (Boolean) -> Unit) {
        BiometricPrompt.Builder(activity)
            .setTitle(title)
            .setDescription(text)
            .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
            .build()
            .authenticate(CancellationSignal(), activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult(true)
                // A single failed try (onAuthenticationFailed) keeps the prompt open; errors end it.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onResult(false)
            })
    }

    private fun askPin(activity: Activity, title: String, onResult: (Boolean) -> Unit) {
        val field = pinField(activity, R.string.pin_hint)
        pinDialog(activity, title, R.string.pin_enter_text, field, R.string.unlock, onResult) {
            val prefs = Prefs(activity)
            val ok = hash(prefs.appPinSalt, field.text.toString()) == prefs.appPinHash
            if (!ok) {
                field.text.clear()
                field.error = activity.getString(R.string.pin_wrong)
            }
            ok
        }
    }

    /** A dialog that stays open until [check] passes or it is cancelled; reports once on close. */
    private fun pinDialog(
        activity: Activity, title: String, message: Int, view: View, button: Int,
        onResult: (Boolean) -> Unit, check: () -> Boolean
    ) {
        var ok = false
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setView(view)
            .setPositiveButton(button, null)
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener { onResult(ok) }
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (check()) {
                ok = true
                dialog.dismiss()
            }
        }
    }

    private fun pinField(activity: Activity, hint: Int) = EditText(activity).apply {
        setHint(hint)
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }

    private fun hash(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + pin).toByteArray()).hex()

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
