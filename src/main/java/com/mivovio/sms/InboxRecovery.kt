package com.mivovio.sms

import android.content.Context
import android.provider.Telephony
import java.util.UUID

/** Finds past payment SMS in the phone's inbox that were never forwarded. */
object InboxRecovery {

    /** Queues the inbox messages the filter keeps and the history lacks; returns how many. */
    fun recover(context: Context): Int {
        val allowed = Prefs(context).allowedSenders
        // Sender and body identify a message; the set also catches repeats within the inbox.
        val known = HistoryStore(context).all().map { it.sender to it.body }.toMutableSet()
        val found = mutableListOf<QueuedSms>()
        context.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
            null, null, "${Telephony.Sms.DATE} ASC"
        )?.use { c ->
            val address = c.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
            val bodyCol = c.getColumnIndexOrThrow(Telephony.Sms.BODY)
            val date = c.getColumnIndexOrThrow(Telephony.Sms.DATE)
            while (c.moveToNext()) {
                val body = c.getString(bodyCol) ?: continue
                val sender = SmsFilter.accept(c.getString(address), body, allowed) ?: continue
                if (!known.add(sender to body)) continue
                found += QueuedSms(UUID.randomUUID().toString(), sender, body, c.getLong(date), null)
            }
        }
        Forwarder.forward(context, found)
        return found.size
    }
}
