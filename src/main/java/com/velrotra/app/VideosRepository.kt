/*
 * Turns video actions into REST calls through SupabaseClient and turns fetched rows back into
 * Video and Comment objects, with local ranking and display formatting on top. Most write methods
 * first resolve the current user with ChatRepository.meOf and a token with token, then send
 * requests whose path filters name the target rows. loadFeed moves feed loading onto the IO
 * dispatcher, and rank reorders an already loaded list on the device. loadComments fetches
 * comments and their authors in two requests, then flattens the threads into parent-then-replies
 * order for display.
 */
package com.velrotra.app

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads and writes around videos: the feed, likes, saves, follows, comments,
 * watch events, reports and shares, plus the small presentation helpers
 * those UIs need.
 */
object VideosRepository {

    /**
     * The counts and the liked, saved and following flags are var, so callers can change them
     * after loading; setLike stores whatever likes holds at call time as like_count.
     */
    class Video(
        val id: String, val userId: String, val url: String, val thumb: String?,
        val text: String, val createdAt: Long,
        var likes: Int, var comments: Int, var views: Int,
        var saves: Int, var shares: Int, val watchScore: Double,
        val authorName: String, val authorInitials: String, val authorAvatar: String?,
        val verified: Boolean,
        var liked: Boolean, var saved: Boolean, var following: Boolean, val mine: Boolean,
        val completed: Boolean,
    )

    /**
     * A JSON null, a missing key (optString gives "") and a blank value all come back as null, so
     * callers can use a single ?: fallback.
     */
    internal fun optNonBlankString(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null
        else json.optString(key).ifBlank { null }

    /**
     * Duplicates are dropped before joining, so each id appears once in an in.(...) filter.
     */
    internal fun ids(list: Collection<String>): String =
        list.distinct().joinToString(",")

    /**
     * Called once per method, so each request uses whatever SessionStore returns at that moment.
     */
    internal suspend fun token(ctx: Context) = SessionStore.freshAccessToken(ctx)

    /** Loads the video feed and wraps each row as a [Video]. */
    suspend fun loadFeed(
        ctx: Context,
        onlyId: String? = null,
        userId: String? = null,
    ): List<Video> = coroutineScope {
        // Loading runs on the IO dispatcher, and onlyId and userId pass through unchanged.
        withContext(Dispatchers.IO) {
            loadFeedItems(ctx, onlyId, userId)
        }
    }

    // ── ranking / presentation helpers ──────────────────────────────────────
    internal fun score(now: Long, v: Video): Double {
        // Clamped at zero so a createdAt ahead of the device clock cannot shrink the divisor
        // below, which could otherwise blow the freshness term up or flip its sign.
        val hours = ((now - v.createdAt) / 3_600_000.0).coerceAtLeast(0.0)
        // Freshness halves every 12 hours at first: 40 when new, 20 at 12h, 10 at 36h.
        val fresh = 40.0 / (1 + hours / 12.0)
        // Views and shares do not count. With 10 likes, 2 comments, 1 save and watchScore 8, this
        // is 20 + 6 + 3 + 4 = 33.
        val engage = ((v.likes * 2.0 + v.comments * 3.0 + v.saves * 3.0 + v.watchScore * 0.5))
        val social = if (v.following) 25.0 else 0.0
        // At 60, this outweighs the largest possible freshness bonus of 40.
        val penalty = if (v.completed) -60.0 else 0.0   // already fully watched
        return fresh + engage + social + penalty        // unseen content wins by default
    }

    /** Rank by score, then interleave so no creator dominates back-to-back. */
    fun rank(list: List<Video>): List<Video> {
        val now = System.currentTimeMillis()
        // One shared now keeps all scores comparable during the sort.
        val pool = list.sortedByDescending { score(now, it) }.toMutableList()
        val out = mutableListOf<Video>()
        while (pool.isNotEmpty()) {
            val lastAuthor = out.lastOrNull()?.userId
            // Takes the highest scoring remaining video from a different author. If only the last
            // author's videos remain, it takes index 0. Scores A1 90, A2 80, B1 70 come out as A1,
            // B1, A2.
            val i = pool.indexOfFirst { it.userId != lastAuthor }.let { if (it < 0) 0 else it }
            out += pool.removeAt(i)
        }
        return out
    }

    // ── engagement events ───────────────────────────────────────────────────
    suspend fun setLike(ctx: Context, v: Video, like: Boolean) {
        val me = ChatRepository.meOf(ctx); val t = token(ctx)
        // on_conflict with ignore-duplicates makes liking twice a no-op rather than a failed
        // insert.
        if (like) SupabaseClient.rest("POST",
            "video_likes?on_conflict=video_id,user_id", t,
            JSONObject().put("video_id", v.id).put("user_id", me).toString(),
            prefer = "resolution=ignore-duplicates,return=minimal")
        else SupabaseClient.rest("DELETE",
            "video_likes?video_id=eq.${v.id}&user_id=eq.$me", t)
        // A failure of this counter update is swallowed, so the like row change from the request
        // above still stands.
        runCatching { SupabaseClient.rest("PATCH", "videos?id=eq.${v.id}", t,
            JSONObject().put("like_count", v.likes).toString()) }
    }

    suspend fun setSaved(ctx: Context, v: Video, save: Boolean) {
        val me = ChatRepository.meOf(ctx); val t = token(ctx)
        // A second save of the same video is treated as success when the error message contains
        // "duplicate", in any case.
        if (save) try {
            SupabaseClient.rest("POST", "saved_items", t,
                JSONObject().put("user_id", me).put("item_type", "video")
                    .put("item_id", v.id).toString(), prefer = "return=minimal")
        } catch (e: Exception) {
            // Cancellation is rethrown first, so coroutine cancellation is never mistaken for an
            // ordinary insert error.
            if (e is CancellationException) throw e
            if (e.message?.contains("duplicate", true) != true) throw e
        } else SupabaseClient.rest("DELETE",
            "saved_items?user_id=eq.$me&item_type=eq.video&item_id=eq.${v.id}", t)
    }

    /**
     * Unlike setLike and setSaved, a repeated follow gets no duplicate handling here.
     */
    suspend fun setFollow(ctx: Context, creatorId: String, follow: Boolean) {
        val me = ChatRepository.meOf(ctx); val t = token(ctx)
        if (follow) SupabaseClient.rest("POST", "creator_follows", t,
            JSONObject().put("follower_id", me).put("creator_id", creatorId).toString(),
            prefer = "return=minimal")
        else SupabaseClient.rest("DELETE",
            "creator_follows?follower_id=eq.$me&creator_id=eq.$creatorId", t)
    }

    suspend fun logWatch(ctx: Context, videoId: String, event: String) {
        val me = ChatRepository.meOf(ctx); val t = token(ctx)
        SupabaseClient.rest("POST", "rpc/log_video_watch_event", t,
            JSONObject().put("p_video_id", videoId).put("p_user_id", me)
                .put("p_event", event).toString())
    }

    /**
     * Only the video id is sent, with no user id.
     */
    suspend fun countView(ctx: Context, videoId: String) {
        val t = token(ctx)
        SupabaseClient.rest("POST", "rpc/increment_video_views", t,
            JSONObject().put("vid", videoId).toString())
    }

    suspend fun registerShare(ctx: Context, videoId: String) {
        val t = token(ctx)
        SupabaseClient.rest("POST", "rpc/register_video_share", t,
            JSONObject().put("p_video_id", videoId).toString())
    }

    suspend fun report(ctx: Context, v: Video) {
        val me = ChatRepository.meOf(ctx); val t = token(ctx)
        SupabaseClient.rest("POST", "reports", t,
            JSONObject().put("reporter_id", me).put("target_type", "video")
                .put("target_id", v.id).put("reported_user_id", v.userId)
                .put("reason", "inappropriate_content").toString(), prefer = "return=minimal")
    }

    // ── threaded comments ───────────────────────────────────────────────────
    class Comment(
        val id: String, val userId: String, val name: String, val initials: String,
        val avatar: String?, val text: String, val createdAt: Long,
        val parentId: String?, val pinned: Boolean, val mine: Boolean,
    )

    suspend fun loadComments(ctx: Context, videoId: String): List<Comment> {
        val me = ChatRepository.meOf(ctx); val t = token(ctx)
        val rows = JSONArray(SupabaseClient.rest("GET",
            "video_comments?select=*&video_id=eq.$videoId&order=created_at.asc", t))
        /**
         * Returning early skips the author lookup, which would otherwise get an empty in.()
         * filter.
         */
        if (rows.length() == 0) return emptyList()
        val uids = (0 until rows.length()).map { rows.getJSONObject(it).optString("user_id") }
        val byId = HashMap<String, JSONObject>()
        /**
         * If the author lookup fails, comments still load, with name "Unknown" and no avatar.
         */
        runCatching {
            val arr = JSONArray(SupabaseClient.rest("GET",
                "users?select=id,name,avatar_url,initials&id=in.(${ids(uids)})", t))
            for (i in 0 until arr.length()) { val u = arr.getJSONObject(i); byId[u.optString("id")] = u }
        }
        val all = (0 until rows.length()).map { i ->
            val c = rows.getJSONObject(i); val u = byId[c.optString("user_id")]
            val name = u?.let { optNonBlankString(it, "name") } ?: "Unknown"
            // Initials fall back to the name's first two characters in upper case, so "Unknown"
            // gives "UN".
            Comment(c.optString("id"), c.optString("user_id"),
                name, u?.let { optNonBlankString(it, "initials") }
                    ?: name.take(2).uppercase(),
                u?.let { optNonBlankString(it, "avatar_url") },
                c.optString("content"), Ui.parseIso(c.optString("created_at")),
                optNonBlankString(c, "parent_id"), c.optBoolean("pinned"),
                c.optString("user_id") == me)
        }
        /**
         * sortedWith is stable, so pinned parents come first and each group keeps the created_at
         * ascending order from the query.
         */
        val parents = all.filter { it.parentId == null }.sortedWith(compareByDescending { it.pinned })
        val out = mutableListOf<Comment>()
        /**
         * Only one level of nesting is output. A reply whose parent is itself a reply, or whose
         * parent is missing, never appears.
         */
        parents.forEach { out += it; out += all.filter { r -> r.parentId == it.id } }
        return out
    }

    suspend fun postComment(ctx: Context, v: Video, text: String, replyTo: Comment?) {
        val me = ChatRepository.meOf(ctx); val t = token(ctx)
        // Replying to a reply attaches to that reply's top-level comment, which keeps threads one
        // level deep. reply_to_user_id still records who was answered.
        val parent = replyTo?.let { it.parentId ?: it.id }
        val body = JSONObject().put("video_id", v.id).put("user_id", me).put("content", text)
        if (parent != null) body.put("parent_id", parent)
        if (replyTo != null && replyTo.userId.isNotBlank()) body.put("reply_to_user_id", replyTo.userId)
        SupabaseClient.rest("POST", "video_comments", t, body.toString(), prefer = "return=minimal")
    }

    suspend fun deleteComment(ctx: Context, c: Comment) {
        val t = token(ctx)
        // Delete the replies first, then the comment itself.
        SupabaseClient.rest("DELETE", "video_comments?parent_id=eq.${c.id}", t)
        // Runs after the replies are deleted, and fetches a new token for its own request.
        SupabaseClient.rest("DELETE", "video_comments?id=eq.${c.id}", token(ctx))
    }

    fun timeAgo(ms: Long): String {
        // A future timestamp is clamped to 0 and reads "just now". For example, 90s gives "1m ago"
        // and 200000s gives "2d ago".
        val s = ((System.currentTimeMillis() - ms) / 1000).coerceAtLeast(0)
        return when {
            s < 60 -> "just now"; s < 3600 -> "${s / 60}m ago"; s < 86400 -> "${s / 3600}h ago"
            s < 604800 -> "${s / 86400}d ago"; else -> "${s / 604800}w ago"
        }
    }

    fun count(n: Int): String = when {
        // The format keeps one decimal and drops a trailing ".0", so 1500 gives "1.5K", 2000 gives
        // "2K" and 2500000 gives "2.5M".
        n >= 1_000_000 -> String.format("%.1fM", n / 1e6).replace(".0M", "M")
        n >= 1_000 -> String.format("%.1fK", n / 1e3).replace(".0K", "K")
        else -> n.toString()
    }

    /**
     * Uploads a video and creates a `videos` row for it.
     * Returns the new video id.
     */
    suspend fun publishVideo(ctx: Context, videoUri: Uri, description: String, onProgress: (Int) -> Unit = {}): String {
        val me = ChatRepository.meOf(ctx)
        val t = token(ctx)
        val v = com.velrotra.app.CloudUpload.describe(ctx, videoUri)
        // The file is uploaded before the row insert, so a failed upload leaves no videos row
        // behind.
        val url = com.velrotra.app.CloudUpload.upload(ctx, videoUri, v.name, v.mime, v.size, me) { p -> onProgress(p) }
        val body = JSONObject()
            .put("user_id", me).put("video_url", url).put("thumbnail_url", JSONObject.NULL)
            .put("description", description.ifBlank { JSONObject.NULL })
            .put("like_count", 0).put("view_count", 0)
        // return=representation makes the server send back the inserted row, which is where the
        // new id comes from.
        val res = SupabaseClient.rest("POST", "videos", t, body.toString(), prefer = "return=representation")
        // The response is read as an array first and as a single object if that fails. An array
        // with no object yields "".
        return try { org.json.JSONArray(res).optJSONObject(0)?.optString("id") ?: "" }
            catch (e: Exception) { org.json.JSONObject(res).optString("id") }
    }
}
