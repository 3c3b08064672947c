/*
 * Persists the conversation list and each chat's message history as JSON arrays under the app's
 * private files directory, with every file name carrying the signed-in user's key so accounts do
 * not share files. Save methods serialize with org.json and overwrite the whole file, and load
 * methods parse it back into ChatRepository's Conversation and Message types. A load finds what a
 * save wrote only while the same user key is produced, because both build the name the same way.
 * clearAll also empties the "outbox" SharedPreferences.
 */
package com.velrotra.app

import android.content.Context
import com.velrotra.app.ChatRepository.Conversation
import com.velrotra.app.ChatRepository.Message
import com.velrotra.app.ChatRepository.Profile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Disk cache of the conversation list and of each chat's messages, stored as JSON files and scoped per
 * signed-in user. File names are stripped to [A-Za-z0-9_-]. All file work runs on [Dispatchers.IO];
 * failures are swallowed and loads fall back to an empty list.
 */
object ChatCache {
    /**
     * mkdirs runs on every call, so the directory exists before any read or write; it does nothing
     * when the directory is already there.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "chatcache").apply { mkdirs() }

    /** A file inside the cache directory. */
    private fun file(ctx: Context, name: String) = File(dir(ctx), name)

    /**
     * Example: an id of "u:42@x" yields "u42x". If meOf throws, every file falls under the shared
     * "anon" key.
     */
    private fun userKey(ctx: Context): String =
        try { ChatRepository.meOf(ctx).replace(Regex("[^A-Za-z0-9_-]"), "") } catch (e: Exception) { "anon" }

    // ── codecs (org.json) ────────────────────────────────────────────────────
    private fun profileJson(p: Profile) = JSONObject()
        .put("id", p.id).put("name", p.name).put("initials", p.initials)
        .put("avatarUrl", p.avatarUrl ?: JSONObject.NULL)
        .put("lastSeen", p.lastSeen ?: JSONObject.NULL)
        .put("school", p.school ?: JSONObject.NULL)

    /**
     * isNull is true both for an absent key and for JSONObject.NULL, so either case loads back as
     * a Kotlin null.
     */
    private fun JSONObject.strOrNull(k: String): String? = if (isNull(k)) null else optString(k)
    /**
     * Arguments are positional, so their order must match Profile's constructor; absent id, name
     * or initials become empty strings.
     */
    private fun profileFrom(o: JSONObject) = Profile(
        o.optString("id"), o.optString("name"), o.optString("initials"),
        o.strOrNull("avatarUrl"), o.strOrNull("lastSeen"), o.strOrNull("school"),
    )

    // ── conversation list ─────────────────────────────────────────────────────
    suspend fun saveConversations(ctx: Context, list: List<Conversation>): Unit = withContext(Dispatchers.IO) {
        // Any IO or JSON exception is swallowed, so a failed save returns normally and the caller
        // is not told.
        runCatching {
            val arr = JSONArray()
            list.forEach { c ->
                arr.put(JSONObject()
                    .put("user", profileJson(c.user)).put("preview", c.preview).put("time", c.time)
                    .put("lastFromMe", c.lastFromMe).put("unread", c.unread).put("isRequest", c.isRequest))
            }
            // writeText replaces the file, so the stored list is exactly the last one saved, in
            // the same order.
            file(ctx, "conv_${userKey(ctx)}.json").writeText(arr.toString())
        }
    }

    suspend fun loadConversations(ctx: Context): List<Conversation> = withContext(Dispatchers.IO) {
        runCatching {
            val f = file(ctx, "conv_${userKey(ctx)}.json")
            // A missing file returns an empty list directly from withContext without reading
            // anything.
            if (!f.exists()) return@withContext emptyList()
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Absent fields default to 0 or false, but a missing "user" object throws, and
                // getOrElse then discards the whole list, not just that entry.
                Conversation(profileFrom(o.getJSONObject("user")), o.optString("preview"), o.optLong("time"),
                    o.optBoolean("lastFromMe"), o.optInt("unread"), o.optBoolean("isRequest"))
            }
        }.getOrElse { emptyList() }
    }

    // ── one chat's messages ───────────────────────────────────────────────────
    suspend fun saveMessages(ctx: Context, otherId: String, list: List<Message>): Unit = withContext(Dispatchers.IO) {
        // Example: 250 messages with 10 pending leave 240, of which the last 200 are written.
        runCatching {
            val arr = JSONArray()
            // Pending messages are not persisted; only the last 200 others are kept.
            list.filter { !it.pending }.takeLast(200).forEach { m ->
                arr.put(JSONObject()
                    .put("id", m.id).put("senderId", m.senderId).put("receiverId", m.receiverId)
                    .put("content", m.content).put("fileType", m.fileType ?: JSONObject.NULL)
                    .put("fileUrl", m.fileUrl ?: JSONObject.NULL).put("seen", m.seen)
                    .put("createdAt", m.createdAt).put("replyToContent", m.replyToContent ?: JSONObject.NULL)
                    .put("replyToId", m.replyToId ?: JSONObject.NULL).put("edited", m.edited)
                    .put("forwarded", m.forwarded).put("hiddenFor", JSONArray(m.hiddenFor))
                    .put("fileDuration", m.fileDuration ?: JSONObject.NULL))
            }
            // otherId is stripped with the same pattern as the user key, and loadMessages and
            // forgetChat must build the identical name to find this file.
            file(ctx, "msgs_${userKey(ctx)}_${otherId.replace(Regex("[^A-Za-z0-9_-]"), "")}.json")
                .writeText(arr.toString())
        }
    }

    suspend fun loadMessages(ctx: Context, otherId: String): List<Message> = withContext(Dispatchers.IO) {
        runCatching {
            val f = file(ctx, "msgs_${userKey(ctx)}_${otherId.replace(Regex("[^A-Za-z0-9_-]"), "")}.json")
            if (!f.exists()) return@withContext emptyList()
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Entries in hiddenFor are copied one by one; a missing array gives an empty list.
                val hf = mutableListOf<String>(); o.optJSONArray("hiddenFor")?.let { a -> for (j in 0 until a.length()) hf.add(a.optString(j)) }
                // fileDuration is checked with isNull first, so an absent duration stays null
                // instead of becoming 0.
                Message(o.optString("id"), o.optString("senderId"), o.optString("receiverId"),
                    o.optString("content"), o.strOrNull("fileType"), o.strOrNull("fileUrl"), o.optBoolean("seen"),
                    o.optString("createdAt"), o.strOrNull("replyToContent"), o.strOrNull("replyToId"),
                    o.optBoolean("edited"), o.optBoolean("forwarded"), hf,
                    if (o.isNull("fileDuration")) null else o.optInt("fileDuration"))
            }
        }.getOrElse { emptyList() }
    }

    /** Deletes the cached messages of a single chat. */
    fun forgetChat(ctx: Context, otherId: String) {
        runCatching {
            // Deleting a file that does not exist just returns false, which is ignored.
            file(ctx, "msgs_${userKey(ctx)}_${otherId.replace(Regex("[^A-Za-z0-9_-]"), "")}.json").delete()
        }
    }

    /** Deletes every cached conversation/message file and clears the persisted outbox. */
    fun clearAll(ctx: Context) {
        // Deletes every file in the directory, including other users' files; listFiles returns
        // null if the directory cannot be listed.
        runCatching { dir(ctx).listFiles()?.forEach { it.delete() } }
        runCatching { ctx.getSharedPreferences("outbox", Context.MODE_PRIVATE).edit().clear().apply() }
    }

}
