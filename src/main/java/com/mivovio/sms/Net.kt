package com.mivovio.sms

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Shared network layer with a DNS fallback.
 *
 * Strategy: each request first uses the system resolver. On a resolution
 * failure the lookup falls through to DNS-over-HTTPS (Cloudflare, then Google,
 * then Cloudflare's alternate IP). DoH answers are cached in-process with a
 * 10-min TTL, so once one request resolves, later failures are served from the cache.
 */
object Net {

    private val dohClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    private val cache = ConcurrentHashMap<String, Pair<List<InetAddress>, Long>>()

    private val fallbackDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            try {
                return Dns.SYSTEM.lookup(hostname)
            } catch (sysEx: UnknownHostException) {
                // System DNS failed — try the in-process cache first.
                cache[hostname]?.let { (addrs, expiry) ->
                    if (expiry > System.currentTimeMillis()) return addrs
                }
                val addrs = dohLookup(hostname)
                if (addrs.isEmpty()) throw sysEx
                cache[hostname] = addrs to (System.currentTimeMillis() + 10 * 60 * 1000)
                return addrs
            }
        }
    }

    val client: OkHttpClient = OkHttpClient.Builder()
        .dns(fallbackDns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        // Redirects are not followed for regular API calls.
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(true)
        .build()

    /** Downloads: redirects are followed here, with a longer read timeout. */
    val downloadClient: OkHttpClient = client.newBuilder()
        .followRedirects(true)
        .followSslRedirects(true)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Resolve A records via DNS-over-HTTPS. Tries anycast IPs in order. */
    private fun dohLookup(hostname: String): List<InetAddress> {
        // Bootstrapping by IP avoids needing the system resolver for the resolver itself.
        val endpoints = listOf(
            "https://1.1.1.1/dns-query?name=%s&type=A",
            "https://8.8.8.8/resolve?name=%s&type=A",
            "https://1.0.0.1/dns-query?name=%s&type=A",
        )
        for (endpoint in endpoints) {
            try {
                val req = Request.Builder()
                    .url(endpoint.format(hostname))
                    .header("Accept", "application/dns-json")
                    .build()
                dohClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use
                    val body = resp.body?.string() ?: return@use
                    val answers = JSONObject(body).optJSONArray("Answer") ?: return@use
                    val addrs = (0 until answers.length())
                        .map { answers.getJSONObject(it) }
                        .filter { it.optInt("type") == 1 } // 1 = A record
                        .mapNotNull {
                            runCatching { InetAddress.getByName(it.getString("data")) }.getOrNull()
                        }
                    if (addrs.isNotEmpty()) return addrs
                }
            } catch (_: Exception) {
                // Try the next endpoint.
            }
        }
        return emptyList()
    }
}
