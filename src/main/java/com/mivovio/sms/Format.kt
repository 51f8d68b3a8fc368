package com.mivovio.sms

import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Shared display formats for amounts, wallets and server timestamps. */
object Format {

    /** Taka with US grouping and two decimals, as in the history: 1234.5 gives "৳1,234.50". */
    fun money(amount: Double): String = "৳" + NumberFormat.getNumberInstance(Locale.US).apply {
        maximumFractionDigits = 2; minimumFractionDigits = 2
    }.format(amount)

    /** Wallet logo; "16216" is the Rocket sender. Unknown providers get the SMS icon. */
    fun walletIcon(provider: String): Int = when (provider.lowercase(Locale.US)) {
        "bkash" -> R.drawable.ic_wallet_bkash
        "nagad" -> R.drawable.ic_wallet_nagad
        "rocket", "16216" -> R.drawable.ic_wallet_rocket
        "upay" -> R.drawable.ic_wallet_upay
        else -> R.drawable.ic_sms
    }

    /** Display name of a wallet; others get their first letter upper-cased, an empty one "—". */
    fun providerName(provider: String): String = when (provider.lowercase(Locale.US)) {
        "bkash" -> "bKash"
        "nagad" -> "Nagad"
        "rocket", "16216" -> "Rocket"
        "upay" -> "Upay"
        else -> provider.replaceFirstChar { it.uppercase() }.ifEmpty { "—" }
    }

    /** Relative time of an ISO-8601 timestamp ("5 min ago"), a date after a week; "" when unreadable. */
    fun ago(timestamp: String?): String {
        val then = runCatching { OffsetDateTime.parse(timestamp).toInstant() }.getOrNull() ?: return ""
        val s = (System.currentTimeMillis() - then.toEpochMilli()) / 1000
        return when {
            s < 60 -> "just now"
            s < 3600 -> "${s / 60} min ago"
            s < 86400 -> "${s / 3600} h ago"
            s < 7 * 86400 -> "${s / 86400} d ago"
            else -> DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)
                .withZone(ZoneId.systemDefault()).format(then)
        }
    }
}
