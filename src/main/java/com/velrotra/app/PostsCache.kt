/*
 * Keeps the feed, the followed ids and a timestamp in a singleton's fields and mirrors them to one
 * JSON file in app storage. restore reads the file only while posts is null and sets all three
 * fields together once the file parses, belongs to the given user and holds at least one post.
 * save copies the fields and writes them on an IO coroutine, keeping at most KEEP posts. The
 * postTo/postFrom and author helpers map each record to and from JSON, and nullable fields are
 * written as JSON null so they decode back to null.
 */
package com.velrotra.app

import android.content.Context

import java.io.File
import java.util.ArrayList
import java.util.HashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stale-while-revalidate cache for the feed. The decoded list lives in an
 * in-memory singleton and is mirrored to filesDir so it also survives process
 * death.
 *
 * Strictly a speed layer: any read/write failure degrades to "no cache".
 */
internal object PostsCache {

    /** Age in ms after which the cached feed counts as stale. */
    const val STALE_MS = 10 * 60_000L

    private const val FILE = "posts_feed_cache.json"
    /**
     * Cap on how many posts from the front of the list save writes, so a list of 200 posts is
     * stored as its first 60.
     */
    private const val KEEP = 60

    /** Cached feed (null until restored/refreshed). Treat the list as immutable. */
    var posts: List<PostsRepository.Post>? = null

    /** Followed user ids stored alongside the posts. */
    var following: Set<String> = emptySet()

    /** Epoch ms stored with the cached feed. */
    var loadedAt: Long = 0L

    /** Hydrate the singleton from disk unless it already holds a feed. */
    fun restore(ctx: Context, userId: String): Boolean {
        // A feed already in memory wins over the disk copy, so restore never overwrites fresher
        // data with older data.
        if (posts != null) return true
        return runCatching {
            val f = File(ctx.filesDir, FILE)
            // runCatching is inline, so this return leaves restore itself with false rather than
            // only ending the lambda.
            if (!f.exists()) return false
            val root = JSONObject(f.readText())
            if (root.optString("user") != userId) return false // another account's feed
            // getJSONArray throws if "posts" is missing, and postFrom throws if a post has no
            // "author". Either way isSuccess becomes false and the fields stay unchanged.
            val arr = root.getJSONArray("posts")
            val list = ArrayList<PostsRepository.Post>(arr.length())
            for (i in 0 until arr.length()) list += postFrom(arr.getJSONObject(i))
            val f1 = root.optJSONArray("following")
            val fSet = HashSet<String>()
            if (f1 != null) for (i in 0 until f1.length()) fSet += f1.optString(i)
            // An empty stored list counts as no cache. The fields are set only after this check,
            // so a failed restore leaves the singleton as it was.
            if (list.isEmpty()) return false
            following = fSet
            // A file without "at" gives a loadedAt of 0.
            loadedAt = root.optLong("at", 0L)
            posts = list
        }.isSuccess
    }

    /** Mirror the current singleton to disk, fire-and-forget. */
    fun save(ctx: Context, userId: String) {
        val list = posts ?: return
        // The fields are copied before the coroutine starts, so the write reflects the state at
        // call time even if they change while it runs.
        val fSnap = following
        val at = loadedAt
        // Only the application context is captured by the background job, not the caller's
        // context.
        val app = ctx.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            // Write or serialisation errors are dropped and leave whatever file was there before.
            runCatching {
                val arr = JSONArray()
                list.take(KEEP).forEach { arr.put(postTo(it)) }
                val f2 = JSONArray()
                fSnap.forEach { id -> f2.put(id) }
                JSONObject().put("user", userId).put("at", at)
                    .put("posts", arr).put("following", f2)
                    .let { File(app.filesDir, FILE).writeText(it.toString()) }
            }
        }
    }

    /**
     * isNull is true for a missing key and for JSON null, so both give Kotlin null instead of
     * optString's empty string or optLong's 0.
     */
    private fun JSONObject.strOrNull(k: String) = if (isNull(k)) null else optString(k)
    private fun JSONObject.longOrNull(k: String) = if (isNull(k)) null else optLong(k)

    /**
     * The nullable fields are stored as JSONObject.NULL so that authorFrom's strOrNull/longOrNull
     * turn them back into null.
     */
    private fun authorTo(a: PostsRepository.Author) = JSONObject()
        .put("id", a.id).put("name", a.name).put("school", a.school)
        .put("school_id", a.schoolId ?: JSONObject.NULL)
        .put("cls", a.cls).put("department", a.department)
        .put("avatar", a.avatarUrl ?: JSONObject.NULL)
        .put("initials", a.initials).put("system", a.isSystem).put("creator", a.creatorMode)

    private fun authorFrom(o: JSONObject) = PostsRepository.Author(
        id = o.optString("id"), name = o.optString("name"), school = o.optString("school"),
        schoolId = o.longOrNull("school_id"), cls = o.optString("cls"),
        department = o.optString("department"), avatarUrl = o.strOrNull("avatar"),
        initials = o.optString("initials"), isSystem = o.optBoolean("system"),
        creatorMode = o.optBoolean("creator"),
    )

    internal fun postTo(p: PostsRepository.Post) = JSONObject()
        .put("id", p.id).put("user_id", p.userId).put("content", p.content)
        .put("visibility", p.visibility).put("type", p.type).put("created_at", p.createdAt)
        .put("school_id", p.schoolId ?: JSONObject.NULL)
        .put("anonymous", p.anonymous).put("hidden", p.hidden)
        .put("author", authorTo(p.author))
        .put("media", JSONArray().apply {
            p.media.forEach { put(JSONObject().put("url", it.url).put("type", it.type)) }
        })
        .put("timetable", JSONArray().apply {
            p.timetable.forEach {
                put(
                    JSONObject().put("day", it.day).put("subject", it.subject)
                        .put("time", it.time ?: JSONObject.NULL)
                )
            }
        })
        .put("comments", p.commentCount).put("likes", p.likeCount)
        .put("liked", p.likedByMe).put("saves", p.saveCount).put("saved", p.savedByMe)
        .put("forwards", p.forwardCount).put("reposts", p.repostCount)
        .put("views", p.viewCount).put("score", p.score)

    /**
     * Missing keys fall back to defaults: visibility "public", type "normal", media type "image",
     * score 0.0, and 0 or false for the counts and flags.
     */
    private fun postFrom(o: JSONObject) = PostsRepository.Post(
        id = o.optString("id"), userId = o.optString("user_id"), content = o.optString("content"),
        visibility = o.optString("visibility", "public"), type = o.optString("type", "normal"),
        createdAt = o.optString("created_at"), schoolId = o.longOrNull("school_id"),
        anonymous = o.optBoolean("anonymous"), hidden = o.optBoolean("hidden"),
        author = authorFrom(o.getJSONObject("author")),
        media = o.optJSONArray("media")?.let { a ->
            (0 until a.length()).map { val m = a.getJSONObject(it); MediaItem(m.optString("url"), m.optString("type", "image")) }
        } ?: emptyList(),
        timetable = o.optJSONArray("timetable")?.let { a ->
            (0 until a.length()).map {
                val e = a.getJSONObject(it)
                PostsRepository.TimetableEntry(e.optString("day"), e.optString("subject"), e.strOrNull("time"))
            }
        } ?: emptyList(),
        commentCount = o.optInt("comments"), likeCount = o.optInt("likes"), likedByMe = o.optBoolean("liked"),
        saveCount = o.optInt("saves"), savedByMe = o.optBoolean("saved"),
        forwardCount = o.optInt("forwards"), repostCount = o.optInt("reposts"),
        viewCount = o.optInt("views"), score = o.optDouble("score", 0.0),
    )
}
