/*
 * Loads the signed-in user's notification feed from the REST backend, adds display details to it,
 * and sends read, delete and count RPCs. load reads up to 200 rows, newest first. It gathers the
 * referenced ids for each notification kind into sets, runs one batched lookup per set (actor
 * users, post authors and image thumbnails, memory media), then builds Notif objects and fills
 * their mutable display fields from the resulting maps. The lookups go through safeArray, so a
 * failed lookup leaves those fields null instead of failing the feed, while failures in the main
 * query and the RPCs propagate. Each request first obtains a token from
 * SessionStore.freshAccessToken.
 */
package com.velrotra.app

import android.content.Context
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object NotificationsRepository {

    /**
     * The id fields hold the row's ref_* columns read through str, so a blank or null column
     * becomes null. The five fields with defaults are filled afterwards by load, only for the
     * notification types that use them.
     */
    class Notif(
        val id: String,
        val type: String,
        val title: String,
        val preview: String,
        val time: String?,
        var read: Boolean,
        val postId: String?,
        val userId: String?,
        val liveClassId: String?,
        val commentId: String?,
        val videoId: String?,
        val videoCommentId: String?,
        val groupId: String?,
        val groupMessageId: String?,
        val eventId: String?,
        val spotType: String?,
        val spotId: String?,
        val spotCommentId: String?,
        val memoryId: String?,
        val locationBroadcastId: String?,
        val locationRequestId: String?,
        var userName: String? = null,
        var userAvatar: String? = null,
        var authorName: String? = null,  // post author, for post notifs
        var authorAvatar: String? = null,
        var thumb: String? = null,
    )

    // Types whose ref_user_id is enriched with that user's name/avatar.
    private val USER_TYPES = setOf(
        "user_joined", "live_invite", "live_started",
        "post_like", "post_comment", "comment_reply", "mention",
        "spot_comment", "spot_comment_reply",
        "creator_video", "creator_post", "new_follower",
        "video_like", "video_comment", "video_comment_reply",
        "post_repost", "video_share",
    )

    /**
     * JSONObject.isNull is true for both a missing key and a JSON null, and blank strings are also
     * turned into null, so callers test a single null case.
     */
    private fun str(j: JSONObject, key: String): String? {
        if (j.isNull(key)) return null
        val v = j.optString(key)
        return v.ifBlank { null }
    }

    /**
     * Throws AuthException when no user id is stored, so load fails before it sends any request.
     */
    private fun meId(ctx: Context): String =
        SessionStore.userId(ctx) ?: throw SupabaseClient.AuthException("SESSION_EXPIRED")

    private suspend fun getArray(ctx: Context, path: String): JSONArray {
        val token = SessionStore.freshAccessToken(ctx)
        return JSONArray(SupabaseClient.rest("GET", path, token))
    }

    /**
     * Joins the ids with commas, e.g. ["a","b"] gives "a,b", which callers wrap in PostgREST's
     * in.(...) filter.
     */
    private fun inList(ids: Collection<String>): String =
        ids.joinToString(",")

    // Supplementary lookups must never fail the whole feed — swallow them.
    private suspend fun safeArray(ctx: Context, path: String): JSONArray = try {
        getArray(ctx, path)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        JSONArray()
    }

    /**
     * Recent notifications for the signed-in user, enriched with the actor's
     * name + avatar, plus author/thumbnail context for post notifications.
     */
    suspend fun load(ctx: Context): List<Notif> {
        val rows = getArray(
            ctx,
            "notifications?select=*&user_id=eq.${meId(ctx)}&order=created_at.desc&limit=200",
        )
        // With no rows there is nothing to enrich, so none of the lookup requests are sent.
        if (rows.length() == 0) return emptyList()
        val items = (0 until rows.length()).map { rows.getJSONObject(it) }

        // Actor lookup for user-type notifications.
        val userTypeItems = items.filter { it.optString("type") in USER_TYPES }
        // The toSet call removes duplicates, so an actor shared by many notifications is requested
        // only once.
        val refUserIds = userTypeItems.mapNotNull { str(it, "ref_user_id") }.toSet()
        val usersById = HashMap<String, JSONObject>()
        if (refUserIds.isNotEmpty()) {
            val users = safeArray(ctx, "users?select=id,name,avatar_url&id=in.(${inList(refUserIds)})")
            for (i in 0 until users.length()) {
                val u = users.getJSONObject(i)
                usersById[u.optString("id")] = u
            }
        }

        // Post lookup for post notifications: author + a thumbnail.
        val postItems = items.filter { it.optString("type") == "post" }
        val refPostIds = postItems.mapNotNull { str(it, "ref_post_id") }.toSet()
        val postAuthorsById = HashMap<String, JSONObject>()  // postId -> author row
        val thumbsByPostId = HashMap<String, String>()       // postId -> image url
        if (refPostIds.isNotEmpty()) {
            // Authors take two steps: posts give each post's user_id, then one users query fetches
            // all of those authors at once.
            val posts = safeArray(ctx, "posts?select=id,user_id&id=in.(${inList(refPostIds)})")
            val authorIds = (0 until posts.length()).mapNotNull {
                str(posts.getJSONObject(it), "user_id")
            }.toSet()
            val authorsById = HashMap<String, JSONObject>()
            if (authorIds.isNotEmpty()) {
                val authors = safeArray(
                    ctx, "users?select=id,name,avatar_url&id=in.(${inList(authorIds)})",
                )
                for (i in 0 until authors.length()) {
                    val u = authors.getJSONObject(i)
                    authorsById[u.optString("id")] = u
                }
            }
            for (i in 0 until posts.length()) {
                val p = posts.getJSONObject(i)
                // Links each post id to its author row. A post whose author was not returned gets
                // no entry, so its authorName and authorAvatar stay null.
                authorsById[p.optString("user_id")]?.let { postAuthorsById[p.optString("id")] = it }
            }
            // Thumbnails — first image per post.
            val media = safeArray(
                ctx,
                "post_media?select=post_id,media_url&post_id=in.(${inList(refPostIds)})&media_type=eq.image",
            )
            for (i in 0 until media.length()) {
                val m = media.getJSONObject(i)
                val pid = m.optString("post_id")
                // Keeps the first image row seen for each post in response order. The query sets
                // no ordering, so which image counts as first is up to the server.
                if (pid !in thumbsByPostId) {
                    str(m, "media_url")?.let { thumbsByPostId[pid] = it }
                }
            }
        }

        // Thumbnail lookup for memory_anniversary notifications — the memory's
        // attached media.
        val memoryItems = items.filter { it.optString("type") == "memory_anniversary" }
        val refMemoryIds = memoryItems.mapNotNull { str(it, "ref_memory_id") }.toSet()
        val memoryThumbsById = HashMap<String, String>() // memoryId -> media_url
        if (refMemoryIds.isNotEmpty()) {
            val memories = safeArray(
                ctx, "user_memories?select=id,media_url&id=in.(${inList(refMemoryIds)})",
            )
            for (i in 0 until memories.length()) {
                val m = memories.getJSONObject(i)
                // Memories with no media_url get no entry, so their notification's thumb stays
                // null.
                str(m, "media_url")?.let { memoryThumbsById[m.optString("id")] = it }
            }
        }

        // Builds one Notif per row and keeps the server's newest-first order.
        val notifs = ArrayList<Notif>(items.size)
        for (n in items) {
            val notif = Notif(
                id = n.optString("id"),
                type = n.optString("type"),
                title = n.optString("title", ""),
                preview = n.optString("preview", ""),
                time = str(n, "created_at"),
                read = n.optBoolean("read", false),
                postId = str(n, "ref_post_id"),
                userId = str(n, "ref_user_id"),
                liveClassId = str(n, "ref_live_class_id"),
                commentId = str(n, "ref_comment_id"),
                videoId = str(n, "ref_video_id"),
                videoCommentId = str(n, "ref_video_comment_id"),
                groupId = str(n, "ref_group_id"),
                groupMessageId = str(n, "ref_group_message_id"),
                eventId = str(n, "ref_event_id"),
                spotType = str(n, "ref_spot_type"),
                spotId = str(n, "ref_spot_id"),
                spotCommentId = str(n, "ref_spot_comment_id"),
                memoryId = str(n, "ref_memory_id"),
                locationBroadcastId = str(n, "ref_location_broadcast_id"),
                locationRequestId = str(n, "ref_location_request_id"),
            )
            if (notif.type in USER_TYPES) {
                // The actor is null when the row has no ref_user_id or when the user lookup failed
                // or left that user out. In that case userName and userAvatar stay null.
                notif.userId?.let { usersById[it] }?.let { actor ->
                    notif.userName = str(actor, "name")
                    notif.userAvatar = str(actor, "avatar_url")
                }
            }
            if (notif.type == "post") {
                notif.postId?.let { pid ->
                    postAuthorsById[pid]?.let {
                        notif.authorName = str(it, "name")
                        notif.authorAvatar = str(it, "avatar_url")
                    }
                    // The thumbnail is set even when no author was found, because the two lookups
                    // are independent.
                    notif.thumb = thumbsByPostId[pid]
                }
            }
            if (notif.type == "memory_anniversary") {
                notif.memoryId?.let { notif.thumb = memoryThumbsById[it] }
            }
            notifs.add(notif)
        }
        return notifs
    }

    private suspend fun rpc(ctx: Context, name: String, body: String): String {
        val token = SessionStore.freshAccessToken(ctx)
        return SupabaseClient.rest("POST", "rpc/$name", token, body)
    }

    private fun idsBody(ids: List<String>): String =
        JSONObject().put("p_ids", JSONArray(ids)).toString()

    /** Mark the given notifications read, in chunks of 60 ids. */
    suspend fun markRead(ctx: Context, ids: List<String>) {
        // Ids are sent in sequential chunks, e.g. 130 ids make three calls of 60, 60 and 10, and
        // an empty list makes no call. If a later chunk throws, the earlier chunks are already
        // applied.
        for (chunk in ids.chunked(60)) {
            rpc(ctx, "mark_notifications_read", idsBody(chunk))
        }
    }

    /** Mark every unread notification for the signed-in user as read. */
    suspend fun markAllRead(ctx: Context) {
        // Sends an empty JSON object because this RPC takes no parameters and works out the user
        // on the server side.
        rpc(ctx, "mark_all_notifications_read", "{}")
    }

    /** Delete the given notifications, in chunks of 60 ids. */
    suspend fun delete(ctx: Context, ids: List<String>) {
        for (chunk in ids.chunked(60)) {
            rpc(ctx, "delete_notifications", idsBody(chunk))
        }
    }

    /** Unread notification count; 0 on any failure. */
    suspend fun unreadCount(ctx: Context): Int {
        val raw = try {
            // Any failure, including an expired session, gives 0 instead of an error, so a badge
            // can always show a number.
            rpc(ctx, "get_unread_notification_count", "{}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return 0
        }
        // Fall back to JSON parsing for scalars that aren't plain integers.
        val trimmed = raw.trim()
        // A plain integer body such as "5" returns immediately.
        trimmed.toIntOrNull()?.let { return it }
        return try {
            // Wrapping the body in brackets lets JSONArray parse any JSON scalar. optInt then
            // converts it, e.g. "5.0" gives 5 and "\"7\"" gives 7, while null or text that is not
            // a number gives 0.
            JSONArray("[$trimmed]").optInt(0, 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            0
        }
    }
}
