/*
 * Assembles the posts shown on a profile by starting five concurrent queries in one coroutine
 * scope: media, timetable entries, comments, likes and the viewer's saved items. Any query whose
 * id list is empty is skipped and yields an empty list. Results are awaited in turn and folded
 * into lookup maps keyed by post id as a string. Each row of top is then mapped to a Post that
 * reads those maps, falling back to empty lists, zero counts or false. If any query fails,
 * coroutineScope cancels the others and run throws.
 */
package com.velrotra.app

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/**
 * Builds the posts shown on a profile: fetches media, timetable entries, comments,
 * likes and saved items for the given post ids in parallel and merges them into [top].
 */
class LoadPostsWorker(
    private val me: PostsRepository.Me,
    private val profile: ProfileRepository.Profile,
    private val top: List<JSONObject>,
    private val rows: List<JSONObject>,
    private val ids: List<String>,
    private val token: String,
    private val ttIds: List<String>,
) {
    /**
     * The reported total is rows.size, not the number of posts built from top.
     */
    suspend fun run(): ProfileRepository.UserPosts = coroutineScope {
        val mediaDef = async {
            if (ids.isEmpty()) {
                emptyList<JSONObject>()
            } else {
                // Ids are joined unquoted into a PostgREST in.(...) filter, so ids a and b give
                // post_id=in.(a,b).
                val idList = ids.joinToString(",")
                val query = "post_media?select=*&post_id=in.($idList)&order=order_index.asc"
                SupabaseClient.get(query, token)
            }
        }

        // Timetable rows are filtered by ttIds rather than ids, so they can be fetched even when
        // ids is empty, and they come back in position order.
        val ttDef = async {
            if (ttIds.isEmpty()) {
                emptyList<JSONObject>()
            } else {
                val ttList = ttIds.joinToString(",")
                val query = "timetable_entries?select=*&post_id=in.($ttList)&order=position.asc"
                SupabaseClient.get(query, token)
            }
        }

        val commentsDef = async {
            if (ids.isEmpty()) {
                emptyList<JSONObject>()
            } else {
                val idList = ids.joinToString(",")
                // Only post_id is selected and deleted comments are excluded, because these rows
                // are only counted.
                val query = "comments?select=post_id&post_id=in.($idList)&is_deleted=eq.false"
                SupabaseClient.get(query, token)
            }
        }

        val likesDef = async {
            if (ids.isEmpty()) {
                emptyList<JSONObject>()
            } else {
                val idList = ids.joinToString(",")
                // user_id is fetched so the same rows give both the like count and whether the
                // viewer liked the post.
                val query = "likes?select=post_id,user_id&post_id=in.($idList)"
                SupabaseClient.get(query, token)
            }
        }

        val savedDef = async {
            if (ids.isEmpty()) {
                emptyList<JSONObject>()
            } else {
                val idList = ids.joinToString(",")
                // Only the viewer's own saves of type post are matched, so any returned item_id
                // means that post is saved.
                val query =
                    "saved_items?select=item_id&user_id=eq.${me.id}&item_type=eq.post&item_id=in.($idList)"
                SupabaseClient.get(query, token)
            }
        }

        val mediaRows: List<JSONObject> = mediaDef.await()
        val mediaByPost = HashMap<String, MutableList<MediaItem>>()
        for (o in mediaRows) {
            // Keys come from toString on post_id, so they match the string id used when building
            // posts; media stays in order_index order, and its type defaults to image.
            mediaByPost.getOrPut(o.opt("post_id").toString()) { ArrayList() }
                .add(MediaItem(o.optString("media_url"), o.optString("media_type", "image")))
        }

        val ttRows: List<JSONObject> = ttDef.await()
        val ttByPost = HashMap<String, MutableList<PostsRepository.TimetableEntry>>()
        for (o in ttRows) {
            ttByPost.getOrPut(o.opt("post_id").toString()) { ArrayList() }.add(
                PostsRepository.TimetableEntry(
                    day = o.optString("day"),
                    subject = o.optString("subject"),
                    time = ProfileRepository.str(o, "time"),
                )
            )
        }

        val commentRows: List<JSONObject> = commentsDef.await()
        val commentCount = HashMap<String, Int>()
        for (co in commentRows) {
            val k = co.opt("post_id").toString()
            // For example, three comment rows for post 7 leave commentCount["7"] at 3.
            commentCount[k] = (commentCount[k] ?: 0) + 1
        }

        val likeRows: List<JSONObject> = likesDef.await()
        val likeCount = HashMap<String, Int>()
        val likedByMe = HashSet<String>()
        for (lo in likeRows) {
            val k = lo.opt("post_id").toString()
            likeCount[k] = (likeCount[k] ?: 0) + 1
            // Every like adds to likeCount, but a like marks likedByMe only when its user_id
            // equals me.id.
            if (lo.optString("user_id") == me.id) likedByMe.add(k)
        }

        val savedRows: List<JSONObject> = savedDef.await()
        val savedIds = HashSet<String>()
        for (so in savedRows) {
            savedIds.add(so.optString("item_id"))
        }

        // All posts share one author built from profile, and userId also comes from profile rather
        // than from the row.
        val author = profile.toAuthor()
        val list = top.map { o ->
            val id = o.opt("id").toString()
            PostsRepository.Post(
                id = id,
                userId = profile.id,
                content = ProfileRepository.str(o, "content") ?: "",
                visibility = ProfileRepository.str(o, "visibility") ?: "public",
                type = ProfileRepository.str(o, "type") ?: "normal",
                createdAt = o.optString("created_at"),
                schoolId = ProfileRepository.lng(o, "school_id"),
                isAnonymous = o.optBoolean("is_anonymous", false),
                isHidden = o.optBoolean("is_hidden", false),
                author = author,
                media = mediaByPost[id].orEmpty(),
                timetable = ttByPost[id].orEmpty(),
                commentCount = commentCount[id] ?: 0,
                likeCount = likeCount[id] ?: 0,
                likedByMe = likedByMe.contains(id),
                saveCount = o.optInt("save_count", 0),
                saved = savedIds.contains(id),
                forwardCount = o.optInt("forward_count", 0),
                repostCount = o.optInt("repost_count", 0),
                viewCount = o.optInt("view_count", 0),
            )
        }
        ProfileRepository.UserPosts(list, rows.size)
    }
}
