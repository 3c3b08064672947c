package com.velrotra.app

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Profile repository — fetches a user's public profile, their visible posts
 * and runs the relationship actions: check a relationship, send a connect
 * request, and send a one-message invite.
 */
object ProfileRepository {

    /** A user's public profile. */
    data class Profile(
        val id: String,
        val name: String,
        val initials: String,
        val avatarUrl: String?,
        val coverUrl: String?,
        val bio: String?,
        val school: String,
        val schoolId: Long?,
        val cls: String,
        val department: String,
        val schoolType: String,
        val country: String,
        val lastSeen: String?,
        val createdAt: String?,
        val streak: Int,
        val unlocked: Set<String>,
        val isSystem: Boolean,
        val creatorMode: Boolean,
        /** false when the row came from the minimal feed preview. */
        val complete: Boolean = true
    ) {
        fun toAuthor() = PostsRepository.Author(
            id = id, name = name, school = school, schoolId = schoolId,
            cls = cls, department = department, avatarUrl = avatarUrl,
            initials = initials, isSystem = isSystem, creatorMode = creatorMode
        )
    }

    /**
     * JSON null and missing keys are checked first because optString turns a JSON null into the
     * text "null". Blank strings also come back as null.
     */
    private fun str(o: JSONObject, k: String): String? =
        if (o.isNull(k)) null else o.optString(k).ifBlank { null }

    /**
     * A missing key or JSON null gives null. Any other non-numeric value comes back as 0 from
     * optLong.
     */
    private fun lng(o: JSONObject, k: String): Long? =
        if (o.isNull(k)) null else o.optLong(k)

    /**
     * Every relationship action needs the signed-in id. When none is stored this throws before any
     * request is made.
     */
    private fun meId(ctx: Context): String =
        SessionStore.userId(ctx) ?: throw SupabaseClient.AuthException("SESSION_EXPIRED")

    /** Bare-minimum profile from the feed author — shows instantly while the full row loads. */
    fun preview(a: PostsRepository.Author) = Profile(
        id = a.id, name = a.name, initials = a.initials,
        avatarUrl = a.avatarUrl, coverUrl = null, bio = null,
        school = a.school, schoolId = a.schoolId, cls = a.cls,
        department = a.department, schoolType = "", country = "",
        lastSeen = null, createdAt = null, streak = 0,
        unlocked = emptySet(), isSystem = a.isSystem, creatorMode = a.creatorMode,
        complete = false
    )

    /** Full public profile; null when the user doesn't exist or is banned. */
    suspend fun loadProfile(ctx: Context, id: String): Profile? {
        val token = SessionStore.freshAccessToken(ctx)
        val rows = SupabaseClient.rest(
            "GET", "users?select=id,name,initials,avatar_url,cover_url,bio," +
                "school,school_id,class,department,school_type,country," +
                "last_seen,created_at,streak_count,unlocked_rewards," +
                "is_system_account,creator_mode&id=eq.$id&banned=eq.false",
            token
        )
        val arr = JSONArray(rows)
        if (arr.length() == 0) return null
        return parse(arr.getJSONObject(0), id)
    }

    /** Builds a [Profile] from a users row; [id] is used when the row has none. */
    fun parse(o: JSONObject, id: String): Profile {
        // With no name, the initials fall back to the first two letters uppercased. For example,
        // "ada" becomes "AD" and the default name gives "DI".
        val name = str(o, "name") ?: "Velrotra user"
        val unlocked = HashSet<String>()
        // Duplicate reward names collapse in the set. A missing or non-array field leaves it
        // empty.
        o.optJSONArray("unlocked_rewards")?.let { a ->
            for (i in 0 until a.length()) unlocked.add(a.optString(i))
        }
        // The row's id wins over the argument. The cover URL tries three column names in order.
        return Profile(
            id = o.optString("id", id),
            name = name,
            initials = str(o, "initials") ?: name.take(2).uppercase(),
            avatarUrl = str(o, "avatar_url"),
            coverUrl = str(o, "cover_url") ?: str(o, "cover_photo") ?: str(o, "banner_url"),
            bio = str(o, "bio"),
            school = str(o, "school") ?: "",
            schoolId = lng(o, "school_id"),
            cls = str(o, "class") ?: "",
            department = str(o, "department") ?: "",
            schoolType = str(o, "school_type") ?: "",
            country = str(o, "country") ?: "",
            lastSeen = str(o, "last_seen"),
            createdAt = str(o, "created_at"),
            streak = o.optInt("streak_count", 0),
            unlocked = unlocked,
            isSystem = o.optBoolean("is_system_account", false),
            creatorMode = o.optBoolean("creator_mode", false)
        )
    }

    /** Accepted connections via the count_user_friends RPC; the first integer
     *  in the reply is taken, 0 when there is none. */
    suspend fun loadFriendsCount(ctx: Context, id: String): Int {
        val token = SessionStore.freshAccessToken(ctx)
        val body = JSONObject().put("uid", id).toString()
        val raw = SupabaseClient.rest("POST", "rpc/count_user_friends", token, body)
        // Takes the first integer anywhere in the raw reply, so a bare number and a wrapped JSON
        // value both work. A value too large for Int gives 0, the same as no number.
        return Regex("-?\\d+").find(raw)?.value?.toIntOrNull() ?: 0
    }

    /**
     * The count is capped at 100 by the query limit. Any failure reads as 0, but cancellation is
     * rethrown so the caller's coroutine still stops.
     */
    suspend fun loadVideosCount(ctx: Context, id: String): Int {
        return try {
            val token = SessionStore.freshAccessToken(ctx)
            val page = SupabaseClient.rest(
                "GET", "videos?select=id&user_id=eq.$id&limit=100", token
            )
            JSONArray(page).length()
        } catch (e: kotlinx.coroutines.CancellationException) { throw e }
        catch (e: Exception) { 0 }
    }

    /** Is the current user following this creator? */
    suspend fun isFollowing(ctx: Context, creatorId: String): Boolean {
        val me = meId(ctx)
        val token = SessionStore.freshAccessToken(ctx)
        val rows = SupabaseClient.rest(
            "GET",
            "creator_follows?select=creator_id&follower_id=eq.$me&creator_id=eq.$creatorId&limit=1",
            token
        )
        return JSONArray(rows).length() > 0
    }

    // ─────────────── Relationship (chat_requests) ───────────────

    /** The relationship states between the current user and another user. */
    enum class Rel { NONE, PENDING, WAITING, WAITING_PENDING, FRIENDS }

    /** Reads one chat_requests / messages query as rows. */
    internal suspend fun loadRelationshipRows(token: String, path: String): JSONArray =
        JSONArray(SupabaseClient.rest("GET", path, token))

    suspend fun loadRelationship(ctx: Context, otherId: String): Rel {
        val me = meId(ctx)
        val token = SessionStore.freshAccessToken(ctx)

        // Both directions of requests and messages are queried concurrently. If any fails, the
        // others are cancelled and the error propagates.
        return coroutineScope {
            val sentDef = async { RelationshipOut(me, otherId, token).run() }
            val gotDef = async { RelationshipInc(otherId, me, token).run() }
            val mineDef = async { RelationshipMine(me, otherId, token).run() }
            val theirsDef = async { RelationshipTheirs(otherId, me, token).run() }
            val sent = sentDef.await()
            val got = gotDef.await()
            // WAITING means I sent them a message they haven't answered yet.
            val waiting = mineDef.await().length() > 0 && theirsDef.await().length() == 0
            fun has(a: JSONArray, status: String) =
                (0 until a.length()).any { a.getJSONObject(it).optString("status") == status }
            when {
                has(sent, "accepted") || has(got, "accepted") -> Rel.FRIENDS
                has(sent, "pending") && waiting -> Rel.WAITING_PENDING
                has(sent, "pending") -> Rel.PENDING
                waiting -> Rel.WAITING
                else -> Rel.NONE
            }
        }
    }

    /** Send a connect request — a pending chat_requests insert. */
    suspend fun sendConnect(ctx: Context, otherId: String) {
        val me = meId(ctx)
        val token = SessionStore.freshAccessToken(ctx)
        val row = JSONObject()
            .put("sender_id", me)
            .put("receiver_id", otherId)
            .put("status", "pending")
        SupabaseClient.rest("POST", "chat_requests", token, row.toString())
    }

    /**
     * Send a one-message invite: inserts the message (seen:false) PLUS a
     * pending chat_requests row. If the request insert fails, the message
     * has already gone through and the failure is ignored.
     */
    suspend fun sendOneMessage(ctx: Context, otherId: String, text: String) {
        val me = meId(ctx)
        val token = SessionStore.freshAccessToken(ctx)
        val msg = JSONObject()
            .put("sender_id", me)
            .put("receiver_id", otherId)
            .put("content", text)
            .put("seen", false)
        // The message goes first. If it throws, no request row is attempted; if the request insert
        // fails afterwards, only that failure is swallowed.
        SupabaseClient.rest("POST", "messages", token, msg.toString())
        // The pending request that goes with the message.
        try {
            val invite = JSONObject()
                .put("sender_id", me)
                .put("receiver_id", otherId)
                .put("status", "pending")
            SupabaseClient.rest("POST", "chat_requests", token, invite.toString())
        } catch (e: kotlinx.coroutines.CancellationException) { throw e }
        catch (_: Exception) { /* request insert failed — message already sent */ }
    }

    // ─────────────────────── Posts ───────────────────────

    /** A profile's visible posts. [total] is how many visible rows there are;
     *  [posts] is the hydrated slice. */
    class UserPosts(val posts: List<PostsRepository.Post>, val total: Int)

    /** Batched fetch of rows by id list (PostgREST `in.()`), 80 ids per request. */
    internal suspend fun fetchIn(
        table: String, select: String, column: String, ids: List<String>,
        token: String, extra: String = ""
    ): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        /**
         * 80 ids per request keeps the query URL bounded. For example, 170 ids take three requests
         * of 80, 80 and 10. An empty list makes no request and returns empty. Ids are joined
         * as-is, without quoting.
         */
        for (chunk in ids.chunked(80)) {
            val list = chunk.joinToString(",")
            val path = "$table?select=$select&$column=in.($list)$extra"
            val arr = JSONArray(SupabaseClient.rest("GET", path, token))
            for (i in 0 until arr.length()) out.add(arr.getJSONObject(i))
        }
        return out
    }

    /**
     * Should [viewer] be able to see this post on [profile]'s page?
     *  • public / chats_only                       → always
     *  • school / class_school / school_class_course → same school
     *  • class_only                                → same school AND same class string
     *  • course_only                               → same school AND same department
     * Anything else stays private.
     */
    private fun visibleTo(p: JSONObject, profile: Profile, viewer: PostsRepository.Me): Boolean {
        // Your own posts always show on your page.
        if (profile.id == viewer.id) return true
        val pSchool = lng(p, "school_id")
        val sameSchool = pSchool != null && pSchool == viewer.schoolId
        // A post with no visibility counts as public. Class and department are compared on the
        // profile owner, not the post. sameSchool is false whenever the post has no school_id.
        return when (p.optString("visibility", "public")) {
            "public", "chats_only" -> true
            "class_school" -> sameSchool
            "class_only" -> sameSchool && profile.cls == viewer.cls
            "course_only" -> sameSchool && profile.department == viewer.department
            "school_class_course", "school" -> sameSchool
            else -> false
        }
    }

    /** The profile's posts: fetch → visibility-filter → hydrate the top 30. */
    suspend fun loadPosts(ctx: Context, viewer: PostsRepository.Me, profile: Profile): UserPosts {
        val token = SessionStore.freshAccessToken(ctx)
        val page = SupabaseClient.rest(
            "GET", "posts?select=*&user_id=eq.${profile.id}" +
                "&order=created_at.desc&limit=200", token
        )
        // Only the 200 newest rows are fetched, so total never exceeds 200.
        val arr = JSONArray(page)
        // Your own posts bypass the public-timeline gates on your own page —
        // posts you make anonymously or hide from the feed still belong here.
        val ownView = profile.id == viewer.id
        // On someone else's page, anonymous and hidden posts are dropped before the visibility
        // check.
        val raw = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { ownView || (!it.optBoolean("is_anonymous", false) &&
                                  !it.optBoolean("is_hidden", false)) }
            .filter { visibleTo(it, profile, viewer) }
        if (raw.isEmpty()) return UserPosts(emptyList(), 0)
        val total = raw.size
        // total counts every visible row, but only the first 30 (newest first) are hydrated.
        val slice = raw.take(30)

        // toString keeps this working whether ids arrive as numbers or strings.
        val ids = slice.map { it.opt("id").toString() }
        val slotIds = slice.filter { it.optString("type") == "timetable" }
            .map { it.opt("id").toString() }

        // Hydrated as PostsRepository.loadFeed does: media, timetables, comment and like counts and
        // the viewer's saved set load in parallel and are joined by post id.
        return coroutineScope {
            val mediaD = async { fetchMedia(ids, token) }
            val ttD = async { fetchTimetables(slotIds, token) }
            val commentsD = async { fetchComments(ids, token) }
            val likesD = async { fetchLikes(ids, token) }
            val savedD = async { fetchSaved(ids, token, viewer) }

            val media = HashMap<String, MutableList<MediaItem>>()
            for (m in mediaD.await()) {
                media.getOrPut(m.opt("post_id").toString()) { mutableListOf() }
                    .add(MediaItem(m.optString("media_url"), m.optString("media_type", "image")))
            }
            val timetable = HashMap<String, MutableList<PostsRepository.TimetableEntry>>()
            for (t in ttD.await()) {
                timetable.getOrPut(t.opt("post_id").toString()) { mutableListOf() }
                    .add(PostsRepository.TimetableEntry(t.optString("day"), t.optString("subject"), str(t, "time")))
            }
            val commentCount = HashMap<String, Int>()
            for (c in commentsD.await()) {
                val k = c.opt("post_id").toString()
                commentCount[k] = (commentCount[k] ?: 0) + 1
            }
            val likeCount = HashMap<String, Int>()
            val likedByMe = HashSet<String>()
            for (l in likesD.await()) {
                val k = l.opt("post_id").toString()
                likeCount[k] = (likeCount[k] ?: 0) + 1
                if (l.optString("user_id") == viewer.id) likedByMe.add(k)
            }
            val savedByMe = savedD.await().map { it.opt("item_id").toString() }.toSet()
            val author = profile.toAuthor()

            // Hydration keeps the slice order, so posts stay newest first.
            UserPosts(slice.map { p ->
                val id = p.opt("id").toString()
                PostsRepository.Post(
                    id = id,
                    userId = p.optString("user_id"),
                    content = str(p, "content").orEmpty(),
                    visibility = str(p, "visibility") ?: "public",
                    type = str(p, "type") ?: "normal",
                    createdAt = p.optString("created_at"),
                    schoolId = lng(p, "school_id"),
                    anonymous = p.optBoolean("is_anonymous", false),
                    hidden = p.optBoolean("is_hidden", false),
                    author = author,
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
            }, total)
        }
    }

}
