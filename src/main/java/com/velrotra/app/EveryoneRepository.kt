/*
 * Loads the people, relationship states, incoming chat requests and badges for a people-discovery
 * screen from a REST backend via SupabaseClient, and keeps a per-user JSON cache of the people
 * list. Each call gets a fresh token from SessionStore first, and calls that act for the current
 * user also resolve their id through meId. User rows from the network and from the cache all go
 * through one parse function, so the cache stores the same keys the server returns. loadBadges
 * turns any non-cancellation failure into an empty map, while the other calls let errors
 * propagate.
 */
package com.velrotra.app

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data layer for the Everyone (people discovery) screen. REST + cache.
 *
 *   loadUsers    → users banned=eq.false, excl self, excl (is_admin && !is_test_account), pages of 1000
 *   loadLinks    → chat_requests (sent+accepted) + messages counterparties
 *   loadIncoming → pending chat_requests to me, senders hydrated
 *   loadBadges   → user_badges joined to badge_types
 *   sendRequest  → chat_requests insert pending
 *   accept       → patch accepted
 *   decline      → delete
 *   avatarInfo   → allow_profile_view + avatar_url
 */
object EveryoneRepository {

    /**
     * Built only by parse, which never sets badges, so callers must attach badges themselves.
     * toAuthor keeps identity and school fields for PostsRepository.Author and drops bio, counts,
     * timestamps and badges.
     */
    data class Person(
        val id: String, val name: String, val initials: String, val avatarUrl: String?,
        val school: String, val schoolId: Long?, val cls: String, val department: String,
        val schoolType: String, val bio: String, val lastSeen: String?, val createdAt: String?,
        val isSystem: Boolean, val creatorMode: Boolean,
        val followers: Int, val posts: Int, val totalLikes: Int,
        val badges: List<Badge> = emptyList(),
    ) { fun toAuthor() = PostsRepository.Author(id, name, school, schoolId, cls, department,
        avatarUrl, initials, isSystem, creatorMode) }

    data class Badge(val icon: String, val label: String)
    /**
     * reqId is the chat_requests row id that accept and decline take.
     */
    data class Incoming(val reqId: String, val sender: Person)
    /** status: userId → "accepted"/"sent". chatted: users with a messages row. */
    class Links(val status: Map<String, String>, val chatted: Set<String>)

    /**
     * Shared by loadUsers and loadIncoming; is_admin and is_test_account are read only by the
     * loadUsers filter, and parse ignores them.
     */
    private const val COLS =
        "id,name,initials,avatar_url,school,school_id,class,department,school_type,bio," +
        "last_seen,created_at,is_admin,is_test_account,is_system_account,creator_mode,followers_count,posts_count," +
        "total_likes_count"

    /**
     * isNull is true for both a missing key and JSON null, so both give null; a blank value such
     * as "  " also gives null rather than an empty string.
     */
    private fun JSONObject.optNonBlankString(key: String): String? {
        if (isNull(key)) return null
        return optString(key).takeIf { it.isNotBlank() }
    }

    /**
     * Fallbacks: a row with name "ada" and no initials gets "A", a row with neither gets name
     * "Unknown" and initials "U", and a missing school_type becomes "secondary".
     */
    private fun parse(o: JSONObject) = Person(
        id = o.optString("id"),
        name = o.optNonBlankString("name") ?: "Unknown",
        initials = o.optNonBlankString("initials") ?: (o.optNonBlankString("name") ?: "Unknown").take(1).uppercase(),
        avatarUrl = o.optNonBlankString("avatar_url"),
        school = o.optNonBlankString("school") ?: "",
        schoolId = if (o.isNull("school_id")) null else o.optLong("school_id"),
        cls = o.optNonBlankString("class") ?: "",
        department = o.optNonBlankString("department") ?: "",
        schoolType = o.optNonBlankString("school_type") ?: "secondary",
        bio = o.optNonBlankString("bio") ?: "",
        lastSeen = o.optNonBlankString("last_seen"),
        createdAt = o.optNonBlankString("created_at"),
        isSystem = o.optBoolean("is_system_account", false),
        creatorMode = o.optBoolean("creator_mode", false),
        followers = o.optInt("followers_count", 0),
        posts = o.optInt("posts_count", 0),
        totalLikes = o.optInt("total_likes_count", 0),
    )

    /**
     * Throws before any request is made, so a missing session surfaces as an auth error rather
     * than as a query with an empty id.
     */
    private fun meId(ctx: Context) = SessionStore.userId(ctx)
        ?: throw SupabaseClient.AuthException("SESSION_EXPIRED")

    /** Non-banned users except me and non-test admins, newest first, up to 4000. */
    suspend fun loadUsers(ctx: Context): List<Person> {
        val me = meId(ctx)
        val token = SessionStore.freshAccessToken(ctx)
        val out = ArrayList<Person>()
        var offset = 0
        // Offsets run 0, 1000, 2000, 3000, so at most four requests and 4000 rows are read; a page
        // shorter than 1000 ends the loop early. Filtering happens after fetching, so the result
        // can hold fewer than the rows read.
        while (offset < 4000) {
            val path = "users?select=$COLS&banned=eq.false&order=created_at.desc&limit=1000&offset=$offset"
            val arr = JSONArray(SupabaseClient.rest("GET", path, token))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val isAdmin = o.optBoolean("is_admin", false)
                if (o.optString("id") == me) continue
                // An admin is kept only when flagged as a test account; for example, is_admin true
                // with is_test_account missing is skipped.
                if (isAdmin && !o.optBoolean("is_test_account", false)) continue
                out.add(parse(o))
            }
            if (arr.length() < 1000) break
            offset += 1000
        }
        return out
    }

    /** user_badges → badge_types, keyed by user_id. */
    suspend fun loadBadges(ctx: Context): Map<String, List<Badge>> {
        // CancellationException is rethrown so coroutine cancellation still propagates; every
        // other failure, including bad JSON, yields an empty map.
        return try {
            val token = SessionStore.freshAccessToken(ctx)
            val arr = JSONArray(SupabaseClient.rest("GET",
                "user_badges?select=user_id,badge_types(label,icon)&limit=5000", token))
            val by = HashMap<String, MutableList<Badge>>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Rows without a joined badge_types object or with a blank label are skipped, and
                // a blank icon falls back to the medal emoji.
                val bt = o.optJSONObject("badge_types") ?: continue
                val label = bt.optString("label"); if (label.isBlank()) continue
                val icon = bt.optString("icon").takeIf { it.isNotBlank() } ?: "🏅"
                by.getOrPut(o.optString("user_id")) { ArrayList() }.add(Badge(icon, label))
            }
            by
        } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyMap() } // non-fatal
    }

    /** Sent/accepted request states and message counterparties, fetched in parallel. */
    suspend fun loadLinks(ctx: Context): Links {
        val me = meId(ctx)
        val token = SessionStore.freshAccessToken(ctx)
        // Inside coroutineScope, a failure in any of the three async requests cancels the others
        // and is rethrown from this function.
        return coroutineScope {
            val sentD = async { JSONArray(SupabaseClient.rest("GET",
                "chat_requests?select=receiver_id,status&sender_id=eq.$me", token)) }
            val recvD = async { JSONArray(SupabaseClient.rest("GET",
                "chat_requests?select=sender_id&receiver_id=eq.$me&status=eq.accepted", token)) }
            val msgsD = async { JSONArray(SupabaseClient.rest("GET",
                "messages?select=sender_id,receiver_id&or=(sender_id.eq.$me,receiver_id.eq.$me)&limit=500", token)) }

            val status = HashMap<String, String>()
            val sent = sentD.await()
            for (i in 0 until sent.length()) {
                val r = sent.getJSONObject(i)
                status[r.optString("receiver_id")] =
                    if (r.optString("status") == "accepted") "accepted" else "sent"
            }
            val recv = recvD.await()
            for (i in 0 until recv.length()) status[recv.getJSONObject(i).optString("sender_id")] = "accepted"

            val chatted = HashSet<String>()
            val msgs = msgsD.await()
            for (i in 0 until msgs.length()) {
                val m = msgs.getJSONObject(i)
                val s = m.optString("sender_id"); val rcv = m.optString("receiver_id")
                if (s != me) chatted.add(s); if (rcv != me) chatted.add(rcv)
            }
            Links(status, chatted)
        }
    }

    /** Pending chat requests to me, senders hydrated with the same columns. */
    suspend fun loadIncoming(ctx: Context): List<Incoming> {
        val me = meId(ctx)
        val token = SessionStore.freshAccessToken(ctx)
        val reqs = JSONArray(SupabaseClient.rest("GET",
            "chat_requests?select=id,sender_id&receiver_id=eq.$me&status=eq.pending" +
            "&order=created_at.desc", token))
        // Returning early avoids building an empty in.() filter.
        if (reqs.length() == 0) return emptyList()
        // distinct means a sender with several pending requests is fetched only once.
        val senderIds = (0 until reqs.length())
            .map { reqs.getJSONObject(it).optString("sender_id") }.distinct()
        // Chunk the IN-list to keep request URLs short
        val byId = HashMap<String, Person>()
        // Ids are sent 80 per request; for example, 170 senders take requests of 80, 80 and 10.
        for (chunk in senderIds.chunked(80)) {
            val usersArr = JSONArray(SupabaseClient.rest("GET",
                "users?select=$COLS&banned=eq.false&id=in.(${chunk.joinToString(",")})", token))
            for (i in 0 until usersArr.length()) { val p = parse(usersArr.getJSONObject(i)); byId[p.id] = p }
        }
        val out = ArrayList<Incoming>()
        // Walking reqs again keeps the newest-first order. A request whose sender was not
        // returned, such as a banned user, is dropped, and a sender with two pending requests
        // yields two entries sharing one Person.
        for (i in 0 until reqs.length()) {
            val r = reqs.getJSONObject(i)
            byId[r.optString("sender_id")]?.let { out.add(Incoming(r.optString("id"), it)) }
        }
        return out
    }

    /**
     * Inserts a pending row without checking for an existing request between the two users.
     */
    suspend fun sendRequest(ctx: Context, otherId: String) {
        val me = meId(ctx); val token = SessionStore.freshAccessToken(ctx)
        val body = JSONObject().put("sender_id", me).put("receiver_id", otherId)
            .put("status", "pending").toString()
        SupabaseClient.rest("POST", "chat_requests", token, body)
    }

    /**
     * Only status changes; the row is matched by id alone.
     */
    suspend fun accept(ctx: Context, reqId: String) {
        val token = SessionStore.freshAccessToken(ctx)
        val body = JSONObject().put("status", "accepted").toString()
        SupabaseClient.rest("PATCH", "chat_requests?id=eq.$reqId", token, body)
    }

    /**
     * The row is deleted rather than marked, so the sender's loadLinks no longer sees any status
     * for me.
     */
    suspend fun decline(ctx: Context, reqId: String) {
        val token = SessionStore.freshAccessToken(ctx)
        SupabaseClient.rest("DELETE", "chat_requests?id=eq.$reqId", token)
    }

    /** Sends a first message to another user. */
    suspend fun sendFirstMessage(ctx: Context, otherId: String, text: String) {
        val me = meId(ctx); val token = SessionStore.freshAccessToken(ctx)
        // New messages start with seen set to false.
        val body = JSONObject().put("sender_id", me).put("receiver_id", otherId)
            .put("content", text).put("seen", false).toString()
        SupabaseClient.rest("POST", "messages", token, body)
    }

    /** Returns (allow_profile_view, avatar_url) for the user, or null if no such user. */
    suspend fun avatarInfo(ctx: Context, userId: String): Pair<Boolean, String?>? {
        val token = SessionStore.freshAccessToken(ctx)
        val arr = JSONArray(SupabaseClient.rest("GET",
            "users?select=allow_profile_view,avatar_url&id=eq.$userId&limit=1", token))
        // Also null when the backend returns no visible row for that id.
        if (arr.length() == 0) { return null }
        val o = arr.getJSONObject(0)
        // allow_profile_view defaults to false when the column is absent.
        return Pair(o.optBoolean("allow_profile_view", false), o.optNonBlankString("avatar_url"))
    }

    // ---- Cache --------------------------------------------------------------
    private fun cacheFile(ctx: Context, uid: String) =
        File(ctx.cacheDir, "everyone_$uid.json")

    /**
     * Writes exactly the keys parse reads, so a round trip restores the same fields. Badges are
     * not stored, so restored people have empty badges. Write errors are ignored.
     */
    fun saveCache(ctx: Context, uid: String, people: List<Person>) {
        try {
            val arr = JSONArray()
            for (p in people) arr.put(JSONObject()
                .put("id", p.id).put("name", p.name).put("initials", p.initials)
                .put("avatar_url", p.avatarUrl ?: JSONObject.NULL)
                .put("school", p.school).put("school_id", p.schoolId ?: JSONObject.NULL)
                .put("class", p.cls).put("department", p.department).put("school_type", p.schoolType)
                .put("bio", p.bio).put("last_seen", p.lastSeen ?: JSONObject.NULL)
                .put("created_at", p.createdAt ?: JSONObject.NULL)
                .put("is_system_account", p.isSystem).put("creator_mode", p.creatorMode)
                .put("followers_count", p.followers)
                .put("posts_count", p.posts).put("total_likes_count", p.totalLikes))
            // writeText replaces the whole file each time.
            cacheFile(ctx, uid).writeText(arr.toString())
        } catch (_: Exception) { }
    }

    /**
     * Returns null for a missing, unreadable or malformed file, and also for an empty array
     * because of ifEmpty, so callers cannot tell an empty saved list from having no cache.
     */
    fun restoreCache(ctx: Context, uid: String): List<Person>? {
        return try {
            val f = cacheFile(ctx, uid)
            if (!f.exists()) return null
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { parse(arr.getJSONObject(it)) }.ifEmpty { null }
        } catch (_: Exception) { null }
    }
}
