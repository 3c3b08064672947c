/*
 * Builds the feed's video list from one request for video rows, then joins on author, like,
 * comment, save, follow and watch data keyed by video or user id. The six lookups are started
 * together and awaited one after another. A lookup that throws anything but cancellation counts as
 * empty, so the feed still loads with defaults. Feeds requested without userId are reordered by
 * rank; a user's list keeps newest-first order.
 */
package com.velrotra.app

import android.content.Context
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashSet
import java.util.concurrent.CancellationException

/** Coordinates several Supabase REST loads in parallel for a single feed refresh. */
suspend fun VideosRepository.loadFeedItems(
    ctx: Context,
    onlyId: String?,
    userId: String?,
): List<VideosRepository.Video> = supervisorScope {
    val me = ChatRepository.meOf(ctx)
    val t = token(ctx)
    // onlyId wins over userId; with both null the newest 60 videos from all users are fetched.
    val videoPath = when {
        onlyId != null -> "videos?select=*&id=eq.$onlyId&limit=1"
        userId != null -> "videos?select=*&user_id=eq.$userId&order=created_at.desc&limit=60"
        else -> "videos?select=*&order=created_at.desc&limit=60"
    }
    val videos = JSONArray(SupabaseClient.rest("GET", videoPath, t))
    // Returning here skips every lookup request when no video rows came back.
    if (videos.length() == 0) return@supervisorScope emptyList()
    val ids = ArrayList<String>()
    val uids = ArrayList<String>()
    for (i in 0 until videos.length()) {
        ids.add(videos.getJSONObject(i).optString("id"))
        uids.add(videos.getJSONObject(i).optString("user_id"))
    }
    // Built once and shared by the likes, comments, saves and watched lookups; authors and follows
    // are keyed by uids instead.
    val inClause = "in.(${VideosRepository.ids(ids)})"
    // Inside supervisorScope a failing lookup does not cancel its siblings, so the other five can
    // still finish.
    val authorsD = async { fetchAuthors(uids, t) }
    val likesD = async { fetchVideoLikes(inClause, t) }
    val commentsD = async { fetchVideoComments(inClause, t) }
    val savesD = async { fetchSavedVideos(me, inClause, t) }
    val followsD = async { fetchFollows(me, uids, t) }
    val watchedD = async { fetchWatchedVideos(me, inClause, t) }
    // Cancellation is rethrown so cancelling the scope still stops the load; any other exception
    // yields null, which callers turn into an empty array.
    suspend fun <T> awaitOrNull(deferred: Deferred<T?>): T? = try { deferred.await() } catch (e: Exception) { if (e is CancellationException) throw e; null }
    val authors = mutableMapOf<String, JSONObject>()
    val authorsArr = awaitOrNull(authorsD) ?: JSONArray()
    for (i in 0 until authorsArr.length()) authors[authorsArr.getJSONObject(i).optString("id")] = authorsArr.getJSONObject(i)
    val likeCounts = mutableMapOf<String, Int>()
    val liked = HashSet<String>()
    val likesArr = awaitOrNull(likesD) ?: JSONArray()
    for (i in 0 until likesArr.length()) {
        val like = likesArr.getJSONObject(i)
        val videoId = like.optString("video_id")
        // Each like row adds one to its video's count, so three rows for one video give 3.
        likeCounts[videoId] = (likeCounts[videoId] ?: 0) + 1
        // Only rows whose user_id equals the current user mark a video as liked.
        if (like.optString("user_id") == me) liked.add(videoId)
    }
    val comments = mutableMapOf<String, Int>()
    val commentsArr = awaitOrNull(commentsD) ?: JSONArray()
    for (i in 0 until commentsArr.length()) {
        val c = commentsArr.getJSONObject(i)
        val videoId = c.optString("video_id")
        comments[videoId] = (comments[videoId] ?: 0) + 1
    }
    val saved = HashSet<String>()
    val savedArr = awaitOrNull(savesD) ?: JSONArray()
    for (i in 0 until savedArr.length()) saved.add(savedArr.getJSONObject(i).optString("item_id"))
    val following = HashSet<String>()
    val followsArr = awaitOrNull(followsD) ?: JSONArray()
    for (i in 0 until followsArr.length()) following.add(followsArr.getJSONObject(i).optString("creator_id"))
    val done = HashSet<String>()
    val watchedArr = awaitOrNull(watchedD) ?: JSONArray()
    for (i in 0 until watchedArr.length()) {
        val watched = watchedArr.getJSONObject(i)
        // Watch rows without completed set to true leave the video unmarked.
        if (watched.optBoolean("completed")) done.add(watched.optString("video_id"))
    }
    val items = ArrayList<VideosRepository.Video>()
    for (i in 0 until videos.length()) {
        val v = videos.getJSONObject(i)
        val id = v.optString("id")
        val uid = v.optString("user_id")
        // Rows without a non-blank video_url are skipped, so the result can be shorter than the
        // fetched rows.
        val url = VideosRepository.optNonBlankString(v, "video_url") ?: continue
        val author = authors[uid]
        // Counts take the larger of the stored column and the rows counted (like_count 3 with 5
        // rows gives 5); a missing author falls back to "Velrotra user", initials "DI".
        items.add(VideosRepository.Video(
            id, uid, url,
            VideosRepository.optNonBlankString(v, "thumbnail_url"),
            VideosRepository.optNonBlankString(v, "description") ?: VideosRepository.optNonBlankString(v, "caption") ?: "",
            Ui.parseIso(v.optString("created_at")),
            kotlin.math.max(v.optInt("like_count"), likeCounts[id] ?: 0), kotlin.math.max(v.optInt("comment_count"), comments[id] ?: 0),
            v.optInt("view_count"), v.optInt("save_count"), v.optInt("share_count"), v.optDouble("watch_score", 0.0),
            author?.let { VideosRepository.optNonBlankString(it, "name") } ?: "Velrotra user",
            author?.let { VideosRepository.optNonBlankString(it, "initials") } ?: (author?.let { VideosRepository.optNonBlankString(it, "name") } ?: "Velrotra user").take(2).uppercase(),
            author?.let { VideosRepository.optNonBlankString(it, "avatar_url") },
            author?.optBoolean("verified") ?: false,
            liked.contains(id), saved.contains(id), following.contains(uid), uid == me, done.contains(id)
        ))
    }
    // Ranking applies whenever userId is null, including single-video loads by onlyId.
    if (userId == null) VideosRepository.rank(items) else items
}
