// Stand-in for the merchant's pay server, used to run and test the app here.
// This file holds the server's state and rules; PayServer.kt puts them on HTTP.
package paystub

import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** A refused request: [code] is the HTTP status, the message goes back as {"message": ...}. */
class Refused(val code: Int, message: String) : Exception(message)

/**
 * The merchant's state in memory, loaded from the data file: pairing codes, devices and their
 * tokens, invoices, the SMS received and the payments they brought.
 */
class Ledger(data: JSONObject) {

    /** A paired phone and what it sent. */
    class Device(val name: String, val pairedAt: Long) {
        var lastSeen = 0L
        val sms = mutableListOf<JSONObject>()
    }

    /** Money that arrived: by an SMS, or by a person approving a customer's reported payment. */
    private class Payment(val method: String, val amount: Double, val paid: Double, val trx: String, val at: Long)

    private val merchant = data.getJSONObject("merchant")
    private val wallets = data.optJSONArray("wallets") ?: JSONArray()
    /** Allowed SMS sender → the wallet method its payments belong to. */
    private val senders = data.getJSONObject("allowed_senders")
    private val codes = strings(data.optJSONArray("pairing_codes")).map(::normalise).toMutableSet()
    private val release = data.optJSONObject("release")
    private val video = data.optString("setup_video_url")
    private val payments = mutableListOf<Payment>()
    private val byTrx = mutableMapOf<String, JSONObject>()
    private val random = SecureRandom()
    private var nextSmsId = 1L

    /** Open, pending (customer-reported), partial, paid and rejected invoices. */
    val invoices = data.optJSONArray("invoices").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) } }
    /** Paired devices by token; unpairing removes the entry, so the token stops working. */
    val devices = mutableMapOf<String, Device>()

    /** The release file to serve, if one is named. */
    val apk: String get() = release?.optString("apk").orEmpty()

    fun pair(code: String, deviceName: String): JSONObject {
        if (!codes.remove(normalise(code))) throw Refused(400, "Invalid or expired pairing code")
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        devices[token] = Device(deviceName.ifBlank { "Phone" }, now())
        return JSONObject().put("device_token", token).put("merchant_name", merchant.optString("name"))
            .put("allowed_senders", JSONArray(senders.keys().asSequence().toList()))
    }

    fun device(token: String): Device =
        devices[token] ?: throw Refused(401, "This device is not paired with the server. Please pair it again.")

    fun unpair(token: String): JSONObject {
        device(token)
        devices.remove(token)
        return JSONObject().put("unpaired", true)
    }

    fun heartbeat(device: Device): JSONObject {
        device.lastSeen = now()
        return JSONObject().put("last_seen", iso(device.lastSeen))
    }

    /** Parse, deduplicate and match one forwarded SMS, and record it in the device's history. */
    fun sms(device: Device, req: JSONObject): JSONObject {
        val raw = req.optString("sender").trim()
        val sender = senders.keys().asSequence().firstOrNull { it.equals(raw.removePrefix("+"), true) }
            ?: throw Refused(422, "Sender \"$raw\" is not an allowed payment sender")
        val body = req.optString("body")
        val trx = TRX.find(body)?.groupValues?.get(1)
        val amount = AMOUNT.find(body)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
        val receivedAt = req.optLong("received_at").takeIf { it > 0 } ?: now()
        val first = trx?.let { byTrx[it.uppercase()] }
        val rec = JSONObject().put("client_id", req.opt("client_id") ?: JSONObject.NULL).put("sender", sender)
            .put("body", body).put("received_at", receivedAt)
        if (first != null) {
            rec.put("status", "duplicate")
            for (k in listOf("sms_id", "trx_id", "amount", "parse_status", "invoice_id")) rec.put(k, first.get(k))
        } else {
            val parsed = trx != null && amount != null
            rec.put("sms_id", nextSmsId++).put("status", "sent").put("trx_id", trx ?: "").put("amount", amount ?: 0.0)
                .put("parse_status", if (parsed) "parsed" else "failed")
                .put("invoice_id", if (parsed) settle(senders.getString(sender), trx!!, amount!!, receivedAt) else "")
            if (parsed) byTrx[trx!!.uppercase()] = rec
        }
        device.sms.add(rec)
        val invoice = rec.getString("invoice_id")
        return JSONObject().put("duplicate", first != null).put("sms_id", rec.getLong("sms_id"))
            .put("trx_id", rec.getString("trx_id").ifEmpty { null } ?: JSONObject.NULL)
            .put("amount", if (rec.getString("parse_status") == "parsed") rec.getDouble("amount") else JSONObject.NULL)
            .put("parse_status", rec.getString("parse_status"))
            .put("matched_invoice", invoice.ifEmpty { null } ?: JSONObject.NULL)
            .put("payment_status", paymentStatus(invoice))
    }

    /**
     * Book a parsed payment and match it to an invoice of the sender's wallet: first one whose
     * customer reported this TrxID, then an open one of the same amount, then an open larger one
     * (partial). Returns the invoice id, or "" when none matched.
     */
    private fun settle(method: String, trx: String, amount: Double, at: Long): String {
        val mine = invoices.filter { it.optString("method").equals(method, true) }
        val inv = mine.firstOrNull { it.optString("status") == "pending" && it.optString("trx_id").equals(trx, true) }
            ?: mine.firstOrNull { it.optString("status") == "open" && it.getDouble("amount") == amount }
            ?: mine.firstOrNull { it.optString("status") == "open" && it.getDouble("amount") > amount }
        payments.add(Payment(method, inv?.getDouble("amount") ?: amount, amount, trx, at))
        inv ?: return ""
        inv.put("status", if (amount >= inv.getDouble("amount")) "paid" else "partial")
            .put("paid_amount", amount).put("trx_id", trx).put("paid_at", iso(at))
        return inv.getString("invoice_id")
    }

    fun history(device: Device): JSONObject = JSONObject().put("items", JSONArray(
        device.sms.reversed().map { JSONObject(it.toString()).put("payment_status", paymentStatus(it.getString("invoice_id"))) }
    ))

    fun overview(device: Device): JSONObject {
        val now = now()
        fun total(list: List<Payment>) = JSONObject().put("amount", list.sumOf { it.paid }).put("count", list.size)
        val recent = payments.reversed().sortedByDescending { it.at }.take(10).map {
            JSONObject().put("method", it.method).put("amount", it.amount).put("paid_amount", it.paid)
                .put("trx_id", it.trx).put("paid_at", iso(it.at))
        }
        return JSONObject().put("merchant", merchant).put("wallets", wallets)
            .put("today", total(payments.filter { it.at / DAY == now / DAY }))
            .put("week", total(payments.filter { it.at > now - 7 * DAY }))
            .put("pending_review", invoices.count(::waiting))
            .put("recent", JSONArray(recent))
            .put("device", JSONObject().put("name", device.name).put("paired_at", iso(device.pairedAt)))
            .put("setup_video_url", video.ifEmpty { null } ?: JSONObject.NULL)
    }

    fun pending(): JSONObject = JSONObject().put("items", JSONArray(invoices.filter(::waiting)))

    /** Approve (paid) or reject an invoice that waits for a person. */
    fun review(id: String, approve: Boolean): JSONObject {
        val inv = invoices.firstOrNull { it.optString("invoice_id") == id } ?: throw Refused(404, "Invoice $id not found")
        if (!waiting(inv)) throw Refused(409, "Invoice $id is not waiting for review")
        if (approve && inv.optString("status") == "pending") {
            val amount = inv.getDouble("amount")
            payments.add(Payment(inv.optString("method"), amount, amount, inv.optString("trx_id"), now()))
            inv.put("paid_amount", amount).put("paid_at", iso(now()))
        }
        return inv.put("status", if (approve) "paid" else "rejected")
    }

    fun release(base: String): JSONObject {
        val r = release ?: throw Refused(404, "No release is published")
        return JSONObject().put("version_code", r.getInt("version_code")).put("version_name", r.optString("version_name"))
            .put("apk_url", "$base/files/" + java.io.File(apk).name).put("notes", r.optString("notes"))
            .put("min_supported", r.optInt("min_supported"))
    }

    private fun waiting(inv: JSONObject) = inv.optString("status") == "partial" ||
        inv.optString("status") == "pending" && inv.optString("trx_id").isNotEmpty()

    private fun paymentStatus(invoice: String) = invoices.firstOrNull { it.optString("invoice_id") == invoice }
        ?.optString("status")?.takeIf { it == "paid" || it == "partial" } ?: ""

    companion object {
        private const val DAY = 86_400_000L
        private val TRX = Regex("""\b(?:Trx\s?ID|Txn\s?ID|TranID|Transaction\s?ID)\s*(?:is\s+|no\.\s*)?[:#.]?\s*([A-Z0-9]{6,20})\b""", RegexOption.IGNORE_CASE)
        private val AMOUNT = Regex("""Tk\.?\s*:?\s*([0-9][0-9,]*(?:\.[0-9]{1,2})?)""", RegexOption.IGNORE_CASE)

        fun now() = System.currentTimeMillis()
        fun iso(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()
        fun normalise(code: String) = code.trim().uppercase().replace(" ", "").replace("-", "")
        private fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
    }
}
