/*
 * count runs an authenticated GET and returns how many rows the JSON array holds, and any failure
 * except cancellation becomes 0. load makes its requests one after another: followers, following,
 * the video id list, then likes for each chunk of ids. A failed request lowers one figure instead
 * of failing the whole Stats. fmt shortens large counts for display.
 */
package com.velrotra.app

import android.content.Context
import org.json.JSONArray
import java.util.concurrent.CancellationException

/**
 * Creator analytics: follower, following, video and like counts, each counted
 * from the rows the REST endpoint returns.
 */
object CreatorStats {
    class Stats(
        val followers: Int,
        val following: Int,
        val videos: Int,
        val likes: Int,
    )

    /**
     * Each path's limit=100000 caps what a count can return. CancellationException is rethrown so
     * coroutine cancellation isn't swallowed as a zero.
     */
    private suspend fun count(ctx: Context, path: String): Int {
        return try {
            val token = SessionStore.freshAccessToken(ctx)
            val res = SupabaseClient.rest("GET", path, token)
            JSONArray(res).length()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            0
        }
    }

    suspend fun load(ctx: Context, userId: String): Stats {
        val followers = count(ctx, "creator_follows?select=id&creator_id=eq.$userId&limit=100000")
        val following = count(ctx, "creator_follows?select=id&follower_id=eq.$userId&limit=100000")
        // Video ids first, then likes counted in chunks of 60 ids.
        val token = SessionStore.freshAccessToken(ctx)
        val ids = try {
            val res = SupabaseClient.rest(
                "GET", "videos?select=id&user_id=eq.$userId&limit=100000", token,
            )
            val arr = JSONArray(res)
            (0 until arr.length()).map { arr.getJSONObject(it).optString("id") }
                .filter { it.isNotBlank() }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            emptyList<String>()
        }
        var likes = 0
        // For example, 130 ids make three requests of 60, 60 and 10 ids, and their row counts are
        // added together.
        for (chunk in ids.chunked(60)) {
            likes += count(
                ctx,
                "video_likes?select=id&video_id=in.(${chunk.joinToString(",")})&limit=100000",
            )
        }
        // The videos figure is the number of non-blank ids, or 0 if fetching the list failed.
        return Stats(followers, following, ids.size, likes)
    }

    /** Compact count formatting: 1.2K, 3.4M. */
    fun fmt(n: Int): String = when {
        // For example, 1,000,000 formats as "1.0M", then trimmed to "1M". 1,230,000 gives "1.2M".
        n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0).replace(".0M", "M")
        n >= 1_000 -> "%.1fK".format(n / 1_000.0).replace(".0K", "K")
        else -> n.toString()
    }
}
