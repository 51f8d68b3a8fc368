/*
 * Every setting lives in one private SharedPreferences file named "topay" and is exposed as a
 * typed property. Each getter reads its key directly, with an empty string, zero or false when the
 * key is absent. Each setter writes a single key through apply(). Pairing, forwarding status,
 * update metadata, first-run flags, PIN data and review counts all share this file. isPaired is
 * computed from two of these values, and unpair() removes only the pairing-specific keys.
 */
package com.mivovio.sms

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    /**
     * The constructor's context is not kept; only the preferences handle is stored.
     */
    private val sp: SharedPreferences = context.applicationContext
        .getSharedPreferences("topay", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = sp.getString("server_url", "") ?: ""
        set(v) = sp.edit().putString("server_url", v.trim().trimEnd('/')).apply()

    /**
     * An empty token makes isPaired false even if a server URL is stored.
     */
    var deviceToken: String
        get() = sp.getString("device_token", "") ?: ""
        set(v) = sp.edit().putString("device_token", v).apply()

    var merchantName: String
        get() = sp.getString("merchant_name", "") ?: ""
        set(v) = sp.edit().putString("merchant_name", v).apply()

    /** Senders we are willing to forward; [DEFAULT_SENDERS] until the server sends a list. */
    var allowedSenders: Set<String>
        get() = sp.getStringSet("allowed_senders", null) ?: DEFAULT_SENDERS
        set(v) = sp.edit().putStringSet("allowed_senders", v).apply()

    /**
     * Empty until something has been forwarded; it is paired with lastForwardedAt below.
     */
    var lastForwarded: String
        get() = sp.getString("last_forwarded", "") ?: ""
        set(v) = sp.edit().putString("last_forwarded", v).apply()

    /**
     * Epoch-millisecond style timestamp; 0 means none has been recorded.
     */
    var lastForwardedAt: Long
        get() = sp.getLong("last_forwarded_at", 0L)
        set(v) = sp.edit().putLong("last_forwarded_at", v).apply()

    /**
     * 0 until a heartbeat time is written.
     */
    var lastHeartbeatAt: Long
        get() = sp.getLong("last_heartbeat_at", 0L)
        set(v) = sp.edit().putLong("last_heartbeat_at", v).apply()

    /**
     * Pairing clears this to "" on success; a non-empty value is the most recent failure text.
     */
    var lastError: String
        get() = sp.getString("last_error", "") ?: ""
        set(v) = sp.edit().putString("last_error", v).apply()

    // --- App-update tracking ---
    var latestVersionCode: Int
        get() = sp.getInt("latest_version_code", 0)
        set(v) = sp.edit().putInt("latest_version_code", v).apply()

    /**
     * Empty when no update has been recorded.
     */
    var latestVersionName: String
        get() = sp.getString("latest_version_name", "") ?: ""
        set(v) = sp.edit().putString("latest_version_name", v).apply()

    var latestApkUrl: String
        get() = sp.getString("latest_apk_url", "") ?: ""
        set(v) = sp.edit().putString("latest_apk_url", v).apply()

    var latestNotes: String
        get() = sp.getString("latest_notes", "") ?: ""
        set(v) = sp.edit().putString("latest_notes", v).apply()

    /**
     * 0 when unknown, so no installed version code falls below it.
     */
    var latestMinSupported: Int
        get() = sp.getInt("latest_min_supported", 0)
        set(v) = sp.edit().putInt("latest_min_supported", v).apply()

    /** The versionCode we last showed an update notification for (avoids re-pinging). */
    var notifiedVersionCode: Int
        get() = sp.getInt("notified_version_code", 0)
        set(v) = sp.edit().putInt("notified_version_code", v).apply()

    // --- First-run state ---
    var disclosureAccepted: Boolean
        get() = sp.getBoolean("disclosure_accepted", false)
        set(v) = sp.edit().putBoolean("disclosure_accepted", v).apply()

    /** True once the user has been offered the battery prompt (allow or skip). */
    var batterySkipped: Boolean
        get() = sp.getBoolean("battery_skipped", false)
        set(v) = sp.edit().putBoolean("battery_skipped", v).apply()

    /**
     * Once set, this flag stays true until something writes false.
     */
    var introSeen: Boolean
        get() = sp.getBoolean("intro_seen", false)
        set(v) = sp.edit().putBoolean("intro_seen", v).apply()

    // --- App lock: PIN stored as hash + salt ---
    var lockEnabled: Boolean
        get() = sp.getBoolean("lock_enabled", false)
        set(v) = sp.edit().putBoolean("lock_enabled", v).apply()

    /** Lock step has been answered; kept separate from [lockEnabled]. */
    var lockSkipped: Boolean
        get() = sp.getBoolean("lock_skipped", false)
        set(v) = sp.edit().putBoolean("lock_skipped", v).apply()

    /**
     * Empty means no PIN has been stored; it is only meaningful together with appPinSalt.
     */
    var appPinHash: String
        get() = sp.getString("app_pin_hash", "") ?: ""
        set(v) = sp.edit().putString("app_pin_hash", v).apply()

    var appPinSalt: String
        get() = sp.getString("app_pin_salt", "") ?: ""
        set(v) = sp.edit().putString("app_pin_salt", v).apply()

    // --- Pending-review reporting ---
    var pendingReview: Int
        get() = sp.getInt("pending_review", 0)
        set(v) = sp.edit().putInt("pending_review", v).apply()

    /** The pendingReview value we last raised a notification for (avoid re-pinging). */
    var notifiedReview: Int
        get() = sp.getInt("notified_review", 0)
        set(v) = sp.edit().putInt("notified_review", v).apply()

    /** Last overview payload as raw JSON. */
    var overviewJson: String
        get() = sp.getString("overview_json", "") ?: ""
        set(v) = sp.edit().putString("overview_json", v).apply()

    /**
     * Both values must be non-empty. After unpair() removes the token this turns false, while
     * serverUrl stays available.
     */
    val isPaired: Boolean get() = serverUrl.isNotEmpty() && deviceToken.isNotEmpty()

    /**
     * Leaves server_url, allowed_senders, the update fields and the lock settings untouched. Only
     * the token, the merchant name and the cached overview and review counters are cleared.
     */
    fun unpair() {
        sp.edit().remove("device_token").remove("merchant_name")
            .remove("overview_json").remove("pending_review").remove("notified_review").apply()
    }

    companion object {
        /**
         * Set membership is case-sensitive, so "NAGAD"/"Nagad" and "upay"/"Upay" are separate
         * entries. These defaults apply only while the key is absent; a stored empty set is
         * returned as empty.
         */
        val DEFAULT_SENDERS = setOf("bKash", "NAGAD", "Nagad", "16216", "upay", "Upay")
    }
}
