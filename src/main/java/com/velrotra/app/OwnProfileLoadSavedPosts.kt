/*
 * Turns raw saved-post JSON rows into complete posts for the user's own profile. Each fetched
 * result is awaited in turn and folded into a lookup map: authors keyed by user id, and everything
 * else keyed by post id. The final pass walks the rows and reads from those maps. A post with no
 * matching media, timetable, comment or like rows gets empty lists and zero counts.
 */
package com.velrotra.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import com.velrotra.app.OwnProfileRepository.lng
import com.velrotra.app.OwnProfileRepository.str
import org.json.JSONObject

// Assemble full Post objects for the saved posts: authors, media, timetables,
// comment and like counts are fetched in parallel and joined by post id.
internal suspend fun CoroutineScope.ownProfileLoadSavedPosts(
    me: PostsRepository.Me,
    rows: List<org.json.JSONObject>,
    authorIds: List<String>,
    token: String,
    ids: List<String>,
    ttIds: List<String>
): List<PostsRepository.Post> {
    // All five requests start before the first await, so they overlap. If any one fails, its await
    // rethrows and no list is returned.
    val usersD = async { fetchUsers(authorIds, token) }
    val mediaD = async { fetchMedia(ids, token) }
    val ttD = async { fetchTimetables(ttIds, token) }
    val commentsD = async { fetchComments(ids, token) }
    val likesD = async { fetchLikes(ids, token) }

    val authorsById = HashMap<String, PostsRepository.Author>()
    for (u in usersD.await()) {
        // A missing name falls back to the placeholder, and missing initials are then taken from
        // that name. For example, "ana" gives "AN".
        val name = u.str("name") ?: "Velrotra user"
        val authorId = u.optString("id")
        authorsById[authorId] = PostsRepository.Author(
            id = authorId,
            name = name,
            school = u.str("school") ?: "",
            schoolId = u.lng("school_id"),
            cls = u.str("class") ?: "",
            department = u.str("department") ?: "",
            avatarUrl = u.str("avatar_url"),
            initials = u.str("initials") ?: name.take(2).uppercase(),
            isSystem = u.optBoolean("is_system_account", false),
            creatorMode = u.optBoolean("creator_mode", false)
        )
    }
    val mediaBy = HashMap<String, MutableList<MediaItem>>()
    for (m in mediaD.await()) {
        // Converting the opt value to text lets numeric and string ids match the
        // p.opt("id").toString() key used at the join. A missing post_id becomes the text "null".
        val postId = m.opt("post_id").toString()
        mediaBy.getOrPut(postId) { mutableListOf() }
            .add(MediaItem(m.optString("media_url"), m.optString("media_type", "image")))
    }
    val ttBy = HashMap<String, MutableList<PostsRepository.TimetableEntry>>()
    for (t in ttD.await()) {
        val postId = t.opt("post_id").toString()
        ttBy.getOrPut(postId) { mutableListOf() }
            .add(PostsRepository.TimetableEntry(t.optString("day"), t.optString("subject"), t.str("time")))
    }
    val cCount = HashMap<String, Int>()
    for (r in commentsD.await()) {
        val postId = r.opt("post_id").toString()
        // Each comment row adds one, so three rows for post "7" give a count of 3.
        cCount[postId] = (cCount[postId] ?: 0) + 1
    }
    val lCount = HashMap<String, Int>()
    val lMine = HashSet<String>()
    for (r in likesD.await()) {
        val postId = r.opt("post_id").toString()
        lCount[postId] = (lCount[postId] ?: 0) + 1
        // A post is marked as liked when any of its like rows carries me.id. The set absorbs
        // duplicate likes.
        if (r.optString("user_id") == me.id) lMine.add(postId)
    }

    // The result keeps the order and size of rows, one post per row.
    return rows.map { p ->
        val id = p.opt("id").toString()
        // An author missing from the fetched users gets a placeholder Author with initials "?".
        // Save, forward, repost and view counts come straight from the row and default to 0.
        PostsRepository.Post(
            id = id,
            userId = p.optString("user_id"),
            content = p.str("content") ?: "",
            visibility = p.str("visibility") ?: "public",
            type = p.str("type") ?: "normal",
            createdAt = p.optString("created_at"),
            schoolId = p.lng("school_id"),
            anonymous = p.optBoolean("is_anonymous", false),
            hidden = p.optBoolean("is_hidden", false),
            author = authorsById[p.optString("user_id")]
                ?: PostsRepository.Author(p.optString("user_id"), "Velrotra user", "", null, "", "", null, "?", false, false),
            media = mediaBy[id].orEmpty(),
            timetable = ttBy[id].orEmpty(),
            commentCount = cCount[id] ?: 0,
            likeCount = lCount[id] ?: 0,
            likedByMe = id in lMine,
            saveCount = p.optInt("save_count", 0),
            savedByMe = true, // these are the saved posts, so each one is saved by the user
            forwardCount = p.optInt("forward_count", 0),
            repostCount = p.optInt("repost_count", 0),
            viewCount = p.optInt("view_count", 0)
        )
    }
}
