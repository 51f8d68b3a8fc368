package com.mivovio.sms

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** The messages waiting for the server, in arrival order, kept in a JSON file in app storage. */
class SmsQueue(context: Context) {

    private val file = File(context.applicationContext.filesDir, "sms_queue.json")

    /** Appends [sms]; an entry already queued under the same id is replaced, so it is sent once. */
    fun add(vararg sms: QueuedSms) = synchronized(LOCK) {
        val ids = sms.map { it.id }.toSet()
        save(load().filter { it.id !in ids } + sms)
    }

    fun all(): List<QueuedSms> = synchronized(LOCK) { load() }

    fun remove(id: String) = synchronized(LOCK) { save(load().filter { it.id != id }) }

    fun size(): Int = all().size

    private fun load(): List<QueuedSms> {
        if (!file.exists()) return emptyList()
        val arr = JSONArray(file.readText())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            QueuedSms(
                o.getString("id"), o.getString("sender"), o.getString("body"),
                o.getLong("received_at"), if (o.isNull("sim_slot")) null else o.getInt("sim_slot")
            )
        }
    }

    private fun save(list: List<QueuedSms>) {
        val arr = JSONArray()
        // A null sim slot leaves the key out.
        list.forEach {
            arr.put(JSONObject().put("id", it.id).put("sender", it.sender).put("body", it.body)
                .put("received_at", it.receivedAt).put("sim_slot", it.simSlot))
        }
        file.writeText(arr.toString())
    }

    /** One lock for every instance: the receiver, the workers and the UI each make their own. */
    private companion object {
        val LOCK = Any()
    }
}
