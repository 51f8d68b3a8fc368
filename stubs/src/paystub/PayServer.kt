// Stand-in for the merchant's pay server, used to run and test the app here.
// It serves the app's JSON API under /api/... on 127.0.0.1 from the state kept by Ledger.kt.
package paystub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject

/**
 * The HTTP side of the stand-in: routes each request to the [ledger] and answers
 * {"data": ...}, or {"message": ...} with the refusal's status.
 */
class PayServer private constructor(port: Int, data: JSONObject) {

    val ledger = Ledger(data)
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** "http://127.0.0.1:<port>" */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        if (ex.requestMethod == "GET" && path.startsWith("/files/")) return sendFile(ex, path.removePrefix("/files/"))
        val (code, answer) = try {
            200 to JSONObject().put("data", synchronized(ledger) { route(ex, path) })
        } catch (e: Refused) {
            e.code to JSONObject().put("message", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("message", "Bad request: ${e.message}")
        }
        send(ex, code, answer.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun route(ex: HttpExchange, path: String): JSONObject {
        val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val review = REVIEW.matchEntire(path)
        return when ("${ex.requestMethod} $path") {
            "POST /api/pair" -> ledger.pair(body.optString("code"), body.optString("device_name"))
            "GET /api/ping" -> JSONObject().put("time", Ledger.iso(Ledger.now()))
            "GET /api/release" -> ledger.release("http://" + (ex.requestHeaders.getFirst("Host") ?: url.removePrefix("http://")))
            "GET /api/overview" -> ledger.overview(ledger.device(token))
            "GET /api/history" -> ledger.history(ledger.device(token))
            "POST /api/sms" -> ledger.sms(ledger.device(token), body)
            "GET /api/pending" -> ledger.device(token).let { ledger.pending() }
            "POST /api/heartbeat" -> ledger.heartbeat(ledger.device(token))
            "POST /api/unpair" -> ledger.unpair(token)
            else -> if (review != null && ex.requestMethod == "POST") {
                ledger.device(token)
                ledger.review(review.groupValues[1], review.groupValues[2] == "approve")
            } else throw Refused(404, "Not found: ${ex.requestMethod} $path")
        }
    }

    /** The release's APK, only under its own name; 404 when the file is absent. */
    private fun sendFile(ex: HttpExchange, name: String) {
        val file = File(ledger.apk)
        if (ledger.apk.isEmpty() || name != file.name || !file.isFile) {
            return send(ex, 404, """{"message":"File not found"}""".toByteArray(), "application/json; charset=utf-8")
        }
        send(ex, 200, file.readBytes(), "application/vnd.android.package-archive")
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        private val REVIEW = Regex("/api/invoices/([^/]+)/(approve|reject)")

        /** Start on 127.0.0.1; port 0 takes any free port. */
        fun start(port: Int = 0, data: JSONObject = loadDefault()): PayServer =
            PayServer(port, JSONObject(data.toString()))

        /** The data file stubs/paystub.json, relative to the project folder. */
        fun loadDefault(): JSONObject = load(File("stubs/paystub.json"))

        /** Read a data file; a relative release APK name is taken as a file next to it. */
        fun load(file: File): JSONObject = JSONObject(file.readText()).apply {
            optJSONObject("release")?.let { r ->
                val apk = File(r.optString("apk"))
                if (r.optString("apk").isNotEmpty() && !apk.isAbsolute) {
                    r.put("apk", File(file.absoluteFile.parentFile, apk.path).path)
                }
            }
        }

        /** args[0] = port (default 8080), args[1] = data file (default stubs/paystub.json). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8080
            val server = start(port, args.getOrNull(1)?.let { load(File(it)) } ?: loadDefault())
            println("Pay server stand-in listening on ${server.url}")
        }
    }
}
