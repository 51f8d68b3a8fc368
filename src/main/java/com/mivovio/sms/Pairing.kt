package com.mivovio.sms

import android.content.Context
import android.net.Uri
import android.os.Build
import org.json.JSONObject

/**
 * Connecting this phone to a TOPAY server: input normalisation, QR parsing and
 * the pair call with its saved state.
 */
object Pairing {

    /** Bare hosts get an https:// prefix; explicit http:// or https:// is kept. */
    fun normaliseServer(input: String): String {
        var url = input.trim().trimEnd('/')
        if (url.isEmpty()) return url
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://$url" // a bare host gets https
        }
        return url
    }

    /** Pairing codes may be typed with spaces or dashes; both are dropped. */
    fun normaliseCode(input: String): String =
        input.trim().uppercase().replace(" ", "").replace("-", "")

    /**
     * Read a QR payload. Two shapes are accepted:
     *  - a JSON object with "server" and "code", and
     *  - a topay: URI with server + code query parameters.
     * Returns (server, code) or null if this is not a TOPAY pairing code.
     */
    fun parse(contents: String?): Pair<String, String>? {
        if (contents.isNullOrBlank()) return null
        val text = contents.trim()
        return try {
            if (text.startsWith("{")) {
                val json = JSONObject(text)
                json.getString("server") to json.getString("code")
            } else {
                val uri = Uri.parse(text)
                if (uri.scheme != "topay") return null
                val server = uri.getQueryParameter("server") ?: return null
                val code = uri.getQueryParameter("code") ?: return null
                server to code
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Exchange [codeInput] with [serverInput] and persist the result.
     * @return null on success, otherwise a human-readable error string.
     */
    fun pair(context: Context, serverInput: String, codeInput: String): String? {
        val server = normaliseServer(serverInput)
        val code = normaliseCode(codeInput)
        if (server.isEmpty() || code.isEmpty()) {
            return context.getString(R.string.enter_server_and_code)
        }
        val prefs = Prefs(context)
        return try {
            val data = ApiClient(server)
                .pair(code, deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
                    .replaceFirstChar { it.uppercase() }.take(100))
                .getJSONObject("data")
            prefs.serverUrl = server
            prefs.deviceToken = data.getString("device_token")
            prefs.merchantName = data.optString("merchant_name")
            data.optJSONArray("allowed_senders")?.let { arr ->
                prefs.allowedSenders = (0 until arr.length()).map { arr.getString(it) }.toSet()
            }
            prefs.lastError = ""
            ForwarderService.heartbeat(context)
            ForwarderService.start(context)
            UploadWorker.enqueue(context)
            WatchdogWorker.schedule(context)
            null
        } catch (e: Exception) {
            ApiClient.explain(e)
        }
    }
}
