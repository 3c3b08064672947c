/*
 * Reads and writes the chat, inbox, reaction, request, block and report rows through
 * SupabaseClient.rest, encoding REST filters directly in the query string. Nearly every public
 * method starts by resolving the signed-in user with meOf and then getting an access token from
 * SessionStore.freshAccessToken; it then parses the JSON array the server returns with profileFrom
 * or messageFrom. Message visibility is filtered on the client in every read: rows with
 * is_broadcast set are skipped, and so are rows whose hidden_for holds the current user. Sending
 * is gated by requestState, and chatState adds block lookups on top of that state. Profiles for
 * conversations and search hits come from a second batched public_profiles query joined in memory
 * by id.
 */
package com.velrotra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Chat + profile data access against the Supabase schema. Message visibility uses the
 * `hidden_for` array: a delete-for-me hides a message from exactly the user who deleted it,
 * leaving the other side intact.
 */
object ChatRepository {

    /**
     * Column list shared by every public_profiles query. It must include every key that
     * profileFrom reads.
     */
    private const val PROFILE_COLS = "id,name,initials,avatar_url,last_seen,school"
    /**
     * Column list for loadMessages. It must cover the fields messageFrom reads, and it must
     * include is_broadcast because loadMessages filters on it.
     */
    private const val MESSAGE_COLS =
        "id,sender_id,receiver_id,content,file_type,file_url,seen,created_at," +
            "hidden_for,is_broadcast,reply_to_content,reply_to_id,edited,is_forwarded,file_duration"

    val REACTIONS = listOf("❤️", "😂", "😮", "😢", "😡", "👍")

    /**
     * Display profile. name and initials are never blank here because profileFrom substitutes
     * fallbacks.
     */
    data class Profile(
        val id: String,
        val name: String,
        val initials: String,
        val avatarUrl: String?,
        val lastSeen: String?,
        val school: String?,
    )

    /**
     * One chat message as parsed by messageFrom. pending keeps its default of false in all parsing
     * done here.
     */
    data class Message(
        val id: String,
        val senderId: String,
        val receiverId: String,
        val content: String,
        val fileType: String?,
        val fileUrl: String?,
        val seen: Boolean,
        val createdAt: String,
        val replyToContent: String?,
        val replyToId: String?,
        val edited: Boolean,
        val forwarded: Boolean,
        val hiddenFor: List<String>,
        val fileDuration: Int?,
        val pending: Boolean = false,
    )

    /**
     * One inbox row, built from the newest visible message exchanged with user. unread counts that
     * user's unseen messages to me, and isRequest marks a pending inbound chat request from them.
     */
    data class Conversation(
        val user: Profile,
        val preview: String,
        val time: Long,
        val lastFromMe: Boolean,
        val unread: Int,
        val isRequest: Boolean,
    )

    /**
     * Throws AuthException("SESSION_EXPIRED") when no user id is stored, so every caller fails
     * before any network call is made.
     */
    fun meOf(ctx: Context): String =
        SessionStore.userId(ctx) ?: throw SupabaseClient.AuthException("SESSION_EXPIRED")

    /**
     * isNull is true for both a missing key and a JSON null, so either case becomes Kotlin null
     * instead of a string.
     */
    private fun JSONObject.str(key: String): String? =
        if (isNull(key)) null else optString(key)

    private fun profileFrom(o: JSONObject): Profile {
        // A null or blank name falls back to a fixed label. Initials then default to the first two
        // characters of the resulting name, uppercased; for example, the name "anna" with no
        // initials gives "AN".
        val name = o.str("name")?.ifBlank { null } ?: "Velrotra user"
        return Profile(
            id = o.getString("id"),
            name = name,
            initials = o.str("initials")?.ifBlank { null }
                ?: name.take(2).uppercase(),
            avatarUrl = o.str("avatar_url"),
            lastSeen = o.str("last_seen"),
            school = o.str("school"),
        )
    }

    /**
     * A missing or non-array hidden_for gives an empty list, meaning the message is visible to
     * everyone.
     */
    private fun JSONObject.hiddenList(): List<String> =
        optJSONArray("hidden_for")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }
        } ?: emptyList()

    /**
     * Tolerant parse: optString and optBoolean turn absent keys into "" and false. The id is read
     * with opt().toString() so that both numeric and string ids work, and a missing id becomes "".
     */
    private fun messageFrom(m: JSONObject) = Message(
        id = m.opt("id")?.toString().orEmpty(),
        senderId = m.optString("sender_id"),
        receiverId = m.optString("receiver_id"),
        content = m.str("content").orEmpty(),
        fileType = m.str("file_type"),
        fileUrl = m.str("file_url"),
        seen = m.optBoolean("seen", false),
        createdAt = m.optString("created_at"),
        replyToContent = m.str("reply_to_content"),
        replyToId = m.opt("reply_to_id").takeIf { it != JSONObject.NULL }?.toString(),
        edited = m.optBoolean("edited", false),
        forwarded = m.optBoolean("is_forwarded", false),
        hiddenFor = m.hiddenList(),
        fileDuration = if (m.isNull("file_duration")) null else m.optInt("file_duration"),
    )

    /** Content for the inbox preview: the message, or a short label when it is an attachment. */
    private fun previewOf(content: String, fileType: String?): String = when {
        // Text wins over the file label. For example, blank content with fileType "audio" gives
        // the voice-note label, an unrecognised type such as "pdf" gives the generic attachment
        // label, and blank content with a null type gives "".
        content.isNotBlank() -> content
        fileType == "audio" -> "🎤 Voice note"
        fileType == "image" -> "📷 Photo"
        fileType == "video" -> "🎥 Video"
        fileType != null -> "📎 Attachment"
        else -> ""
    }

    /** Presence throttle — only send if 45s have passed. */
    private var lastPing = 0L

    /**
     * The throttle state lives in this singleton, so it is shared across the whole process.
     * lastPing is set before the session and token checks, so a ping skipped for lacking a session
     * still starts a new 45-second wait.
     */
    suspend fun ping(ctx: Context) {
        val now = System.currentTimeMillis()
        if (now - lastPing < 45_000) return
        lastPing = now
        val me = SessionStore.userId(ctx) ?: return
        // A failure to get a token is swallowed and the ping is silently skipped, so presence
        // updates never throw for a missing token.
        val at = runCatching { SessionStore.freshAccessToken(ctx) }.getOrNull() ?: return
        SupabaseClient.updateLastSeen(me, at)
    }

    /** Total unread messages sent to the current user by others. */
    suspend fun unreadCount(ctx: Context): Int {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        val arr = JSONArray(
            SupabaseClient.rest(
                "GET",
                "messages?select=id,sender_id,hidden_for,is_broadcast" +
                    "&receiver_id=eq.$me&seen=eq.false&limit=500",
                at,
            )
        )
        var n = 0
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            if (m.optBoolean("is_broadcast", false)) continue
            if (me in m.hiddenList()) continue
            // Self-chat rows have sender_id equal to me, so notes to self never count as unread.
            if (m.optString("sender_id") != me) n++
        }
        return n
    }

    // ── Reads ────────────────────────────────────────────────────────────

    suspend fun loadConversations(ctx: Context): List<Conversation> {
        // Builds the inbox from at most 1000 of my newest messages in either direction. A
        // conversation is created the first time its counterpart appears, so it reflects the
        // newest visible message.
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)

        val msgs = JSONArray(
            SupabaseClient.rest(
                "GET",
                "messages?select=id,sender_id,receiver_id,content,file_type,seen,created_at," +
                    "hidden_for,is_broadcast&or=(sender_id.eq.$me,receiver_id.eq.$me)" +
                    "&order=created_at.desc&limit=1000",
                at,
            )
        )

        // Mutable accumulator used for each counterpart while the message rows are scanned.
        class Acc(var preview: String, var time: Long, var fromMe: Boolean, var unread: Int)
        // LinkedHashMap keeps insertion order. Since rows arrive newest first, the map and the
        // returned list are ordered by most recent activity.
        val convos = LinkedHashMap<String, Acc>()

        for (i in 0 until msgs.length()) {
            val m = msgs.getJSONObject(i)
            if (m.optBoolean("is_broadcast", false)) continue
            if (me in m.hiddenList()) continue
            val sender = m.optString("sender_id")
            val receiver = m.optString("receiver_id")
            // The counterpart is whichever side isn't me; for notes to self, both sides are me and
            // the key is my own id.
            val other = if (sender == me) receiver else sender
            // Preview, time and fromMe are set only once, from the first (newest) row for that
            // counterpart. Later, older rows only add to unread.
            val acc = convos.getOrPut(other) {
                Acc(
                    preview = previewOf(m.str("content").orEmpty(), m.str("file_type")),
                    time = Ui.parseIso(m.optString("created_at")),
                    fromMe = sender == me,
                    unread = 0,
                )
            }
            // Counts only unseen messages they sent to me. For example, if rows are A→me unseen,
            // me→B, B→me unseen, A→me unseen, the result is A with unread 2 and B with unread 1
            // and a fromMe preview.
            if (receiver == me && sender == other && other != me && !m.optBoolean("seen", false)) {
                acc.unread++
            }
        }
        // Returning early here skips both the request query and the profile query when nothing is
        // visible.
        if (convos.isEmpty()) return emptyList()

        // Pending inbound requests mark a conversation as a request.
        val pending = HashSet<String>()
        // If the request lookup fails, the set stays empty: no conversation is marked as a
        // request, and the inbox still loads.
        runCatching {
            val reqs = JSONArray(
                SupabaseClient.rest(
                    "GET",
                    "chat_requests?select=sender_id&receiver_id=eq.$me&status=eq.pending",
                    at,
                )
            )
            for (i in 0 until reqs.length()) pending.add(reqs.getJSONObject(i).optString("sender_id"))
        }

        // Only the first 150 counterparts, which are the most recent, are sent in the in.()
        // filter.
        val ids = convos.keys.take(150).joinToString(",")
        val ps = JSONArray(
            SupabaseClient.rest("GET", "public_profiles?select=$PROFILE_COLS&id=in.($ids)", at)
        )
        val profiles = HashMap<String, Profile>()
        for (i in 0 until ps.length()) {
            val p = profileFrom(ps.getJSONObject(i))
            profiles[p.id] = p
        }

        // Conversations whose profile was not returned are dropped, including any beyond the first
        // 150. The order of convos is kept.
        return convos.mapNotNull { (id, acc) ->
            val profile = profiles[id] ?: return@mapNotNull null
            // The self-chat row is relabelled so the inbox shows it as the user's own notes.
            val shown = if (id == me) profile.copy(name = "You", initials = "Me") else profile
            Conversation(shown, acc.preview, acc.time, acc.fromMe, acc.unread, id in pending)
        }
    }

    /**
     * Fetches the newest 200 messages between the two users in either direction.
     */
    suspend fun loadMessages(ctx: Context, otherId: String): List<Message> {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        val arr = JSONArray(
            SupabaseClient.rest(
                "GET",
                "messages?select=$MESSAGE_COLS&${pairFilter(me, otherId, "sender_id", "receiver_id")}" +
                    "&order=created_at.desc&limit=200",
                at,
            )
        )
        val list = ArrayList<Message>()
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            if (m.optBoolean("is_broadcast", false)) continue
            val msg = messageFrom(m)
            if (me in msg.hiddenFor) continue
            list.add(msg)
        }
        // The query returns newest first. Reversing puts the list in chronological order, oldest
        // at index 0.
        list.reverse()
        return list
    }

    data class ReplyRef(val id: String, val senderName: String, val text: String)
    data class ForwardInfo(val originalSender: String, val fileUrl: String?, val fileType: String?)
    /** A freshly uploaded attachment ready to ride along with a send. */
    data class Attachment(val url: String, val type: String, val durationSec: Int?)

    /**
     * Runs the chat-request gate before inserting. A NONE state creates a pending request and
     * still sends this first message. PENDING_SENT allows one more message, and ACCEPTED sends
     * freely.
     */
    suspend fun sendMessage(
        ctx: Context,
        otherId: String,
        content: String,
        reply: ReplyRef? = null,
        forward: ForwardInfo? = null,
        attachment: Attachment? = null,
    ): Message {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)

        /**
         * Messages to self skip the request checks entirely.
         */
        if (otherId != me) {
            when (requestState(me, otherId, at).first) {
                RequestState.NONE -> createRequest(me, otherId, at)
                RequestState.PENDING_RECEIVED ->
                    throw SupabaseClient.AuthException("Accept the chat request to reply.")
                RequestState.DECLINED ->
                    throw SupabaseClient.AuthException("This chat request was declined.")
                RequestState.PENDING_SENT -> {
                    // At most two messages while the request is pending.
                    val sentArr = JSONArray(
                        SupabaseClient.rest(
                            "GET",
                            "messages?select=id&sender_id=eq.$me&receiver_id=eq.$otherId&limit=3",
                            at,
                        )
                    )
                    // Only my messages to them are counted. The first send (from NONE) makes the
                    // count 1 and is allowed, then a second send is allowed; once two exist, the
                    // query returns 2 and any further send throws.
                    if (sentArr.length() >= 2) {
                        throw SupabaseClient.AuthException(
                            "Wait for your chat request to be accepted before sending more."
                        )
                    }
                }
                else -> Unit
            }
        }

        val body = JSONObject()
            .put("sender_id", me)
            .put("receiver_id", otherId)
            .put("content", content)
            .put("seen", otherId == me)
        reply?.let {
            // The quoted text is stored with the sender name prefixed, e.g. "@Sam: see you". The
            // id links back to the original message.
            body.put("reply_to_content", "@${it.senderName}: ${it.text}")
            body.put("reply_to_id", it.id)
        }
        /**
         * Forwarded file fields are copied as given.
         */
        forward?.let {
            body.put("is_forwarded", true)
            body.put("original_sender", it.originalSender)
            it.fileUrl?.let { url -> body.put("file_url", url) }
            it.fileType?.let { type -> body.put("file_type", type) }
        }
        /**
         * Written after the forward fields, so when both a forward and an attachment are given,
         * the attachment's file_url and file_type overwrite the forwarded ones.
         */
        attachment?.let {
            body.put("file_url", it.url)
            body.put("file_type", it.type)
            it.durationSec?.let { d -> body.put("file_duration", d) }
        }
        /**
         * The return=representation argument asks the server to echo the inserted row back, which
         * lets the stored message, with its id and created_at, be returned.
         */
        val inserted = SupabaseClient.rest(
            "POST", "messages", at, body.toString(), "return=representation"
        )
        return messageFrom(JSONArray(inserted).getJSONObject(0))
    }

    /**
     * Marks every unseen message the other user sent me as seen in one PATCH. My own outgoing
     * messages are left untouched.
     */
    suspend fun markSeen(ctx: Context, otherId: String) {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        SupabaseClient.rest(
            "PATCH",
            "messages?sender_id=eq.$otherId&receiver_id=eq.$me&seen=eq.false",
            at,
            """{"seen":true}""",
        )
    }

    /** Age limit for deleting your own messages for everyone: one hour. */
    const val DELETE_FOR_EVERYONE_MS = 60L * 60 * 1000

    /**
     * The sender_id filter limits the update to my own messages. A foreign id matches no row, and
     * the code here does not check how many rows changed.
     */
    suspend fun editMessage(ctx: Context, messageId: String, newContent: String) {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        val body = JSONObject().put("content", newContent).put("edited", true).toString()
        SupabaseClient.rest("PATCH", "messages?id=eq.$messageId&sender_id=eq.$me", at, body)
    }

    /** Replaces a message's attachment in place. */
    suspend fun replaceAttachment(
        ctx: Context,
        messageId: String,
        attachment: Attachment,
    ): Message {
        // The sender_id filter restricts the change to my own messages. The message is also
        // flagged as edited.
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        val body = JSONObject()
            .put("file_url", attachment.url)
            .put("file_type", attachment.type)
            .put("edited", true)
        attachment.durationSec?.let { body.put("file_duration", it) }
        val updated = JSONArray(
            SupabaseClient.rest(
                "PATCH",
                "messages?id=eq.$messageId&sender_id=eq.$me",
                at,
                body.toString(),
                "return=representation",
            )
        )
        // Zero returned rows means the id did not match one of my messages; error() then throws
        // IllegalStateException.
        if (updated.length() == 0) error("Couldn't replace the file")
        return messageFrom(updated.getJSONObject(0))
    }

    /** Hides a message from the current user only (the `hidden_for` path). */
    suspend fun deleteForMe(ctx: Context, m: Message) {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        // The array sent replaces the whole stored hidden_for. It is built from the row as stored
        // now plus my id, and my id is added only once.
        val fresh = JSONArray(
            SupabaseClient.rest("GET", "messages?select=hidden_for&id=eq.${m.id}", at)
        )
        // Re-reading hidden_for keeps any ids the other side added since m was loaded. If the row
        // comes back empty, the in-memory list is used instead.
        val current = if (fresh.length() > 0) fresh.getJSONObject(0).hiddenList() else m.hiddenFor
        val hidden = JSONArray().also { arr ->
            current.forEach(arr::put)
            // For example, a stored value of ["u1"] with me "u2" becomes ["u1","u2"], while
            // ["u1","u2"] is sent back unchanged.
            if (me !in current) arr.put(me)
        }
        val body = JSONObject().put("hidden_for", hidden).toString()
        SupabaseClient.rest("PATCH", "messages?id=eq.${m.id}", at, body)
    }

    /** Removes the record for both sides — only for your own messages. */
    suspend fun deleteForEveryone(ctx: Context, messageId: String) {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        SupabaseClient.rest("DELETE", "messages?id=eq.$messageId&sender_id=eq.$me", at)
    }

    /** Whole-inbox message search hit: searches all conversations. */
    data class MessageHit(val profile: Profile, val snippet: String, val time: Long)

    suspend fun searchAllMessages(ctx: Context, term: String): List<MessageHit> {
        /**
         * Commas, parentheses, asterisks, percent signs and backslashes are replaced with spaces
         * because they carry meaning in the or=() and ilike filter syntax. Terms shorter than two
         * characters after trimming return nothing.
         */
        val t = term.replace(Regex("[,()*%\\\\]"), " ").trim()
        if (t.length < 2) return emptyList()
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        /**
         * URLEncoder keeps * as is but writes spaces as +, so + is swapped for %20. For example,
         * "hi there" becomes "*hi%20there*", which matches the text anywhere in content.
         */
        val needle = URLEncoder.encode("*$t*", "UTF-8").replace("+", "%20")
        val arr = JSONArray(
            SupabaseClient.rest(
                "GET",
                "messages?select=sender_id,receiver_id,content,hidden_for,is_broadcast,created_at" +
                    "&or=(sender_id.eq.$me,receiver_id.eq.$me)&content=ilike.$needle" +
                    "&order=created_at.desc&limit=40",
                at,
            )
        )
        /**
         * Each hit is kept on its own, so one conversation can produce several rows, newest first,
         * from at most 40 messages.
         */
        val rows = ArrayList<Triple<String, String, Long>>() // other, snippet, time
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            if (m.optBoolean("is_broadcast", false)) continue
            if (me in m.hiddenList()) continue
            val sender = m.optString("sender_id")
            // On a note to self the counterpart is me, and the row is later relabelled as "You".
            val other = if (sender == me) m.optString("receiver_id") else sender
            rows.add(
                Triple(
                    other,
                    m.str("content").orEmpty(),
                    Ui.parseIso(m.optString("created_at")),
                )
            )
        }
        if (rows.isEmpty()) return emptyList()
        /**
         * Profiles are fetched in one batched query. Hits whose profile isn't returned are dropped
         * by the mapNotNull below.
         */
        val ids = rows.map { it.first }.distinct().take(100).joinToString(",")
        val ps = JSONArray(
            SupabaseClient.rest("GET", "public_profiles?select=$PROFILE_COLS&id=in.($ids)", at)
        )
        val profiles = HashMap<String, Profile>()
        for (i in 0 until ps.length()) {
            val p = profileFrom(ps.getJSONObject(i))
            profiles[p.id] = p
        }
        return rows.mapNotNull { (other, snippet, time) ->
            val profile = profiles[other] ?: return@mapNotNull null
            MessageHit(
                if (other == me) profile.copy(name = "You", initials = "Me") else profile,
                snippet,
                time,
            )
        }
    }

    /** Clear chat hides all messages from the current user only. */
    suspend fun clearChat(ctx: Context, otherId: String) {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        // Fetches up to 1000 messages in both directions between the pair, and each gets its own
        // PATCH.
        val arr = JSONArray(
            SupabaseClient.rest(
                "GET",
                "messages?select=id,hidden_for&${pairFilter(me, otherId, "sender_id", "receiver_id")}&limit=1000",
                at,
            )
        )
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            val hidden = m.hiddenList()
            // Rows already hidden from me are skipped, so a repeated clear sends no duplicate ids
            // or redundant requests.
            if (me in hidden) continue
            // The full array is rewritten with my id appended, keeping any ids already present.
            val next = JSONArray().also { j ->
                hidden.forEach(j::put)
                j.put(me)
            }
            SupabaseClient.rest(
                "PATCH",
                "messages?id=eq.${m.opt("id")}",
                at,
                JSONObject().put("hidden_for", next).toString(),
            )
        }
    }

    /** Delete chat for everyone removes only your own messages from the last hour (theirs stay). */
    suspend fun deleteChatForEveryone(ctx: Context, otherId: String) {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        // The cutoff is formatted in UTC to whole seconds, DELETE_FOR_EVERYONE_MS before now. If
        // it is 12:30:00 UTC, the cutoff is 11:30:00 UTC the same day.
        val cutoff = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() - DELETE_FOR_EVERYONE_MS))
        SupabaseClient.rest(
            "DELETE",
            "messages?sender_id=eq.$me&receiver_id=eq.$otherId&created_at=gte.$cutoff",
            at,
        )
    }

    // ── Reactions (message_reactions table) ──────────────────────────────

    /** messageId → emoji → list of user ids. */
    suspend fun loadReactions(
        ctx: Context,
        ids: List<String>,
    ): Map<String, Map<String, List<String>>> {
        // Returns early so that an empty in.() list is never sent.
        if (ids.isEmpty()) return emptyMap()
        val at = SessionStore.freshAccessToken(ctx)
        val arr = JSONArray(
            SupabaseClient.rest(
                "GET",
                "message_reactions?select=message_id,user_id,emoji&message_id=in.(${ids.joinToString(",")})",
                at,
            )
        )
        // Both map levels keep the order in which rows came back, so emoji groups and user lists
        // follow the server's response order.
        val out = LinkedHashMap<String, LinkedHashMap<String, MutableList<String>>>()
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i)
            // Rows with no message_id key are skipped.
            val mid = r.opt("message_id")?.toString() ?: continue
            val emoji = r.optString("emoji")
            out.getOrPut(mid) { LinkedHashMap() }.getOrPut(emoji) { mutableListOf() }
                .add(r.optString("user_id"))
        }
        return out
    }

    /** One reaction per user per message — tapping replaces or toggles. */
    suspend fun toggleReaction(
        ctx: Context,
        messageId: String,
        emoji: String,
        current: Map<String, List<String>>?,
    ) {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        // Decided from the caller's snapshot of reactions on this message. A null snapshot means
        // hasThis is false, so the emoji is always inserted.
        val hasThis = current?.get(emoji)?.contains(me) == true
        // Remove all of my reactions on this message first.
        SupabaseClient.rest(
            "DELETE",
            "message_reactions?message_id=eq.$messageId&user_id=eq.$me",
            at,
        )
        // The delete above runs first, so at most one reaction per user remains. Tapping ❤️ while
        // holding 👍 removes 👍 and inserts ❤️, while tapping 👍 again only removes it.
        if (!hasThis) {
            SupabaseClient.rest(
                "POST",
                "message_reactions",
                at,
                JSONObject()
                    .put("message_id", messageId)
                    .put("user_id", me)
                    .put("emoji", emoji)
                    .toString(),
            )
        }
    }

    // ── Chat requests + moderation ───────────────────────────────────────

    /** Filter matching rows between the two users in either direction. */
    private fun pairFilter(a: String, b: String, left: String, right: String) =
        "or=(and($left.eq.$a,$right.eq.$b),and($left.eq.$b,$right.eq.$a))"

    /**
     * PENDING_SENT and PENDING_RECEIVED tell apart who created the pending request. ACCEPTED is
     * also used for self-chats and for pairs that already have messages but no request row.
     */
    enum class RequestState { NONE, PENDING_SENT, PENDING_RECEIVED, ACCEPTED, DECLINED }

    /**
     * The block flags are independent, so both can be true at once.
     */
    data class ChatState(
        val request: RequestState,
        val requestId: String?,
        val iBlocked: Boolean,
        val blockedByThem: Boolean,
    )

    private suspend fun requestState(
        me: String,
        other: String,
        token: String,
    ): Pair<RequestState, String?> {
        /**
         * A chat with oneself is always treated as accepted, with no request id.
         */
        if (other == me) return RequestState.ACCEPTED to null
        /**
         * Only the newest request row in either direction decides the state. For example,
         * pairFilter(me, other, "sender_id", "receiver_id") expands to
         * or=(and(sender_id.eq.me,receiver_id.eq.other),and(sender_id.eq.other,receiver_id.eq.me)).
         */
        val arr = JSONArray(
            SupabaseClient.rest(
                "GET",
                "chat_requests?select=id,sender_id,receiver_id,status&${pairFilter(me, other, "sender_id", "receiver_id")}&order=created_at.desc&limit=1",
                token,
            )
        )
        if (arr.length() != 0) {
            val r = arr.getJSONObject(0)
            val id = r.opt("id")?.toString()
            // Any status other than accepted or declined is read as pending, and the direction
            // comes from who sent the request.
            return when (r.optString("status")) {
                "accepted" -> RequestState.ACCEPTED to id
                "declined" -> RequestState.DECLINED to id
                else -> if (r.optString("sender_id") == me) RequestState.PENDING_SENT to id
                else RequestState.PENDING_RECEIVED to id
            }
        }
        // No request row: a conversation that already has messages counts as accepted.
        val msgs = JSONArray(
            SupabaseClient.rest(
                "GET",
                "messages?select=id&${pairFilter(me, other, "sender_id", "receiver_id")}&limit=1",
                token,
            )
        )
        /**
         * An inferred ACCEPTED or NONE carries a null request id, so callers cannot respond to it.
         */
        return if (msgs.length() > 0) RequestState.ACCEPTED to null else RequestState.NONE to null
    }

    /**
     * Inserts a pending request from me to other. sendMessage calls this only when requestState
     * reports NONE.
     */
    private suspend fun createRequest(me: String, other: String, token: String) {
        SupabaseClient.rest(
            "POST",
            "chat_requests",
            token,
            JSONObject()
                .put("sender_id", me)
                .put("receiver_id", other)
                .put("status", "pending")
                .toString(),
        )
    }

    /**
     * Combines the request state with block rows in both directions.
     */
    suspend fun chatState(ctx: Context, other: String): ChatState {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        val (state, reqId) = requestState(me, other, at)
        // Self-chats skip the block lookup and report no blocks.
        if (other == me) return ChatState(state, reqId, false, false)
        val blocks = JSONArray(
            SupabaseClient.rest(
                "GET",
                "blocks?select=blocker_id,blocked_id&${pairFilter(me, other, "blocker_id", "blocked_id")}",
                at,
            )
        )
        var iBlocked = false
        var theyBlocked = false
        // The pair filter only returns rows between the two users, so any row not blocked by me
        // must have been blocked by them.
        for (i in 0 until blocks.length()) {
            if (blocks.getJSONObject(i).optString("blocker_id") == me) iBlocked = true
            else theyBlocked = true
        }
        return ChatState(state, reqId, iBlocked, theyBlocked)
    }

    /** Accept or decline through the server RPC. */
    suspend fun respondToRequest(ctx: Context, requestId: String, accept: Boolean) {
        // The server procedure applies the decision. The request id comes from
        // ChatState.requestId, which is null when the state was inferred.
        val at = SessionStore.freshAccessToken(ctx)
        SupabaseClient.rest(
            "POST",
            "rpc/respond_chat_request",
            at,
            JSONObject().put("p_request_id", requestId).put("p_accept", accept).toString(),
        )
    }

    /**
     * Inserts a block row with me as blocker, which chatState then reports as iBlocked.
     */
    suspend fun blockUser(ctx: Context, other: String) {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        SupabaseClient.rest(
            "POST",
            "blocks",
            at,
            JSONObject().put("blocker_id", me).put("blocked_id", other).toString(),
        )
    }

    suspend fun unblockUser(ctx: Context, other: String) {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        SupabaseClient.rest("DELETE", "blocks?blocker_id=eq.$me&blocked_id=eq.$other", at)
    }

    /** Routes reports to the reports table. */
    suspend fun reportMessage(ctx: Context, m: Message, reason: String) {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        // The reported user is the message's sender. The created_at timestamp is set on the client
        // with Ui.nowIso.
        SupabaseClient.rest(
            "POST",
            "reports",
            at,
            JSONObject()
                .put("reporter_id", me)
                .put("reported_id", m.senderId)
                .put("message_id", m.id)
                .put("reason", reason)
                .put("report_type", "message")
                .put("created_at", Ui.nowIso())
                .toString(),
        )
    }

    /**
     * A user report carries no message_id, and report_type distinguishes it from a message report.
     */
    suspend fun reportUser(ctx: Context, userId: String, reason: String) {
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        SupabaseClient.rest(
            "POST",
            "reports",
            at,
            JSONObject()
                .put("reporter_id", me)
                .put("reported_id", userId)
                .put("reason", reason)
                .put("report_type", "user")
                .put("created_at", Ui.nowIso())
                .toString(),
        )
    }

    suspend fun fetchProfile(ctx: Context, id: String): Profile? {
        val at = SessionStore.freshAccessToken(ctx)
        val arr = JSONArray(
            SupabaseClient.rest("GET", "public_profiles?select=$PROFILE_COLS&id=eq.$id", at)
        )
        // Returns null when no public profile row matches the id.
        return if (arr.length() == 0) null else profileFrom(arr.getJSONObject(0))
    }

    /** People search over public profiles by name, excluding the current user. */
    suspend fun searchProfiles(ctx: Context, term: String): List<Profile> {
        // The session and token are resolved before the term is checked, so even a too-short term
        // needs a signed-in user.
        val me = meOf(ctx)
        val at = SessionStore.freshAccessToken(ctx)
        // Filter-significant characters are replaced with spaces, as in searchAllMessages except
        // that backslash is kept. Fewer than two remaining characters return an empty list.
        val safe = term.replace(Regex("[,()*%]"), " ").trim()
        if (safe.length < 2) return emptyList()
        // Spaces are written as %20 rather than +. The pattern is wrapped in * wildcards, and
        // results exclude me, sorted by name, with at most 30 returned.
        val encoded = URLEncoder.encode(safe, "UTF-8").replace("+", "%20")
        val arr = JSONArray(
            SupabaseClient.rest(
                "GET",
                "public_profiles?select=$PROFILE_COLS&name=ilike.*$encoded*&id=neq.$me&order=name.asc&limit=30",
                at,
            )
        )
        return (0 until arr.length()).map { profileFrom(arr.getJSONObject(it)) }
    }

}
