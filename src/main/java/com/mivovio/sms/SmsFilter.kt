package com.mivovio.sms

/**
 * Decides whether an SMS deserves to be sent to the server at all.
 */
object SmsFilter {

    private val TRX = Regex("""\b(TrxID|TrxId|Trx ID|TxnID|TxnId|Txn ID|TranID|Transaction ID)\b""", RegexOption.IGNORE_CASE)
    private val AMOUNT = Regex("""Tk\.?\s*:?\s*[0-9][0-9,]*(\.[0-9]{1,2})?""", RegexOption.IGNORE_CASE)

    /**
     * The allowed sender a raw SMS sender resolves to, or null if it is
     * not an allowed sender. An exact match wins; otherwise a leading '+'
     * and spaces are dropped and the match is case-insensitive.
     */
    fun canonicalSender(raw: String?, allowed: Set<String>): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        // An exact match is tried first, so allowed entries written with '+' or spaces still
        // match.
        allowed.firstOrNull { it == s }?.let { return it }
        // For example, " +12 34 " becomes "1234" before the case-insensitive match.
        val stripped = s.removePrefix("+").replace(" ", "")
        return allowed.firstOrNull { it.equals(stripped, ignoreCase = true) }
    }

    /**
     * Both a transaction-id label and a Tk amount such as "Tk. 1,250.50" must appear.
     */
    fun looksLikeTransaction(body: String): Boolean =
        TRX.containsMatchIn(body) && AMOUNT.containsMatchIn(body)

    /** The filter as a whole: the canonical sender to forward, else null. */
    fun accept(rawSender: String?, body: String, allowed: Set<String>): String? {
        val canonical = canonicalSender(rawSender, allowed) ?: return null
        return if (looksLikeTransaction(body)) canonical else null
    }
}
