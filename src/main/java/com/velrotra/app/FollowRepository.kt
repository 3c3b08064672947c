package com.velrotra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Follow state backed by the `creator_follows` table
 * (follower_id = viewer, creator_id = target).
 */
object FollowRepository {
    /** Creator ids the current viewer follows (warmed once per session, mutated locally). */
    private var mine: MutableSet<String>? = null

    /**
     * Set to true only at the end of a successful ensureMyFollowing, and reset by clear. Because
     * mine can already hold setLocal edits while this is false, the warm-up adds the server rows
     * on top of those edits.
     */
    @Volatile private var loaded = false
    /** People-list cache, cleared by [clear]. */
    val peopleCache = HashMap<String, List<Person>>()

    class Person(
        val id: String,
        val name: String,
        val avatarUrl: String?,
        val initials: String,
        val school: String?,
        val bio: String?,
        val creator: Boolean,
        val followerCount: Int,
    )

    /**
     * Gives null when the key is absent, holds JSON null, or holds a blank string, so callers can
     * use ?: for defaults.
     */
    private fun JSONObject.str(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
    /**
     * Throws AuthException when no user id is stored. Every write and the warm-up depend on this
     * check.
     */
    private fun meId(ctx: Context): String =
        SessionStore.userId(ctx) ?: throw SupabaseClient.AuthException("SESSION_EXPIRED")

    /**
     * Resets all three caches at once, so the next ensureMyFollowing fetches again.
     */
    fun clear() { mine = null; loaded = false; peopleCache.clear() }
    /**
     * Reports false for everyone until either setLocal or ensureMyFollowing has created the set.
     */
    fun isFollowing(id: String): Boolean = mine?.contains(id) ?: false

    fun setLocal(id: String, following: Boolean) {
        // The concurrent set is created lazily. setLocal changes only local state and sends no
        // request.
        val set = mine ?: ConcurrentHashMap.newKeySet<String>().also { mine = it }
        if (following) set.add(id) else set.remove(id)
    }

    /** Warm the viewer's following set once per app session. */
    suspend fun ensureMyFollowing(ctx: Context): Set<String> {
        // Once loaded, this returns without a request. Before that, local edits survive: following
        // "a" locally and then getting ["b"] from the server gives {a, b}.
        if (loaded) return mine ?: emptySet()
        val me = meId(ctx)
        val rows = followingIds(ctx, me)
        val set = mine ?: ConcurrentHashMap.newKeySet<String>().also { mine = it }
        set.addAll(rows)
        // If meId or the fetch throws, this line is never reached, so the next call tries again.
        loaded = true
        return set
    }

    /**
     * Reads one column from each row, drops blanks, and removes duplicates while keeping
     * first-seen order. For example, rows x, "", x give ["x"].
     */
    private suspend fun idsOf(ctx: Context, query: String, col: String): List<String> {
        val token = SessionStore.freshAccessToken(ctx)
        val rows = JSONArray(SupabaseClient.rest("GET", query, token))
        return (0 until rows.length())
            .map { rows.getJSONObject(it).optString(col) }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /** Viewer ids following [userId]. */
    suspend fun followerIds(ctx: Context, userId: String): List<String> =
        idsOf(ctx, "creator_follows?select=follower_id&creator_id=eq.$userId&limit=100000", "follower_id")

    /** Creator ids [userId] follows. */
    suspend fun followingIds(ctx: Context, userId: String): List<String> =
        idsOf(ctx, "creator_follows?select=creator_id&follower_id=eq.$userId&limit=100000", "creator_id")

    /**
     * Empty input returns before a token is fetched. Ids are sent in groups of 60, so 130 ids take
     * three requests (60, 60, 10), all sharing one token. Results follow the server's order within
     * each group, and ids with no row are simply missing.
     */
    suspend fun loadPeople(ctx: Context, ids: List<String>): List<Person> {
        if (ids.isEmpty()) return emptyList()
        val token = SessionStore.freshAccessToken(ctx)
        val out = ArrayList<Person>()
        for (chunk in ids.chunked(60)) {
            val arr = JSONArray(SupabaseClient.rest(
                "GET",
                "users?select=id,name,avatar_url,initials,school,bio,creator_mode,followers_count" +
                        "&id=in.(${chunk.joinToString(",")})",
                token,
            ))
            for (i in 0 until arr.length()) {
                val u = arr.getJSONObject(i)
                // "Unknown" is also the name passed to initialsOf when no name is stored.
                val name = u.str("name") ?: "Unknown"
                out += Person(
                    id = u.optString("id"),
                    name = name,
                    avatarUrl = u.str("avatar_url"),
                    initials = PeopleUi.initialsOf(name, u.str("initials")),
                    school = u.str("school"),
                    bio = u.str("bio"),
                    creator = u.optBoolean("creator_mode", false),
                    followerCount = u.optInt("followers_count", 0),
                )
            }
        }
        return out
    }

    /** Idempotent — duplicates swallowed as success. */
    suspend fun follow(ctx: Context, creatorId: String) {
        val me = meId(ctx)
        // Following yourself does nothing and sends no request.
        if (creatorId == me) return
        val token = SessionStore.freshAccessToken(ctx)
        try {
            SupabaseClient.rest("POST", "creator_follows", token,
                JSONObject()
                    .put("follower_id", me)
                    .put("creator_id", creatorId)
                    .toString())
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is never caught by the generic handler below.
            throw e
        } catch (e: Exception) {
            val m = e.message.orEmpty()
            // Only errors whose message contains the unique-violation code 23505 or the word
            // "duplicate" (in any case) are treated as success. All other errors propagate.
            if ("23505" !in m && "duplicate" !in m.lowercase()) throw e
        }
    }

    /**
     * Unlike follow, this has no self check. Deleting a row that does not exist is sent anyway.
     */
    suspend fun unfollow(ctx: Context, creatorId: String) {
        val me = meId(ctx)
        val token = SessionStore.freshAccessToken(ctx)
        SupabaseClient.rest("DELETE",
            "creator_follows?follower_id=eq.$me&creator_id=eq.$creatorId", token)
    }

    /** Owner of [videoId], or null when the video is not found. */
    suspend fun videoOwnerId(ctx: Context, videoId: String): String? {
        val token = SessionStore.freshAccessToken(ctx)
        val arr = JSONArray(SupabaseClient.rest(
            "GET", "videos?select=id,user_id&id=eq.$videoId&limit=1", token))
        // No matching video gives null, and so does a blank user_id, through str.
        if (arr.length() == 0) return null
        return arr.getJSONObject(0).str("user_id")
    }

    /** User ids that watched ([viewers]) or liked [videoId]. */
    suspend fun videoUserIds(ctx: Context, videoId: String, viewers: Boolean): List<String> {
        // The viewers flag selects watches when true and likes when false.
        val table = if (viewers) "video_watches" else "video_likes"
        return idsOf(ctx, "$table?select=user_id&video_id=eq.$videoId&limit=100000", "user_id")
    }
}
