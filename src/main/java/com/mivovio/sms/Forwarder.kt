package com.mivovio.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.util.UUID

/** Receives incoming SMS and passes the payment ones from allowed senders on to the server. */
class Forwarder : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val allowed = Prefs(context).allowedSenders
        val slot = intent.extras?.let { e -> SLOT_KEYS.firstOrNull { e.containsKey(it) }?.let { e.getInt(it) } }
        // The parts of a multipart SMS arrive together and share the sender.
        val kept = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            .groupBy { it.originatingAddress }
            .mapNotNull { (raw, parts) ->
                val body = parts.joinToString("") { it.messageBody.orEmpty() }
                SmsFilter.accept(raw, body, allowed)?.let { sender ->
                    QueuedSms(UUID.randomUUID().toString(), sender, body, parts[0].timestampMillis, slot)
                }
            }
        forward(context, kept)
    }

    companion object {
        private val SLOT_KEYS = listOf("android.telephony.extra.SLOT_INDEX", "slot")

        /** Queues [item] again under its own id, back to "queued", and has it sent. */
        fun resend(context: Context, item: HistoryItem) =
            forward(context, listOf(QueuedSms(item.id, item.sender, item.body, item.receivedAt, null)))

        /** Adds [list] to the queue and to the history as "queued", then starts the upload. */
        fun forward(context: Context, list: List<QueuedSms>) {
            if (list.isEmpty()) return
            SmsQueue(context).add(*list.toTypedArray())
            HistoryStore(context).add(
                *list.map { HistoryItem(it.id, it.sender, it.body, it.receivedAt, "queued") }.toTypedArray()
            )
            UploadWorker.enqueue(context)
        }
    }
}
