package com.mivovio.sms

/**
 * One SMS waiting for the server: sender, body, when it arrived and on
 * which SIM slot, if known.
 */
data class QueuedSms(
    val id: String,
    val sender: String,
    val body: String,
    val receivedAt: Long,
    val simSlot: Int?
)
