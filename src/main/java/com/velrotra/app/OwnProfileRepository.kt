package com.velrotra.app

import android.content.Context
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads + saves the user's own profile via the get_my_user_row RPC
 * (the public profile plus email / disabled / referral_code).
 */
object OwnProfileRepository {

    class Own(
        val profile: ProfileRepository.Profile,
        val email: String,
        val referralCode: String?,
    ) {
        /**
         * Swaps only the profile and carries email and referralCode over unchanged.
         */
        fun withProfile(p: ProfileRepository.Profile): Own = Own(p, email, referralCode)
    }

    /** Null for a JSON null or a blank string. */
    internal fun JSONObject.str(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    private fun meId(ctx: Context) =
        SessionStore.userId(ctx) ?: throw SupabaseClient.AuthException("SESSION_EXPIRED")

    /**
     * URLEncoder does form encoding, which turns a space into "+". Swapping that for "%20" keeps
     * the space a space in the query string, so "St Mary" becomes "St%20Mary". A literal "+" in
     * the name is already "%2B", so only spaces are touched.
     */
    private fun enc(s: String) =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Every failure surfaces as an exception; a disabled account reads as
     * SESSION_EXPIRED.
     */
    suspend fun load(ctx: Context): Own {
        // With no stored user id this throws before any token refresh or network call.
        val uid = meId(ctx)
        val tok = SessionStore.freshAccessToken(ctx)
        val arr = JSONArray(
            SupabaseClient.rest("POST", "rpc/get_my_user_row", tok, "{}"),
        )
        // No row at all is an IllegalStateException, which is separate from the auth error below.
        if (arr.length() == 0) error("Couldn't load your profile")
        val r = arr.getJSONObject(0)
        // A disabled account raises the same error as a missing session, so callers handle both as
        // a sign-out.
        if (r.optBoolean("disabled", false)) throw SupabaseClient.AuthException("SESSION_EXPIRED")
        // Email falls back to the one stored with the session, then to "". Only referralCode may
        // be null.
        return Own(
            profile = ProfileRepository.parse(r, uid),
            email = r.str("email") ?: SessionStore.email(ctx) ?: "",
            referralCode = r.str("referral_code"),
        )
    }

    /** PATCH users WHERE id=me. */
    private suspend fun patchMe(ctx: Context, patch: JSONObject) {
        val uid = meId(ctx)
        val tok = SessionStore.freshAccessToken(ctx)
        // The id filter limits the PATCH to the caller's own row, and only the keys present in
        // patch are sent.
        SupabaseClient.rest("PATCH", "users?id=eq.$uid", tok, patch.toString())
    }

    /** avatar/cover image save; a null url clears the column. */
    suspend fun setImage(ctx: Context, target: String, url: String?) =
        patchMe(ctx, JSONObject().put(if (target == "cover") "cover_url" else "avatar_url", url ?: JSONObject.NULL))

    /**
     * Resolve (or create) the schools-table id for a name. If creating the
     * row fails, the name is looked up once more.
     */
    private suspend fun resolveSchoolId(token: String, name: String): Long? {
        suspend fun find(schoolName: String, tok: String): Long? {
            val r = SupabaseClient.rest(
                "GET",
                "schools?select=id&name=eq.${enc(schoolName)}&limit=1",
                tok,
            )
            val arr = JSONArray(r)
            return if (arr.length() > 0) arr.getJSONObject(0).optLong("id") else null
        }

        // The lookup comes first so an existing school never gets a second insert. The create path
        // runs only when the name is not found.
        find(name, token)?.let { return it }
        try {
            val body = JSONObject().put("name", name).toString()
            val r = SupabaseClient.rest("POST", "schools", token, body, "return=representation")
            val arr = JSONArray(r)
            if (arr.length() > 0) return arr.getJSONObject(0).optLong("id")
            // The insert can succeed yet return no rows. In that case the name is read back
            // instead of giving up.
            return find(name, token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Insert failed — re-read by name.
        }
        // An insert error is not final, because the name may exist by now. This second lookup
        // decides, and null means no id.
        return find(name, token)
    }

    /** School + class + department change. school_id is only written when
     *  the school resolves to an id. */
    suspend fun changeSchool(
        ctx: Context,
        schoolType: String,
        school: String,
        cls: String,
        dept: String,
    ) {
        val tok = SessionStore.freshAccessToken(ctx)
        val sid: Long? = resolveSchoolId(tok, school)
        // When sid is null the school_id key is left out of the patch entirely. The PATCH then
        // leaves that column as it was rather than clearing it.
        val patch = JSONObject()
            .put("school_type", schoolType)
            .put("school", school)
            .put("class", cls)
            .put("department", dept)
            .apply { if (sid != null) put("school_id", sid) }
        patchMe(ctx, patch)
    }

    /* ── Viewers / likers of a post or video. ──────────────────────── */
    class Person(
        val id: String,
        val name: String,
        val school: String,
        val cls: String,
        val avatarUrl: String?,
        val initials: String,
    )

    suspend fun loadPeople(
        ctx: Context,
        itemId: String,
        viewers: Boolean,
        video: Boolean = false,
    ): List<Person> {
        val tok = SessionStore.freshAccessToken(ctx)
        // Viewers read the views/watches table, likers the likes table.
        val table = if (video) {
            if (viewers) "video_watches" else "video_likes"
        } else {
            if (viewers) "post_views" else "post_likes"
        }
        val col = if (video) "video_id" else "post_id"
        /**
         * Only post events are ordered, so video viewers come in whatever order the server
         * returns. With limit 300, at most 300 distinct people are listed.
         */
        val order = if (video) "" else "&order=created_at.desc"
        // De-duped by user; post events come newest first.
        val evr = SupabaseClient.rest(
            "GET",
            "$table?select=user_id&$col=eq.$itemId$order&limit=300",
            tok,
        )
        val evArr = JSONArray(evr)
        /**
         * distinct() keeps each user's first occurrence, so posts list each person at their newest
         * event.
         */
        val userIds = (0 until evArr.length())
            .map { evArr.getJSONObject(it).optString("user_id") }
            .distinct()
        if (userIds.isEmpty()) return emptyList()
        // Batched user fetch (chunks of 80): banned users drop out of the list.
        val byId = HashMap<String, JSONObject>()
        /**
         * Ids go out in chunks of 80 to keep the in.(...) URL bounded. For example, 300 ids take
         * four requests of 80, 80, 80 and 60.
         */
        userIds.chunked(80).forEach { chunk ->
            val ur = SupabaseClient.rest(
                "GET",
                "users?select=id,name,school,class,avatar_url,initials" +
                    "&banned=eq.false&id=in.(${chunk.joinToString(",")})",
                tok,
            )
            val uArr = JSONArray(ur)
            for (i in 0 until uArr.length()) {
                val u = uArr.getJSONObject(i)
                byId[u.optString("id")] = u
            }
        }
        /**
         * Output follows userIds order, not server order. Ids missing from byId, such as banned
         * users, are skipped.
         */
        return userIds.mapNotNull { uid ->
            val u = byId[uid] ?: return@mapNotNull null
            // A missing name becomes "Unknown", and the initials fallback then yields "UN".
            val nm = u.str("name") ?: "Unknown"
            Person(
                id = uid,
                name = nm,
                school = u.str("school") ?: "",
                cls = u.str("class") ?: "",
                avatarUrl = u.str("avatar_url"),
                initials = u.str("initials") ?: nm.take(2).uppercase(),
            )
        }
    }

    /* ── Own profile tabs. ─ */

    /** One batched `in.(...)` collection read, chunked by 80 ids.
     *  Rows are returned as raw JSON. */
    internal suspend fun fetchIn(
        table: String,
        select: String,
        column: String,
        ids: List<String>,
        token: String,
        extra: String = "",
    ): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        // An empty id list makes no request and returns an empty list. The extra filters are
        // appended unencoded after the in.(...) clause.
        ids.chunked(80).forEach { chunk ->
            val r = SupabaseClient.rest(
                "GET",
                "$table?select=$select&$column=in.(${chunk.joinToString(",")})$extra",
                token,
            )
            val arr = JSONArray(r)
            for (i in 0 until arr.length()) out += arr.getJSONObject(i)
        }
        return out
    }

    /** One cell on the own videos tab (views already include like_count). */
    class MyVideo(
        val id: String,
        val url: String,
        val thumb: String?,
        val description: String,
        val likes: Int,
        val comments: Int,
        val views: Int,
        val createdAt: String,
    )

    /**
     * The caller's own videos (newest first, up to 30). Views are the
     * number of `video_watches` rows plus like_count; if the watches fetch
     * fails, views fall back to likes.
     */
    suspend fun loadMyVideos(ctx: Context): List<MyVideo> {
        val uid = meId(ctx)
        val tok = SessionStore.freshAccessToken(ctx)
        val r = SupabaseClient.rest(
            "GET",
            "videos?select=*&user_id=eq.$uid&order=created_at.desc&limit=30",
            tok,
        )
        val arr = JSONArray(r)
        if (arr.length() == 0) return emptyList()
        val rows = (0 until arr.length()).map { arr.getJSONObject(it) }
        /**
         * Ids are stringified with toString() so numeric and string ids both match the video_id
         * keys counted below.
         */
        val ids = rows.map { it.opt("id").toString() }
        // Count video_watches rows per video.
        val watchCount = HashMap<String, Int>()
        /**
         * A failed count leaves watchCount empty, so every views value equals likes.
         */
        try {
            fetchIn("video_watches", "video_id", "video_id", ids, tok).forEach {
                val vid = it.opt("video_id").toString()
                // Each watch row adds one. For example, 3 watch rows plus a like_count of 5 gives
                // views = 8.
                watchCount[vid] = (watchCount[vid] ?: 0) + 1
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Counts are best-effort; the cell falls back to likes below.
        }
        return rows.map { o ->
            val vid = o.opt("id").toString()
            val likes = o.optInt("like_count", 0)
            MyVideo(
                id = vid,
                url = o.str("video_url") ?: "",
                thumb = o.str("thumbnail_url"),
                description = o.str("description") ?: "",
                likes = likes,
                comments = o.optInt("comment_count", 0),
                views = likes + (watchCount[vid] ?: 0),
                createdAt = o.optString("created_at"),
            )
        }
    }

    /**
     * Owner-only delete of one of the caller's own videos. The dependent
     * video_likes / video_comments rows are swept first (best-effort), then
     * the video row itself with an extra `user_id=eq.` filter so only the
     * caller's own video can match. A failed parent delete throws.
     */
    suspend fun deleteVideo(ctx: Context, videoId: String) {
        val uid = meId(ctx)
        val tok = SessionStore.freshAccessToken(ctx)
        // Sweep dependent rows before the parent; a sweep failure never
        // blocks the delete.
        for (t in listOf("video_likes", "video_comments")) {
            // Each sweep fails independently. The loop moves on, and only cancellation escapes.
            try {
                SupabaseClient.rest("DELETE", "$t?video_id=eq.$videoId", tok)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        // The user_id filter means another user's video id matches no row here.
        SupabaseClient.rest(
            "DELETE",
            "videos?id=eq.$videoId&user_id=eq.$uid",
            tok,
        )
    }

    /**
     * org.json isNull is also true for a missing key, so both absent and JSON null give null,
     * never 0.
     */
    internal fun JSONObject.lng(key: String) =
        if (isNull(key)) null else optLong(key)

    /**
     * The caller's saved posts: hidden posts by other authors are dropped,
     * newest first, at most 60.
     */
    suspend fun loadSavedPosts(
        ctx: Context,
        me: PostsRepository.Me,
    ): List<PostsRepository.Post> {
        val tok = SessionStore.freshAccessToken(ctx)
        val r = SupabaseClient.rest(
            "GET",
            "saved_items?select=item_id&user_id=eq.${me.id}" +
                "&item_type=eq.post&limit=200",
            tok,
        )
        val arr = JSONArray(r)
        val itemIds = (0 until arr.length())
            .map { arr.getJSONObject(it).opt("item_id").toString() }.distinct()
        if (itemIds.isEmpty()) return emptyList()
        // Hidden posts are dropped unless the caller wrote them. Sorting compares created_at as
        // text, which orders correctly only while every timestamp has the same format. The cap of
        // 60 applies after filtering.
        val posts = fetchIn("posts", "*", "id", itemIds, tok)
            .filter { p ->
                !(p.optBoolean("is_hidden", false) &&
                    p.optString("user_id") != me.id)
            }
            .sortedByDescending { it.optString("created_at") }
            .take(60)
        // Stops before the batch of count requests when nothing survives the filter.
        if (posts.isEmpty()) return emptyList()

        val ids = posts.map { it.opt("id").toString() }
        val userIds = posts.map { it.optString("user_id") }.distinct()
        val tids = posts.filter { it.optString("type") == "timetable" }
            .map { it.opt("id").toString() }

        // Authors, media, timetables, comment and like counts load in parallel and are joined by
        // post id. If any of them fails, the scope cancels the rest and rethrows.
        return coroutineScope { ownProfileLoadSavedPosts(me, posts, userIds, tok, ids, tids) }
    }
}
