package com.velrotra.app

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Outbox: messages queued locally and merged into the thread with a pending state, then flushed
 * oldest-first by [flush].
 *
 * A message is dropped from the outbox only once it is sent or the send failed in a way that is
 * not retried. If the server accepted but the confirmation was lost and we retry, a brief
 * duplicate is possible.
 */
object Outbox {

    data class Item(
        val localId: String,
        val otherId: String,
        val content: String,
        val replyId: String?,
        val replyName: String?,
        val replyText: String?,
        val createdAtMs: Long,
    )

    data class FlushResult(val sent: Int, val dropped: List<String>)

    private val mutex = Mutex()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("outbox", Context.MODE_PRIVATE)

    /** Scoped per signed-in user. */
    private fun key(ctx: Context): String {
        val me = try { ChatRepository.meOf(ctx) } catch (e: Exception) { "anon" }
        /**
         * Characters outside [A-Za-z0-9_-] are stripped. If meOf throws, items go under "anon".
         */
        return "items_${me.replace(Regex("[^A-Za-z0-9_-]"), "")}"
    }

    fun all(ctx: Context): List<Item> = try {
        val arr = JSONArray(prefs(ctx).getString(key(ctx), "[]") ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Item(
                localId = o.optString("localId"),
                otherId = o.optString("otherId"),
                content = o.optString("content"),
                replyId = o.optString("replyId").takeUnless { o.isNull("replyId") },
                replyName = o.optString("replyName").takeUnless { o.isNull("replyName") },
                replyText = o.optString("replyText").takeUnless { o.isNull("replyText") },
                createdAtMs = o.optLong("createdAtMs"),
            )
        }
    } catch (e: Exception) {
        // Unreadable data reads as empty. The next save then overwrites it.
        emptyList()
    }

    private fun save(ctx: Context, items: List<Item>) {
        val arr = JSONArray()
        for (it in items) arr.put(
            JSONObject()
                .put("localId", it.localId)
                .put("otherId", it.otherId)
                .put("content", it.content)
                .put("replyId", it.replyId ?: JSONObject.NULL)
                .put("replyName", it.replyName ?: JSONObject.NULL)
                .put("replyText", it.replyText ?: JSONObject.NULL)
                .put("createdAtMs", it.createdAtMs),
        )
        // apply() writes to disk later, but the in-memory prefs change at once, so the next all()
        // sees it.
        prefs(ctx).edit().putString(key(ctx), arr.toString()).apply()
    }

    fun add(ctx: Context, otherId: String, content: String, reply: ChatRepository.ReplyRef?): Item {
        val item = Item(
            localId = "local-${UUID.randomUUID()}",
            otherId = otherId, content = content,
            replyId = reply?.id, replyName = reply?.senderName, replyText = reply?.text,
            createdAtMs = System.currentTimeMillis(),
        )
        // Appending at the end keeps storage in creation order, which flush relies on.
        save(ctx, all(ctx) + item)
        return item
    }

    /** Drop a queued item. */
    fun remove(ctx: Context, localId: String) {
        save(ctx, all(ctx).filterNot { it.localId == localId })
    }

    fun count(ctx: Context): Int = all(ctx).size

    /** Queued messages for one thread, shaped as display messages. */
    fun forChat(ctx: Context, otherId: String): List<ChatRepository.Message> {
        // With no signed-in user nothing is shown, unlike key(), which falls back to "anon".
        val me = try { ChatRepository.meOf(ctx) } catch (e: Exception) { return emptyList() }
        // UTC with a literal Z, so createdAtMs 0 becomes "1970-01-01T00:00:00.000Z".
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return all(ctx).filter { it.otherId == otherId }.map {
            ChatRepository.Message(
                it.localId, me, it.otherId,
                it.content, null, null, false,
                fmt.format(Date(it.createdAtMs)),
                it.replyText?.let { t -> "@${it.replyName.orEmpty()}: $t" }, it.replyId,
                false, false, emptyList(), null, true,
            )
        }
    }

    /**
     * Send every queued message oldest-first. Offline failures and an expired session stop the
     * loop and are retried next time; any other failure drops the item and is reported to the
     * caller.
     */
    suspend fun flush(ctx: Context): FlushResult {
        // Cheap exit before taking the lock. An empty outbox or no network returns (0, []) without
        // waiting on a running flush.
        if (all(ctx).isEmpty() || !Net.isOnline(ctx)) return FlushResult(0, emptyList())
        // Single-flight: concurrent flushes would otherwise send the same queued items twice.
        mutex.withLock {
            var sent = 0
            val dropped = mutableListOf<String>()
            // The list is read once, inside the lock. Items added during the loop wait for the
            // next flush. The order is insertion order, which is what makes this oldest-first.
            for (item in all(ctx)) {
                // A reply is rebuilt only when replyId is set. A missing name or text becomes "".
                val reply = item.replyId?.let { ChatRepository.ReplyRef(it, item.replyName ?: "", item.replyText ?: "") }
                try {
                    ChatRepository.sendMessage(ctx, item.otherId, item.content, reply)
                    // Removal re-reads storage by localId, so items queued since the loop began
                    // are kept.
                    remove(ctx, item.localId)
                    sent++
                } catch (e: Exception) {
                    if (e is CancellationException) throw e // never eat a scope cancellation
                    if (Net.isOfflineError(e) || e is SupabaseClient.AuthException && e.message == "SESSION_EXPIRED") {
                        break // retry later; keep it (and everything after) queued
                    }
                    // Any other failure: drop it and report it rather than retry forever.
                    remove(ctx, item.localId)
                    // The caller gets readable messages, not localIds.
                    dropped.add(Net.message(e, "A queued message couldn't be sent"))
                }
            }
            return FlushResult(sent, dropped)
        }
    }
}
