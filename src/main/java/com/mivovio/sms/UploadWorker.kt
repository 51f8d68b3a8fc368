package com.mivovio.sms

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Drains the queue to the pay server.
 *
 * It is enqueued with a CONNECTED network constraint and exponential backoff, so when
 * the network drops mid-flush WorkManager simply retries later — the message stays queued.
 */
class UploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // retry() reschedules with the exponential backoff set in enqueue.
        return if (flush(applicationContext)) Result.success() else Result.retry()
    }

    companion object {
        private const val NAME = "topay-upload"

        fun enqueue(context: Context) {
            // Backoff starts at 30 s and doubles per retry: 30, 60, 120 s and so on.
            val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // One unique chain: a new request runs after an unfinished one, or replaces it if that
            // one failed or was cancelled.
            WorkManager.getInstance(context).enqueueUniqueWork(
                NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
        }

        /**
         * Send every queued message. Returns false when sending should be retried later.
         * Synchronized, so concurrent callers never send the same queue at once.
         */
        @Synchronized
        fun flush(context: Context): Boolean {
            val prefs = Prefs(context)
            // Unpaired counts as done, so nothing is retried until pairing.
            if (!prefs.isPaired) return true

            val queue = SmsQueue(context)
            val history = HistoryStore(context)
            val api = ApiClient(prefs.serverUrl, prefs.deviceToken)

            // Messages are sent in queue order. The first transient failure stops the loop and
            // leaves the rest queued.
            for (sms in queue.all()) {
                try {
                    val res = api.sendSms(sms)
                    // Removed as soon as the server accepts it, before the history update.
                    queue.remove(sms.id)
                    val data = res.optJSONObject("data")
                    // An empty value or the literal "null" counts as no transaction id.
                    val trx = data?.optString("trx_id")?.takeIf { it.isNotEmpty() && it != "null" }
                    history.update(sms.id) { item ->
                        item.status = if (data?.optBoolean("duplicate") == true) "duplicate" else "sent"
                        item.serverId = data?.optLong("sms_id") ?: 0L
                        item.trxId = trx ?: ""
                        // A missing or JSON-null amount is stored as 0.0.
                        item.amount = if (data != null && !data.isNull("amount")) data.optDouble("amount", 0.0) else 0.0
                        item.parseStatus = data?.optString("parse_status").orEmpty()
                        item.invoiceId = data?.optString("matched_invoice")?.takeIf { it.isNotEmpty() && it != "null" } ?: ""
                        item.message = ""
                    }
                    prefs.lastForwarded =
                        "${sms.sender}: ${trx?.let { "TrxID $it" } ?: sms.body.take(60)}"
                    prefs.lastForwardedAt = System.currentTimeMillis()
                    prefs.lastError = ""
                } catch (e: ApiException) {
                    if (e.code == 422) {
                        // The server rejected this one message — drop it so it can't
                        // stall the queue forever, and record why.
                        history.update(sms.id) {
                            it.status = "rejected"
                            it.message = e.message ?: ""
                        }
                    }
                    when (e.code) {
                        401 -> {
                            // Device was revoked — stop and ask to re-pair.
                            prefs.lastError = "Device was revoked. Please pair again."
                            prefs.unpair()
                            // Returns true so no retry runs against a revoked device. Unsent
                            // messages stay queued.
                            return true
                        }
                        422 -> {
                            // 422 continues with the next message.
                            queue.remove(sms.id)
                            prefs.lastError = e.message ?: "Rejected by server"
                        }
                        else -> {
                            // Keep it queued and report false so the worker backs off
                            // and retries.
                            prefs.lastError = e.message ?: "Server error"
                            return false
                        }
                    }
                } catch (e: Exception) {
                    prefs.lastError = ApiClient.explain(e)
                    // Any non-API failure keeps the message queued and asks for a retry.
                    return false
                }
            }
            return true
        }
    }
}
