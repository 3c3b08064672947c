/*
 * Reads and writes feed data through PostgREST-style REST calls sent via SupabaseClient, each
 * using an access token taken from SessionStore just before the request. loadMe builds the Me
 * context that the feed and write methods take. loadFeed pulls recent posts and drops those whose
 * author is unknown or banned, or that visibleTo rejects. It then batch-loads media, timetables,
 * comments, likes, saves and follows through fetchIn, joins them by post id into Post objects and
 * ranks them by a summed score. Write paths send one main request; side cleanup, counters and
 * notifications run inside runCatching, so only a failure of the main request reaches the caller.
 */
package com.velrotra.app

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.random.Random

/**
 * Feed + posts + likes + comments over the Supabase REST API.
 */
object PostsRepository {
    const val MAX_MEDIA = 10
    /**
     * loadFeed takes at most this many of the newest posts before filtering, so the returned feed
     * can be shorter than 200 even when more posts exist.
     */
    private const val FEED_LIMIT = 200
    /**
     * With freshShuffle each post gains a random amount in [0, 18). That equals the same-school
     * bonus in relevance, so the shuffle can swap posts whose scores differ by less than 18 but
     * never lifts a post over one ahead by more.
     */
    private const val FEED_JITTER_RANGE = 18.0
    private const val USER_COLS =
        "id,name,school,school_id,class,department,avatar_url,initials,is_admin,role," +
            "is_system_account,creator_mode"

    /**
     * Snapshot of the signed-in user from loadMe. A null schoolId makes createPost and repost fail
     * with "School not set", and empty cls or department switch off those relevance bonuses.
     */
    data class Me(
        val id: String, val name: String, val schoolId: Long?,
        val cls: String, val department: String, val schoolType: String,
        val country: String, val creatorMode: Boolean, val postingRestricted: Boolean,
    )

    /**
     * Built by authorFrom from a users row, or by addComment from Me. Text fields default to empty
     * strings; only schoolId and avatarUrl can be null.
     */
    data class Author(
        val id: String, val name: String, val school: String, val schoolId: Long?,
        val cls: String, val department: String, val avatarUrl: String?,
        val initials: String, val isSystem: Boolean, val creatorMode: Boolean,
    )

    /**
     * time is null when the stored column is null, because loadFeed reads it with gStr.
     */
    data class TimetableEntry(val day: String, val subject: String, val time: String?)

    /**
     * score stays 0.0 until loadFeed fills it via copy. commentCount and likeCount come from
     * counted rows, while saveCount, forwardCount, repostCount and viewCount are read from columns
     * on the post row.
     */
    data class Post(
        val id: String, val userId: String, val content: String,
        val visibility: String, val type: String, val createdAt: String,
        val schoolId: Long?, val anonymous: Boolean, val hidden: Boolean,
        val author: Author, val media: List<MediaItem>,
        val timetable: List<TimetableEntry>, val commentCount: Int,
        val likeCount: Int, val likedByMe: Boolean, val saveCount: Int,
        val savedByMe: Boolean, val forwardCount: Int, val repostCount: Int,
        val viewCount: Int, val score: Double = 0.0,
    )

    /**
     * following holds only the ids of creator-mode authors in this feed whom the current user
     * follows.
     */
    class Feed(val posts: List<Post>, val following: Set<String>)

    /** Comment (top-level when parentId == null, else a reply). */
    data class Comment(
        val id: String, val userId: String, val parentId: String?, val content: String,
        val imageUrl: String?, val createdAt: String, val author: Author,
    )

    /** A chosen file, uploaded through the cloud pipeline on createPost. */
    class DraftFile(
        val uri: Uri, val name: String, val mime: String, val size: Long, val kind: String,
    )

    /**
     * Each pair is (subject, time). createPost trims both, skips blank subjects and stores a blank
     * time as JSON null.
     */
    class TimetableDay(val day: String, val subjects: List<Pair<String, String>>)

    /** Result of a create — [failedUploads] files couldn't upload (post still created). */
    class Created(val postId: String, val failedUploads: Int)

    // ── helpers ──────────────────────────────────────────────────────────

    private fun JSONObject.gStr(k: String): String? =
        if (isNull(k)) null else optString(k)

    /**
     * As with gStr, a missing key and a JSON null both give null; a present value that isn't
     * numeric falls back to optLong's default of 0.
     */
    private fun JSONObject.gLng(k: String): Long? =
        if (isNull(k)) null else optLong(k)

    /**
     * Throws AuthException when no user id is stored, so callers fail before any network request.
     */
    private fun meId(ctx: Context) = SessionStore.userId(ctx)
        ?: throw SupabaseClient.AuthException("SESSION_EXPIRED")

    /**
     * Used for the timestamp in findNewer, where a '+' in an ISO offset would otherwise be read as
     * a space in the query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun authorFrom(o: JSONObject?): Author {
        // A null row means the author wasn't fetched, so a placeholder with name "Unknown" and
        // initials "?" is returned instead of throwing.
        if (o == null) return Author("", "Unknown", "", null, "", "", null, "?", false, false)
        // A blank or missing name gets a fixed fallback. Initials then fall back to the first two
        // letters of the final name, uppercased, e.g. "ada" gives "AD".
        val name = o.gStr("name")?.takeIf { it.isNotBlank() } ?: "Velrotra user"
        return Author(
            id = o.optString("id"),
            name = name,
            school = o.gStr("school").orEmpty(),
            schoolId = o.gLng("school_id"),
            cls = o.gStr("class").orEmpty(),
            department = o.gStr("department").orEmpty(),
            avatarUrl = o.gStr("avatar_url")?.takeIf { it.isNotBlank() },
            initials = o.gStr("initials")?.takeIf { it.isNotBlank() }
                ?: name.take(2).uppercase(),
            isSystem = o.optBoolean("is_system_account", false),
            creatorMode = o.optBoolean("creator_mode", false),
        )
    }

    /**
     * Joins ids with commas and no quoting, for PostgREST's in.(a,b,c) list syntax.
     */
    private fun idList(ids: Collection<String>) = ids.joinToString(",")

    /** PostgREST `in.(…)` over ids, in chunks of 80. */
    private suspend fun fetchIn(
        table: String, select: String, col: String,
        ids: List<String>, token: String, extra: String = "",
    ): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        // Chunks keep each URL bounded: 200 post ids become three requests of 80, 80 and 40. An
        // empty id list sends no request and returns an empty list.
        ids.chunked(80).forEach { chunk ->
            val raw = SupabaseClient.rest(
                "GET", "$table?select=$select&$col=in.(${idList(chunk)})$extra", token,
            )
            // Each response must be a JSON array; anything else makes the JSONArray constructor
            // throw JSONException out of fetchIn.
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) out.add(arr.getJSONObject(i))
        }
        return out
    }

    // ── current user context ─────────────────────────────────────────────

    suspend fun loadMe(ctx: Context): Me {
        val id = meId(ctx)
        val token = SessionStore.freshAccessToken(ctx)
        val arr = JSONArray(
            SupabaseClient.rest(
                "GET",
                "users?select=id,name,school_id,class,department,school_type,country,creator_mode,posting_restricted&id=eq.$id",
                token,
            ),
        )
        // With no users row, a stub holding only the id makes every field take its default below:
        // name from SessionStore and then "Someone", schoolType "secondary" and country "nigeria".
        val u = if (arr.length() > 0) arr.getJSONObject(0) else JSONObject().put("id", id)
        return Me(
            id = id,
            name = u.gStr("name") ?: SessionStore.name(ctx) ?: "Someone",
            schoolId = u.gLng("school_id"),
            cls = u.gStr("class").orEmpty(),
            department = u.gStr("department").orEmpty(),
            schoolType = u.gStr("school_type") ?: "secondary",
            country = u.gStr("country") ?: "nigeria",
            creatorMode = u.optBoolean("creator_mode", false),
            postingRestricted = u.optBoolean("posting_restricted", false),
        )
    }

    // ── visibility + relevance scoring ───────────────────────────────────

    private fun visibleTo(p: JSONObject, author: Author?, me: Me): Boolean {
        // The viewer's own posts are always visible, whatever their visibility value.
        if (p.optString("user_id") == me.id) return true
        val pSchoolId = p.gLng("school_id")
        // Two null school ids do not count as the same school, so school-scoped posts without a
        // school id are hidden from others.
        val sameSchool = pSchoolId != null && pSchoolId == me.schoolId
        // A missing visibility counts as public, and an unrecognised value hides the post. The
        // class and course rules also need the author row, because they compare the author's class
        // or department with the viewer's.
        return when (p.optString("visibility", "public")) {
            "school_class_course" -> sameSchool
            "public" -> true
            "school" -> sameSchool
            "chats_only" -> true
            "class_only" -> sameSchool && author != null && author.cls == me.cls
            "course_only" -> sameSchool && author != null && author.department == me.department
            "class_school" -> sameSchool
            else -> false
        }
    }

    /**
     * Weighted sum of interactions; for example, 10 likes, 2 comments and 1 save give 10 + 6 + 6 =
     * 22.
     */
    private fun engagement(p: Post): Double =
        p.likeCount * 1.0 + p.commentCount * 3 + p.forwardCount * 5 +
            p.repostCount * 7 + p.saveCount * 6

    private fun freshness(p: Post): Double {
        // The age in hours comes from Ui.parseIso milliseconds. Posts up to 24 hours old get a
        // flat 50, with no decay, and older ones get nothing. A future timestamp gives a negative
        // age and still gets the bonus.
        val ageHrs = (System.currentTimeMillis() - Ui.parseIso(p.createdAt)) / 3_600_000.0
        return if (ageHrs <= 24) 50.0 else 0.0
    }

    /**
     * Adds 18 for the same school, 10 for the same department and 6 for the same class, so the
     * maximum is 34. Department and class are matched even when the schools differ.
     */
    private fun relevance(p: Post, me: Me): Double {
        var s = 0.0
        val a = p.author
        if (me.schoolId != null && a.schoolId != null && me.schoolId == a.schoolId) s += 18
        if (me.department.isNotBlank() && me.department == a.department) s += 10
        if (me.cls.isNotBlank() && me.cls == a.cls) s += 6
        return s
    }

    // ── feed ─────────────────────────────────────────────────────────────

    /**
     * Loads, visibility-filters, hydrates and scores the feed. With
     * [freshShuffle] each score gets a random jitter.
     */
    suspend fun loadFeed(ctx: Context, me: Me, freshShuffle: Boolean): Feed {
        val t = SessionStore.freshAccessToken(ctx)

        val postsArr = JSONArray(
            SupabaseClient.rest(
                "GET", "posts?select=*&order=created_at.desc&limit=$FEED_LIMIT", t,
            ),
        )
        // No posts means no follow-up queries at all.
        if (postsArr.length() == 0) return Feed(emptyList(), emptySet())
        val raw = (0 until postsArr.length()).map { postsArr.getJSONObject(it) }

        val authorIds = raw.map { it.optString("user_id") }.distinct()
        // The banned column is requested only so that banned authors can be dropped just below.
        val usersRaw = fetchIn(
            "users",
            "id,name,school,school_id,class,department,avatar_url,initials," +
                "is_admin,role,is_system_account,creator_mode,banned",
            "id", authorIds, t,
        )
        val userById = HashMap<String, JSONObject>()
        for (u in usersRaw) {
            // Banned users are left out of userById, so their posts fail the containsKey check in
            // the visibility filter and drop out of the feed.
            if (u.optBoolean("banned", false)) continue
            userById[u.optString("id")] = u
        }

        // The current user's own posts pass even when their users row is missing; such a post then
        // gets the placeholder author from authorFrom(null).
        val visible = raw.filter { p ->
            val uid = p.optString("user_id")
            (uid == me.id || userById.containsKey(uid)) &&
                visibleTo(p, userById[uid]?.let { authorFrom(it) }, me)
        }
        if (visible.isEmpty()) return Feed(emptyList(), emptySet())
        // opt("id").toString() turns a numeric id such as 42 into "42". Every per-post map below
        // is keyed in this same form, so the lookups in the Post builder match.
        val postIds = visible.map { it.opt("id").toString() }

        val media = HashMap<String, MutableList<MediaItem>>()
        // Rows arrive ordered by position. A post's rows all fall in the one chunk that holds its
        // id, so appending in response order keeps each media list sorted.
        for (m in fetchIn(
            "post_media", "post_id,media_url,media_type,position", "post_id", postIds, t,
            "&order=position.asc",
        )) {
            media.getOrPut(m.opt("post_id").toString()) { mutableListOf() }
                .add(MediaItem(m.optString("media_url"), m.optString("media_type", "image")))
        }

        val timetable = HashMap<String, MutableList<TimetableEntry>>()
        // Timetable rows are fetched only for posts of type "timetable"; other posts get an empty
        // list.
        val ttPostIds = visible.filter { it.optString("type") == "timetable" }
            .map { it.opt("id").toString() }
        if (ttPostIds.isNotEmpty()) {
            for (tr in fetchIn(
                "timetables", "post_id,day,subject,time", "post_id", ttPostIds, t,
            )) {
                timetable.getOrPut(tr.opt("post_id").toString()) { mutableListOf() }
                    .add(
                        TimetableEntry(
                            tr.optString("day"), tr.optString("subject"), tr.gStr("time"),
                        ),
                    )
            }
        }

        // Comments are counted from rows rather than from the stored comment_count column, and
        // replies are included because every row with the post_id counts.
        val commentCount = HashMap<String, Int>()
        for (c in fetchIn("comments", "post_id", "post_id", postIds, t)) {
            val k = c.opt("post_id").toString()
            commentCount[k] = (commentCount[k] ?: 0) + 1
        }

        val likeCount = HashMap<String, Int>()
        val likedByMe = HashSet<String>()
        // One pass over like rows gives both the per-post count and whether the current user is
        // among the likers.
        for (l in fetchIn("post_likes", "post_id,user_id", "post_id", postIds, t)) {
            val k = l.opt("post_id").toString()
            likeCount[k] = (likeCount[k] ?: 0) + 1
            if (l.optString("user_id") == me.id) likedByMe.add(k)
        }

        val savedByMe = HashSet<String>()
        // The query is filtered to the current user and post items, so this only fills savedByMe;
        // the save count itself comes from the post row's save_count.
        for (s in fetchIn(
            "saved_items", "item_id", "item_id", postIds, t,
            "&user_id=eq.${me.id}&item_type=eq.post",
        )) {
            // optString on a numeric item_id gives the same "42"-style form as postIds, so the
            // membership test in the Post builder works for either storage type.
            savedByMe.add(s.optString("item_id"))
        }

        // Follow state for creator-mode authors I'm not.
        val creatorAuthors = userById.values
            .filter { it.optBoolean("creator_mode", false) && it.optString("id") != me.id }
            .map { it.optString("id") }
        // Follow state is looked up only for creator-mode authors in this feed other than the
        // viewer; everyone else is simply absent from the set.
        val following = HashSet<String>()
        if (creatorAuthors.isNotEmpty()) {
            for (f in fetchIn(
                "creator_follows", "creator_id", "creator_id", creatorAuthors, t,
                "&follower_id=eq.${me.id}",
            )) following.add(f.optString("creator_id"))
        }

        val posts = visible.map { p ->
            val id = p.opt("id").toString()
            val uid = p.optString("user_id")
            Post(
                id = id,
                userId = uid,
                content = p.gStr("content").orEmpty(),
                visibility = p.gStr("visibility") ?: "public",
                type = p.gStr("type") ?: "normal",
                createdAt = p.optString("created_at"),
                schoolId = p.gLng("school_id"),
                anonymous = p.optBoolean("is_anonymous", false),
                hidden = p.optBoolean("is_hidden", false),
                author = authorFrom(userById[uid]),
                media = media[id] ?: emptyList(),
                timetable = timetable[id] ?: emptyList(),
                commentCount = commentCount[id] ?: 0,
                likeCount = likeCount[id] ?: 0,
                likedByMe = id in likedByMe,
                saveCount = p.optInt("save_count", 0),
                savedByMe = id in savedByMe,
                forwardCount = p.optInt("forward_count", 0),
                repostCount = p.optInt("repost_count", 0),
                viewCount = p.optInt("view_count", 0),
            )
        }

        // Example: engagement 22, posted within 24 hours (+50) and from the same school (+18)
        // gives 90, plus up to 18 of jitter when shuffling. Sorting is by descending score.
        val scored = posts.map { p ->
            val resume = if (freshShuffle) Random.nextDouble() * FEED_JITTER_RANGE else 0.0
            p.copy(score = engagement(p) + freshness(p) + relevance(p, me) + resume)
        }.sortedByDescending { it.score }

        return Feed(scored, following)
    }

    /** Ids of visible posts newer than [sinceIso] that are not in [known]. */
    suspend fun findNewer(
        ctx: Context, me: Me, sinceIso: String, known: Set<String>,
    ): List<String> {
        val t = SessionStore.freshAccessToken(ctx)
        // Only other users' posts strictly newer than sinceIso are queried, newest first and at
        // most 50. The viewer's own posts never count as new.
        val rows = JSONArray(
            SupabaseClient.rest(
                "GET",
                "posts?select=id,user_id,visibility,school_id,created_at" +
                    "&created_at=gt.${enc(sinceIso)}&user_id=neq.${me.id}" +
                    "&order=created_at.desc&limit=50",
                t,
            ),
        )
        // Ids already on screen are removed on the client, after the limit of 50 has been applied.
        val cand = (0 until rows.length()).map { rows.getJSONObject(it) }
            .filter { it.opt("id").toString() !in known }
        if (cand.isEmpty()) return emptyList()

        val authorIds = cand.map { it.optString("user_id") }.distinct()
        val users = HashMap<String, JSONObject>()
        for (u in fetchIn(
            "users",
            "id,name,school,school_id,class,department,avatar_url,initials," +
                "is_admin,role,is_system_account,creator_mode,banned",
            "id", authorIds, t,
        )) {
            if (u.optBoolean("banned", false)) continue
            users[u.optString("id")] = u
        }
        return cand.filter { p ->
            val a = users[p.optString("user_id")] ?: return@filter false
            visibleTo(p, authorFrom(a), me)
        }.map { it.opt("id").toString() }
    }

    // ── friends ──────────────────────────────────────────────────────────

    suspend fun loadFriendIds(ctx: Context): Set<String> {
        val me = meId(ctx)
        val t = SessionStore.freshAccessToken(ctx)
        // Accepted chat requests in either direction count as friendships.
        val rows = JSONArray(
            SupabaseClient.rest(
                "GET",
                "chat_requests?select=sender_id,receiver_id" +
                    "&status=eq.accepted&or=(sender_id.eq.$me,receiver_id.eq.$me)",
                t,
            ),
        )
        val out = HashSet<String>()
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            // The friend is whichever side of the request isn't the current user. The set
            // collapses duplicate requests between the same pair.
            out.add(if (r.optString("sender_id") == me) r.optString("receiver_id")
            else r.optString("sender_id"))
        }
        return out
    }

    // ── likes / saves / follows ──────────────────────────────────────────

    suspend fun setLiked(ctx: Context, me: Me, post: Post, like: Boolean) {
        val t = SessionStore.freshAccessToken(ctx)
        if (like) {
            // post.id.toLong() throws NumberFormatException for a non-numeric id before any
            // request is made.
            val body = JSONObject().put("post_id", post.id.toLong()).put("user_id", me.id)
            SupabaseClient.rest("POST", "post_likes", t, body.toString())
            // Notify the author (best-effort; skip self).
            if (post.userId != me.id) {
                runCatching {
                    notify(
                        t, post.userId, "post_like", me, post.id, null,
                        "${me.name} liked your post", post.content.take(80),
                    )
                }
            }
        } else {
            // Unliking deletes by the (post, user) pair, so calling it for a post that isn't liked
            // sends a delete that matches nothing.
            SupabaseClient.rest(
                "DELETE", "post_likes?post_id=eq.${post.id}&user_id=eq.${me.id}", t,
            )
        }
    }

    suspend fun setSaved(ctx: Context, me: Me, post: Post, save: Boolean) {
        val t = SessionStore.freshAccessToken(ctx)
        if (save) {
            // item_id is sent as the post id string, while likes send a number.
            val body = JSONObject().put("user_id", me.id).put("item_type", "post")
                .put("item_id", post.id)
            SupabaseClient.rest("POST", "saved_items", t, body.toString())
        } else {
            SupabaseClient.rest(
                "DELETE",
                "saved_items?user_id=eq.${me.id}&item_type=eq.post&item_id=eq.${post.id}",
                t,
            )
        }
    }

    suspend fun setFollowing(ctx: Context, me: Me, creatorId: String, follow: Boolean) {
        val t = SessionStore.freshAccessToken(ctx)
        if (follow) {
            val body = JSONObject().put("follower_id", me.id).put("creator_id", creatorId)
            SupabaseClient.rest("POST", "creator_follows", t, body.toString())
        } else {
            SupabaseClient.rest(
                "DELETE",
                "creator_follows?follower_id=eq.${me.id}&creator_id=eq.$creatorId", t,
            )
        }
        // The local follow cache is updated only after the REST call returns; if that call throws,
        // the cache keeps its old value.
        FollowRepository.setLocal(creatorId, follow)
    }

    /** view_count++ via RPC; failures are ignored. */
    suspend fun recordView(ctx: Context, postId: String) {
        // The token fetch and the numeric conversion of postId are also inside runCatching, so a
        // bad id is swallowed like any network error.
        runCatching {
            val t = SessionStore.freshAccessToken(ctx)
            val body = JSONObject().put("p_post_id", postId.toLong())
            SupabaseClient.rest("POST", "rpc/record_post_view", t, body.toString())
        }
    }

    /** Notification hook for likes, comments and replies; currently does nothing. */
    private suspend fun notify(
        t: String, toUser: String, type: String, me: Me, postId: String?,
        commentId: String?, title: String, preview: String,
    ) {
    }

    // ── create post ──────────────────────────────────────────────────────

    /**
     * Visibility options for the picker, tailored by school type.
     */
    fun visibilityOptions(me: Me): List<Pair<String, String>> {
        // [value, label]
        val cls = classWord(me.country, me.schoolType)
        // Each value offered here must be one that visibleTo recognises, or the post would be
        // hidden from everyone else. Graduated users get no class-scoped choices.
        return when (me.schoolType) {
            "graduated" -> listOf(
                "public" to "🌍 Everyone",
                "school" to "🏫 My School Alumni",
                "course_only" to "📘 My Field / Course Only",
                "chats_only" to "💬 People I've Chatted With",
            )
            "university" -> listOf(
                "public" to "🌍 Everyone",
                "school" to "🏫 My School Only",
                "class_only" to "🎒 My $cls Only",
                "course_only" to "📘 My Coursemates Only",
                "school_class_course" to "🎓 My School, $cls & Coursemates",
            )
            else -> listOf( // secondary / unknown
                "public" to "🌍 Everyone",
                "school" to "🏫 My School Only",
                "class_school" to "📚 My $cls & School",
                "class_only" to "🎒 My $cls Only",
                "chats_only" to "💬 People I've Chatted With",
            )
        }
    }

    /**
     * University wins over country, so a US university still gets "Level". Country is compared
     * case-insensitively.
     */
    fun classWord(country: String, schoolType: String): String = when {
        schoolType == "university" -> "Level"
        country.equals("usa", true) || country.equals("united states", true) -> "Grade"
        else -> "Class"
    }

    /**
     * An unknown visibility value shows the public icon, which matches visibleTo treating a
     * missing value as public.
     */
    fun visibilityEmoji(v: String) = when (v) {
        "public" -> "🌍"
        "school" -> "🏫"
        "chats_only" -> "💬"
        "class_only" -> "🎒"
        "course_only" -> "📘"
        "school_class_course" -> "🎓"
        "class_school" -> "📚"
        else -> "🌍"
    }

    /**
     * Create a post: row → media rows (each file uploaded via [CloudUpload];
     * files that fail are counted in [Created.failedUploads]) → optional
     * timetable rows.
     *
     * [onProgress] receives (fileIndex, percent).
     */
    suspend fun createPost(
        ctx: Context,
        me: Me,
        content: String,
        visibility: String,
        type: String,
        anonymous: Boolean,
        files: List<DraftFile>,
        timetableClass: String?,
        timetable: List<TimetableDay>,
        onProgress: (fileIndex: Int, percent: Int) -> Unit,
    ): Created {
        val t = SessionStore.freshAccessToken(ctx)
        // error() throws IllegalStateException before any request, so no post row is created for a
        // user without a school.
        val schoolId = me.schoolId ?: error("School not set")

        val insert = JSONObject()
            .put("user_id", me.id)
            .put("school_id", schoolId)
            .put("content", content)
            .put("visibility", visibility)
            .put("type", type)
            .put("comment_count", 0)
            .put("is_anonymous", anonymous)
        // The return=representation preference makes the server return the inserted row inside an
        // array, which is how the new id is read.
        val created = JSONArray(
            SupabaseClient.rest("POST", "posts", t, insert.toString(), "return=representation"),
        ).getJSONObject(0)
        val postId = created.opt("id").toString()

        // Upload + register media rows; positions stay sequential over successful files.
        var failed = 0
        // position advances only after a media row is stored. For files A, B and C where B fails,
        // A and C get positions 0 and 1 and failed is 1.
        var position = 0
        for ((idx, f) in files.withIndex()) {
            try {
                // The progress callback is wrapped so the caller learns which file, by its index
                // in the original list, the percentage belongs to.
                val url = CloudUpload.upload(
                    ctx, f.uri, f.name, f.mime, f.size, me.id,
                    { p -> onProgress(idx, p) },
                )
                val row = JSONObject()
                    .put("post_id", postId.toLong())
                    .put("media_url", url)
                    .put("media_type", f.kind)
                    .put("position", position)
                SupabaseClient.rest("POST", "post_media", t, row.toString())
                position++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure in either the upload or the post_media insert counts as one failed
                // file, and the post itself stays.
                failed++
            }
        }

        // Optional timetable rows.
        if (type == "timetable" && timetableClass != null) {
            val rows = JSONArray()
            for (day in timetable) {
                for ((subj, time) in day.subjects) {
                    if (subj.isBlank()) continue
                    val tt = time.trim()
                    rows.put(
                        JSONObject()
                            .put("post_id", postId.toLong())
                            .put("day", day.day)
                            .put("subject", subj.trim())
                            .put("time", tt.ifBlank { JSONObject.NULL })
                            .put("class", timetableClass),
                    )
                }
            }
            // All rows go in one bulk insert, and nothing is sent when every subject was blank. If
            // this insert throws, the post and its media already exist and the exception reaches
            // the caller.
            if (rows.length() > 0) {
                SupabaseClient.rest("POST", "timetables", t, rows.toString())
            }
        }
        return Created(postId, failed)
    }

    // ── delete ───────────────────────────────────────────────────────────

    /** Owner-only delete, then best-effort removal of dependent rows. */
    suspend fun deletePost(ctx: Context, me: Me, postId: String) {
        val t = SessionStore.freshAccessToken(ctx)
        // The user_id filter makes the delete match only when the caller owns the post.
        SupabaseClient.rest("DELETE", "posts?id=eq.$postId&user_id=eq.${me.id}", t)
        // Each dependent table is cleared in its own runCatching, so one failing delete does not
        // stop the others.
        for (table in listOf("post_media", "comments", "timetables", "post_likes")) {
            runCatching { SupabaseClient.rest("DELETE", "$table?post_id=eq.$postId", t) }
        }
    }

    // ── repost ───────────────────────────────────────────────────────────

    /**
     * Repost onto your own feed. Creates a new normal post crediting the
     * original author, copies its media, then calls the
     * `register_post_repost` RPC for the original post.
     * Returns the new post id.
     */
    suspend fun repost(ctx: Context, me: Me, post: Post): String {
        val t = SessionStore.freshAccessToken(ctx)
        val schoolId = me.schoolId ?: error("School not set")
        // An anonymous original is credited as "Anonymous", not by its author's name.
        val credit = "🔁 Reposted from " + if (post.anonymous) "Anonymous" else post.author.name
        // The credit line sits above the original text, separated by a blank line. An empty
        // original gives just the credit.
        val fullContent = if (post.content.isNotBlank()) "$credit\n\n${post.content}" else credit

        val insert = JSONObject()
            .put("user_id", me.id)
            .put("school_id", schoolId)
            .put("content", fullContent)
            .put("visibility", post.visibility)
            .put("type", "normal")
        val newPost = JSONArray(
            SupabaseClient.rest("POST", "posts", t, insert.toString(), "return=representation"),
        ).getJSONObject(0)
        val newId = newPost.opt("id").toString()

        if (post.media.isNotEmpty()) {
            val rows = JSONArray()
            // Copied media rows are renumbered 0..n-1 in the original list's order and point at
            // the same URLs.
            post.media.forEachIndexed { i, m ->
                rows.put(
                    JSONObject()
                        .put("post_id", newId.toLong())
                        .put("media_url", m.url)
                        .put("media_type", m.type)
                        .put("position", i),
                )
            }
            try {
                SupabaseClient.rest("POST", "post_media", t, rows.toString())
            } catch (e: Exception) {
                runCatching { SupabaseClient.rest("DELETE", "posts?id=eq.$newId&user_id=eq.${me.id}", t) }
                throw e
            }
        }

        // Register the repost on the original post (best-effort).
        runCatching {
            val body = JSONObject().put("p_post_id", post.id.toLong())
            SupabaseClient.rest("POST", "rpc/register_post_repost", t, body.toString())
        }
        return newId
    }

    // ── report ───────────────────────────────────────────────────────────

    /** Report a post. */
    suspend fun reportPost(ctx: Context, post: Post, reason: String) {
        val me = meId(ctx)
        val t = SessionStore.freshAccessToken(ctx)
        // The post id is stored in message_id and the post's author in reported_id, with a
        // created_at timestamp taken from the client clock.
        val body = JSONObject()
            .put("reporter_id", me)
            .put("reported_id", post.userId)
            .put("message_id", post.id)
            .put("reason", reason)
            .put("report_type", "post")
            .put("created_at", Ui.nowIso())
        SupabaseClient.rest("POST", "reports", t, body.toString())
    }

    // ── comments ─────────────────────────────────────────────────────────

    /** Flat comment list, oldest first. */
    suspend fun loadComments(ctx: Context, postId: String): List<Comment> {
        val t = SessionStore.freshAccessToken(ctx)
        val arr = JSONArray(
            SupabaseClient.rest(
                "GET", "comments?select=*&post_id=eq.$postId&order=created_at.asc", t,
            ),
        )
        val raw = (0 until arr.length()).map { arr.getJSONObject(it) }
        // Blank user ids are skipped before the lookup; their comments get the placeholder author
        // from authorFrom(null).
        val userIds = raw.map { it.optString("user_id") }.filter { it.isNotBlank() }.distinct()
        val users = HashMap<String, JSONObject>()
        if (userIds.isNotEmpty()) {
            for (u in fetchIn("users", "id,name,avatar_url,initials", "id", userIds, t)) {
                users[u.optString("id")] = u
            }
        }
        // The list stays flat in created_at order; callers nest replies using parentId.
        return raw.map { c ->
            Comment(
                id = c.opt("id").toString(),
                userId = c.optString("user_id"),
                parentId = if (c.isNull("parent_id")) null else c.opt("parent_id").toString(),
                content = c.gStr("content").orEmpty(),
                imageUrl = c.gStr("image_url")?.takeIf { it.isNotBlank() },
                createdAt = c.optString("created_at"),
                author = authorFrom(users[c.optString("user_id")]),
            )
        }
    }

    /**
     * Comment / reply. [replyTo] null → top-level comment on the post;
     * else a reply to that comment.
     * Returns the inserted comment with an author built from [me].
     */
    suspend fun addComment(
        ctx: Context,
        me: Me,
        postId: String,
        postOwnerId: String,
        content: String,
        imageUrl: String?,
        replyTo: Comment?,
        rootId: String?,
    ): Comment {
        val t = SessionStore.freshAccessToken(ctx)
        val body = JSONObject()
            .put("post_id", postId.toLong())
            .put("user_id", me.id)
            .put("content", content)
            .put("image_url", imageUrl ?: JSONObject.NULL)
        // parent_id comes from rootId, not from replyTo, so a reply to a reply attaches to the
        // root comment while reply_to_user_id names the person being answered.
        if (rootId != null) body.put("parent_id", rootId.toLong())
        if (replyTo != null && replyTo.userId.isNotBlank()) {
            body.put("reply_to_user_id", replyTo.userId)
        }
        // The inserted row is read back through return=representation so the comment id and server
        // timestamp can be returned.
        val inserted = JSONArray(
            SupabaseClient.rest("POST", "comments", t, body.toString(), "return=representation"),
        ).getJSONObject(0)
        val insertedId = inserted.opt("id").toString()

        // Notification fan-out (best-effort).
        runCatching {
            val preview = content.take(80)
            if (replyTo == null) {
                if (postOwnerId != me.id) {
                    notify(
                        t, postOwnerId, "post_comment", me, postId, insertedId,
                        "${me.name} commented on your post", preview,
                    )
                }
            } else if (replyTo.userId.isNotBlank() && replyTo.userId != me.id) {
                notify(
                    t, replyTo.userId, "comment_reply", me, postId, insertedId,
                    "${me.name} replied to your comment", preview,
                )
            }
        }

        // The author is built locally from Me, with no avatar and initials from the name, so it
        // can differ from what loadComments shows for the same comment later.
        val author = Author(
            me.id, me.name, "", me.schoolId, me.cls, me.department, null,
            me.name.take(2).uppercase(), false, false,
        )
        // parentId is rootId, matching the parent_id that was stored.
        return Comment(
            insertedId, me.id, rootId, content, imageUrl, inserted.optString("created_at"), author,
        )
    }

    suspend fun deleteComment(ctx: Context, me: Me, commentId: String) {
        val t = SessionStore.freshAccessToken(ctx)
        // The user_id filter limits the delete to a comment written by the caller.
        SupabaseClient.rest("DELETE", "comments?id=eq.$commentId&user_id=eq.${me.id}", t)
    }
}
