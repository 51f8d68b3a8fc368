/*
 * Turns each server endpoint into one method, and every one of them hands call an HTTP method, an
 * optional JSON body, whether to send the token, and path segments. call builds the address with
 * url and sends the request synchronously on the shared client. It returns the answer as a
 * JSONObject or throws; explain then turns any thrown error into one line for the screen. Each
 * method blocks the calling thread until the answer or a failure arrives.
 */
package com.mivovio.sms

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The pay server's JSON API over [Net.client]. Each call returns the server's parsed answer,
 * whose "data" member holds the result; a non-2xx answer throws [ApiException].
 * The device token goes with every call but pair and ping.
 */
class ApiClient(private val server: String, private val token: String = "") {

    fun pair(code: String, deviceName: String): JSONObject =
        call("POST", JSONObject().put("code", code).put("device_name", deviceName), false, "pair")

    fun overview(): JSONObject = call("GET", null, true, "overview")

    fun history(): JSONObject = call("GET", null, true, "history")

    /**
     * A missing SIM slot is sent as JSON null rather than left out; sms.id goes as client_id, the
     * key HistoryStore.mergeServer matches on.
     */
    fun sendSms(sms: QueuedSms): JSONObject = call(
        "POST",
        JSONObject().put("client_id", sms.id).put("sender", sms.sender).put("body", sms.body)
            .put("received_at", sms.receivedAt).put("sim_slot", sms.simSlot ?: JSONObject.NULL),
        true, "sms"
    )

    fun pending(): JSONObject = call("GET", null, true, "pending")

    /**
     * POST calls send an empty JSON object, since OkHttp refuses a POST with no body; the invoice
     * id becomes its own encoded segment, e.g. api/invoices/42/approve.
     */
    fun approve(invoice: String): JSONObject = call("POST", JSONObject(), true, "invoices", invoice, "approve")

    fun reject(invoice: String): JSONObject = call("POST", JSONObject(), true, "invoices", invoice, "reject")

    fun ping(): JSONObject = call("GET", null, false, "ping")

    fun unpair(): JSONObject = call("POST", JSONObject(), true, "unpair")

    fun heartbeat(): JSONObject = call("POST", JSONObject(), true, "heartbeat")

    fun release(): JSONObject = call("GET", null, true, "release")

    /** The server's address with /api/<segments> appended; a trailing slash on it is not doubled. */
    private fun url(segments: Array<out String>): HttpUrl =
        server.trim().toHttpUrl().newBuilder().addPathSegment("api")
            .apply { segments.forEach { addPathSegment(it) } }.build()

    /**
     * toHttpUrl throws IllegalArgumentException for an address it cannot parse, and explain then
     * shows that exception's message.
     */
    private fun call(method: String, body: JSONObject?, auth: Boolean, vararg path: String): JSONObject {
        val request = Request.Builder().url(url(path))
            .method(method, body?.toString()?.toRequestBody(JSON))
            .header("Accept", "application/json")
        // A client built without a token sends no Authorization header, even for calls that ask
        // for one.
        if (auth && token.isNotEmpty()) request.header("Authorization", "Bearer $token")
        // use closes the response on every path, including the throws below.
        Net.client.newCall(request.build()).execute().use { resp ->
            val json = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
            // The body is parsed before the status is checked, so a refusal can carry the server's
            // message; a body that is not a JSON object parses to null.
            if (!resp.isSuccessful) {
                // A 422 whose JSON carries message "Invalid code" throws with that text; a blank
                // or missing message gives "HTTP 422".
                val message = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.code}"
                throw ApiException(resp.code, message)
            }
            // A successful answer that is not a JSON object fails here instead of returning an
            // empty result.
            return json ?: throw IllegalStateException("The server sent an answer the app cannot read.")
        }
    }

    /**
     * UnknownHostException and SocketTimeoutException are both IOExceptions, so their cases must
     * stay ahead of the general IOException case.
     */
    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** The one human-readable line shown for a failed call. */
        fun explain(e: Throwable): String = when (e) {
            is ApiException -> e.message ?: "The server refused the request (HTTP ${e.code})."
            is UnknownHostException ->
                "The server address could not be found. Check the address and your internet connection."
            is SocketTimeoutException -> "The server took too long to answer. Please try again."
            is IOException -> "Cannot reach the server. Check your internet connection and try again."
            else -> e.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Please try again."
        }
    }
}
