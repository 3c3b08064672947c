package com.velrotra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// ════════════════════════════════════════════════════════════════════════════
//  Groups data layer. Every read/write goes through SupabaseClient with the
//  caller's access token.
// ════════════════════════════════════════════════════════════════════════════
object GroupRepository {

    /** Quick reaction set (👍 ❤️ 😂 😮 😢 🙏), comma-separated. */
    const val REACTIONS = "\uD83D\uDC4D,\u2764\uFE0F,\uD83D\uDE02,\uD83D\uDE2E,\uD83D\uDE22,\uD83D\uDE4F"

    /**
     * Throws AuthException("SESSION_EXPIRED") when no user id is stored, so every call that needs
     * my id fails before any request is sent.
     */
    fun me(ctx: Context): String = SessionStore.userId(ctx) ?: throw SupabaseClient.AuthException("SESSION_EXPIRED")
    /**
     * A token is fetched for every request rather than cached here.
     */
    private suspend fun token(ctx: Context) = SessionStore.freshAccessToken(ctx)

    // Treats both a JSON null and a blank string as absent.
    private fun JSONObject.optNonBlankString(k: String): String? =
        if (isNull(k)) null else optString(k).ifBlank { null }

    // URL-encodes a filter value, writing spaces as %20 instead of "+".
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * The response must be a JSON array; any other body makes the JSONArray constructor throw
     * JSONException.
     */
    private suspend fun get(ctx: Context, path: String): JSONArray =
        JSONArray(SupabaseClient.rest("GET", path, token(ctx)))

    /**
     * Returns the raw body, because some rpcs return a JSON scalar and others return an array.
     */
    private suspend fun rpc(ctx: Context, name: String, body: JSONObject): String =
        SupabaseClient.rest("POST", "rpc/$name", token(ctx), body.toString())

    /**
     * A key whose value can't be read as a boolean maps to true, and key order is kept. For
     * example {"pin":false,"x":"y"} becomes pin=false, x=true.
     */
    private fun boolMap(o: JSONObject?): Map<String, Boolean> {
        if (o == null) return emptyMap()
        val out = LinkedHashMap<String, Boolean>()
        val it = o.keys()
        while (it.hasNext()) { val k = it.next(); out[k] = o.optBoolean(k, true) }
        return out
    }

    // Formats a UTC instant as an ISO-8601 string (e.g. for p_until).
    private fun isoUtc(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    // Rpcs returning a JSON string scalar (e.g. `"uuid"`) — strip one level
    // of surrounding quotes. No-op when there are none.
    private fun unquote(raw: String?): String {
        // A null input becomes "". Only one pair of outer quotes is removed and escapes inside are
        // left as they are: "\"abc\"" becomes abc, while a lone "\"" is returned unchanged.
        val s = (raw ?: "").trim()
        return if (s.length >= 2 && s.startsWith("\"") && s.endsWith("\"")) s.substring(1, s.length - 1) else s
    }

    // User ids this message is hidden for.
    private fun hidden(o: JSONObject): List<String> {
        // A missing or non-array hidden_for means the message is hidden for no one.
        val a = o.optJSONArray("hidden_for") ?: return emptyList()
        return (0 until a.length()).map { a.optString(it) }
    }

    /**
     * isAdmin requires both role admin and status active, so a pending admin invite does not count
     * as admin.
     */
    class Group(
        val id: String,
        val name: String,
        val description: String,
        val avatarUrl: String?,
        val sendPermission: String,
        val privacy: String,
        val createdBy: String,
        val myRole: String,
        val myStatus: String,
        val memberCount: Int,
        val lastContent: String?,
        val lastFileType: String?,
        val lastIsSystem: Boolean,
        val lastSender: String?,
        val lastAt: Long,
        val unread: Int,
    ) { val isAdmin get() = myRole == "admin" && myStatus == "active"; val isInvite get() = myStatus == "pending" }

    class Person(
        val id: String,
        val name: String,
        val username: String?,
        val avatarUrl: String?,
        val initials: String,
        val school: String?,
    )

    /**
     * time is computed on first access and then reused; timeOverride wins over parsing createdAt.
     */
    class Msg(
        val id: String,
        val groupId: String,
        val senderId: String,
        val content: String,
        val fileUrl: String?,
        val fileType: String?,
        val fileName: String?,
        val isSystem: Boolean,
        val createdAt: String,
        val replyToId: String?,
        val hiddenFor: List<String>,
        val fileDuration: Int?,
        val pending: Boolean = false,
        val timeOverride: Long? = null, // when set, used as the message time instead of createdAt
    ) { val time: Long by lazy { timeOverride ?: Ui.parseIso(createdAt) } }

    class Member(
        val person: Person,
        val role: String,
        val status: String,
        val tag: String? = null,
        val adminRights: Map<String, Boolean> = emptyMap(),
        val memberPerms: Map<String, Boolean> = emptyMap(),
        val restrictedUntil: Long = 0L,
    )

    class JoinRequest(val id: String, val person: Person)

    class Draft(val kind: String, val url: String, val name: String, val duration: Int?)

    /**
     * state is a var so the caller can flip it, for example after join, without rebuilding the
     * list.
     */
    class PublicGroup(
        val id: String,
        val name: String,
        val description: String,
        val avatarUrl: String?,
        val privacy: String,
        var state: String, // "none" | "requested" | "member"
    )

    /** My groups with their last message and unread count. */
    suspend fun myGroups(ctx: Context): List<Group> {
        /**
         * The rpc takes an empty body and its result is parsed as an array of group rows.
         */
        val rows = rpc(ctx, "my_groups_overview", JSONObject())
        val ga = JSONArray(rows)
        return (0 until ga.length()).map {
            val g = ga.getJSONObject(it)
            // A group with no messages gets lastAt 0 because last_created_at is null. Blank text
            // fields fall back to defaults, such as name "Group" and send_permission "all".
            Group(
                g.optString("id"), g.optNonBlankString("name") ?: "Group",
                g.optNonBlankString("description") ?: "", g.optNonBlankString("avatar_url"),
                g.optNonBlankString("send_permission") ?: "all",
                g.optNonBlankString("privacy") ?: "private",
                g.optString("created_by"),
                g.optNonBlankString("my_role") ?: "member", g.optNonBlankString("my_status") ?: "active",
                g.optInt("member_count", 0), g.optNonBlankString("last_content"),
                g.optNonBlankString("last_file_type"), g.optBoolean("last_is_system", false),
                g.optNonBlankString("last_sender_name"),
                if (g.isNull("last_created_at")) 0L else Ui.parseIso(g.optString("last_created_at")),
                g.optInt("unread_count", 0),
            )
        }
    }

    /**
     * Public groups, each with my state in it.
     * state: "member" (in [mine]) | "requested" (pending request) | "none".
     */
    suspend fun publicGroups(ctx: Context, mine: Set<String>): List<PublicGroup> {
        // Only the 100 newest public groups are listed, and only the two public privacy values are
        // requested.
        val ga = get(ctx, "groups?select=id,name,description,avatar_url,privacy" +
            "&privacy=in.(public_request,public_open)&order=created_at.desc&limit=100")
        // My pending join requests, so the row reads "requested".
        val pa = get(ctx, "group_join_requests?select=group_id,status&user_id=eq.${me(ctx)}&status=eq.pending")
        // Holds the group ids of my pending requests; duplicates collapse in the set.
        val pending = (0 until pa.length()).map { pa.getJSONObject(it).optString("group_id") }.toSet()
        return (0 until ga.length()).map {
            val g = ga.getJSONObject(it)
            val id = g.optString("id")
            PublicGroup(
                id, g.optNonBlankString("name") ?: "Group", g.optNonBlankString("description") ?: "",
                g.optNonBlankString("avatar_url"), g.optNonBlankString("privacy") ?: "public_request",
                when { mine.contains(id) -> "member"; pending.contains(id) -> "requested"; else -> "none" },
            )
        }
    }

    /** Join or request to join a group (join_group rpc); returns its result unquoted. */
    suspend fun join(ctx: Context, groupId: String): String =
        unquote(rpc(ctx, "join_group", JSONObject().put("p_group", groupId)))

    /** Group metadata. */
    suspend fun group(ctx: Context, id: String): GroupInfo? {
        // Returns null when no row matches, or when the row is not visible to this token.
        val ga = get(ctx, "groups?select=id,name,description,avatar_url,send_permission,privacy,created_by&id=eq.$id&limit=1")
        if (ga.length() == 0) return null
        val g = ga.getJSONObject(0)
        return GroupInfo(
            g.optString("id"), g.optNonBlankString("name") ?: "Group",
            g.optNonBlankString("description") ?: "", g.optNonBlankString("avatar_url"),
            g.optNonBlankString("send_permission") ?: "all",
            g.optNonBlankString("privacy") ?: "private", g.optString("created_by"),
        )
    }

    /** My membership in a group (role + status). */
    suspend fun myMembership(ctx: Context, id: String): Pair<String, String>? {
        // Missing role or status fall back to member / active, the same defaults used in myGroups.
        val ma = get(ctx, "group_members?select=role,status&group_id=eq.$id&user_id=eq.${me(ctx)}&limit=1")
        if (ma.length() == 0) return null
        val m = ma.getJSONObject(0)
        return (m.optNonBlankString("role") ?: "member") to (m.optNonBlankString("status") ?: "active")
    }

    /** Bulk user profiles for a set of ids, fetched in chunks of 60. */
    suspend fun people(ctx: Context, ids: Collection<String>): Map<String, Person> {
        // Blank ids are dropped and duplicates removed before chunking. For example, 130 distinct
        // ids make 3 requests of 60, 60 and 10. Ids with no row are simply absent from the map.
        val all = ids.filter { it.isNotBlank() }.distinct()
        if (all.isEmpty()) return emptyMap()
        val out = HashMap<String, Person>()
        for (chunk in all.chunked(60)) {
            val ua = get(ctx, "users?select=id,name,username,avatar_url,initials,school&id=in.(${chunk.joinToString(",")})")
            for (i in 0 until ua.length()) {
                val p = personFrom(ua.getJSONObject(i))
                out[p.id] = p
            }
        }
        return out
    }

    /**
     * Initials fall back to the first character of the name, uppercased with Locale.ROOT so the
     * result does not depend on the device locale. "Velrotra user" gives "V".
     */
    private fun personFrom(o: JSONObject) = Person(
        o.optString("id"), o.optNonBlankString("name") ?: "Velrotra user",
        o.optNonBlankString("username"), o.optNonBlankString("avatar_url"),
        o.optNonBlankString("initials") ?: (o.optNonBlankString("name") ?: "Velrotra user").take(1).uppercase(Locale.ROOT),
        o.optNonBlankString("school"),
    )

    /** Group members with profile; members without a profile are skipped. */
    suspend fun members(ctx: Context, groupId: String): List<Member> {
        // Capped at 1000 rows and ordered oldest join first; the returned list keeps that order.
        val ma = get(ctx, "group_members?select=user_id,role,status,joined_at,tag,admin_rights,member_perms,restricted_until" +
            "&group_id=eq.$groupId&order=joined_at.asc&limit=1000")
        val ids = (0 until ma.length()).map { ma.getJSONObject(it).optString("user_id") }
        val people = people(ctx, ids)
        return (0 until ma.length()).mapNotNull { i ->
            val m = ma.getJSONObject(i)
            // A member whose profile was not returned is dropped, so the list can be shorter than
            // the membership rows.
            val p = people[m.optString("user_id")] ?: return@mapNotNull null
            Member(
                p, m.optNonBlankString("role") ?: "member", m.optNonBlankString("status") ?: "active",
                m.optNonBlankString("tag"), boolMap(m.optJSONObject("admin_rights")),
                boolMap(m.optJSONObject("member_perms")),
                m.optNonBlankString("restricted_until")?.let { Ui.parseIso(it) } ?: 0L,
            )
        }
    }

    /** Pending join requests, excluding users who already hold a pending invite. */
    suspend fun joinRequests(ctx: Context, groupId: String): List<JoinRequest> {
        // Returns early when there are no requests, which skips the invite lookup and the profile
        // fetch.
        val ra = get(ctx, "group_join_requests?select=id,user_id&group_id=eq.$groupId&status=eq.pending&order=created_at.asc")
        if (ra.length() == 0) return emptyList()
        // Users with a pending member row (an outstanding invite) are left out of the request
        // list.
        val pmaRows = get(ctx, "group_members?select=user_id&group_id=eq.$groupId&status=eq.pending")
        val pendingInviteIds = (0 until pmaRows.length()).map { pmaRows.getJSONObject(it).optString("user_id") }.toSet()
        val filtered = (0 until ra.length()).map { ra.getJSONObject(it) }.filter { !pendingInviteIds.contains(it.optString("user_id")) }
        val people = people(ctx, filtered.map { it.optString("user_id") })
        // Requests whose user has no returned profile are dropped.
        return filtered.mapNotNull { r -> people[r.optString("user_id")]?.let { JoinRequest(r.optString("id"), it) } }
    }

    // ── Messages ──

    /** Latest messages, oldest→newest, with hidden ones filtered client-side. */
    suspend fun messages(ctx: Context, groupId: String): List<Msg> {
        val me = me(ctx)
        // Fetches the 400 newest rows. Hidden ones are removed after the limit, so fewer than 400
        // may come back.
        val ma = get(ctx, "group_messages?select=*&group_id=eq.$groupId&order=created_at.desc&limit=400")
        val newestFirst = (0 until ma.length()).map { msgFrom(ma.getJSONObject(it)) }
        // Reversed after filtering so the result runs oldest to newest.
        return newestFirst.filter { !it.hiddenFor.contains(me) }.reversed()
    }

    /**
     * Missing content becomes "". A null file_duration stays null rather than becoming 0.
     */
    private fun msgFrom(r: JSONObject) = Msg(
        r.optString("id"), r.optString("group_id"), r.optString("sender_id"),
        if (r.isNull("content")) "" else r.optString("content", ""), r.optNonBlankString("file_url"), r.optNonBlankString("file_type"),
        r.optNonBlankString("file_name"), r.optBoolean("is_system", false),
        r.optString("created_at"), r.optNonBlankString("reply_to_id"), hidden(r),
        if (r.isNull("file_duration")) null else r.optInt("file_duration"),
    )

    /** Insert a regular message (or a file attachment); text/file share one insert. */
    suspend fun send(ctx: Context, groupId: String, content: String, replyId: String?, draft: Draft? = null): Msg {
        // sender_id is always my own id.
        val body = JSONObject().put("group_id", groupId).put("sender_id", me(ctx)).put("content", content)
        if (replyId != null) body.put("reply_to_id", replyId)
        if (draft != null) {
            body.put("file_url", draft.url).put("file_type", draft.kind).put("file_name", draft.name)
            draft.duration?.let { body.put("file_duration", it) }
        }
        // "return=representation" makes the server return the inserted row. The first element is
        // read, so an empty array throws.
        val a = JSONArray(SupabaseClient.rest("POST", "group_messages", token(ctx), body.toString(), "return=representation"))
        return msgFrom(a.getJSONObject(0))
    }

    /** Delete a message for everyone. */
    suspend fun deleteMessage(ctx: Context, id: String) {
        SupabaseClient.rest("DELETE", "group_messages?id=eq.$id", token(ctx))
    }

    /** Mark the group read (mark_group_read rpc). */
    suspend fun markRead(ctx: Context, groupId: String) {
        rpc(ctx, "mark_group_read", JSONObject().put("p_group", groupId))
    }

    /** Reactions for a batch of messages: messageId -> emoji -> reactor ids. */
    suspend fun reactions(ctx: Context, ids: List<String>): Map<String, Map<String, List<String>>> {
        // An empty id list makes no request.
        if (ids.isEmpty()) return emptyMap()
        val map = LinkedHashMap<String, MutableMap<String, MutableList<String>>>()
        for (chunk in ids.chunked(60)) {
            val ra = get(ctx, "group_message_reactions?select=message_id,user_id,emoji&message_id=in.(${chunk.joinToString(",")})")
            for (i in 0 until ra.length()) {
                val r = ra.getJSONObject(i)
                // Reactor ids are grouped first by message and then by emoji, in server row order.
                map.getOrPut(r.optString("message_id")) { LinkedHashMap() }
                    .getOrPut(r.optString("emoji")) { mutableListOf() }.add(r.optString("user_id"))
            }
        }
        return map
    }

    /** Toggle: remove ALL of my reactions on the message, then add the tapped
     *  emoji unless it was ALREADY mine. [current] is the caller's known
     *  reaction map, so no read-before-write round-trip is needed. */
    suspend fun toggleReaction(
        ctx: Context, groupId: String, messageId: String, emoji: String,
        current: Map<String, List<String>>?,
    ) {
        val me = me(ctx)
        // A null [current] counts as "not mine", so the tap always ends with this emoji set.
        val mineWasIt = current?.get(emoji)?.contains(me) == true
        // Deleting every reaction of mine first keeps at most one reaction per user per message,
        // so picking a new emoji replaces the old one.
        SupabaseClient.rest(
            "DELETE", "group_message_reactions?message_id=eq.$messageId&user_id=eq.$me", token(ctx))
        if (mineWasIt) return // it was a toggle-OFF of that emoji
        SupabaseClient.rest(
            "POST", "group_message_reactions", token(ctx),
            JSONObject().put("message_id", messageId).put("user_id", me)
                .put("emoji", emoji).put("group_id", groupId).toString(),
            "return=minimal",
        )
    }

    // ── Mentions ──

    /** A mention search result. */
    class MentionHit(
        val type: String,
        val id: String,
        val label: String,
        val sub: String?,
        val avatarUrl: String?,
    )

    /** Mention candidates for [q] in a group (search_group_mentions rpc, up to 8). */
    suspend fun searchMentions(ctx: Context, groupId: String, q: String): List<MentionHit> {
        /**
         * The limit is fixed at 8 and my own id is excluded.
         */
        val a = JSONArray(rpc(ctx, "search_group_mentions", JSONObject()
            .put("p_group_id", groupId).put("q", q).put("p_exclude_user_id", me(ctx)).put("p_limit", 8)))
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            MentionHit(o.optString("target_type"), o.optString("target_id"),
                o.optString("label"), o.optNonBlankString("sublabel"), o.optNonBlankString("avatar_url"))
        }
    }

    /** message_id -> mention labels, rows keyed by content_id. */
    suspend fun mentionLabels(ctx: Context, ids: List<String>): Map<String, List<String>> {
        if (ids.isEmpty()) return emptyMap()
        val out = HashMap<String, MutableList<String>>()
        for (chunk in ids.chunked(60)) {
            val a = get(ctx, "content_mentions?select=content_id,target_label" +
                "&content_type=eq.group_message&content_id=in.(${chunk.joinToString(",")})")
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // Rows with a blank or null label are skipped and do not create an entry for that
                // message.
                val label = o.optNonBlankString("target_label") ?: continue
                out.getOrPut(o.optString("content_id")) { mutableListOf() }.add(label)
            }
        }
        return out
    }

    /** Sends a mention push for each mention in a sent message via the
     *  dispatch_mentions_push rpc. Best-effort: rpc failures are ignored. */
    suspend fun dispatchMentions(ctx: Context, info: GroupInfo, message: Msg, mentions: List<MentionHit>, senderName: String) {
        // Every push for this message shares a preview of the first 120 characters.
        val preview = message.content.take(120)
        for (m in mentions) {
            val title = when (m.type) {
                "group_all" -> "$senderName mentioned @${m.label} — everyone in ${info.name} was notified."
                "school" -> "$senderName tagged @${m.label} — students from your school were notified."
                "course", "class", "department" -> "$senderName mentioned @${m.label} — you're included."
                else -> "$senderName mentioned you in ${info.name}"
            }
            // One rpc call per mention, each carrying a one-element p_mentions array with its own
            // title.
            val body = JSONObject()
                .put("p_author_id", me(ctx)).put("p_content_type", "group_message")
                .put("p_content_id", message.id).put("p_post_id", JSONObject.NULL)
                .put("p_video_id", JSONObject.NULL)
                .put("p_mentions", JSONArray().put(JSONObject()
                    .put("target_type", m.type).put("target_id", m.id)
                    .put("target_label", m.label)))
                .put("p_title", title).put("p_preview", preview)
                .put("p_group_id", info.id).put("p_group_message_id", message.id)
            try {
                // p_url is always sent as "". A failure for one mention does not stop the rest of
                // the loop.
                rpc(ctx, "dispatch_mentions_push", body.put("p_url", ""))
            } catch (_: Throwable) { /* best-effort */ }
        }
    }

    // ── Creation / management rpcs ──

    /** Create a group (create_group rpc); returns the rpc result unquoted. */
    suspend fun create(ctx: Context, name: String, desc: String, privacy: String,
                       sendPermission: String, avatarUrl: String?, memberIds: List<String>): String {
        // A null avatar is sent as an explicit JSON null, unlike update, which leaves the key out.
        val p = JSONObject().put("p_name", name).put("p_description", desc)
            .put("p_privacy", privacy).put("p_send_permission", sendPermission)
            .put("p_avatar_url", avatarUrl ?: JSONObject.NULL)
            .put("p_member_ids", JSONArray(memberIds))
        return unquote(rpc(ctx, "create_group", p))
    }

    /** Patch of the editable fields. The avatar_url key is left out entirely
     *  when [avatarUrl] is null, so the column stays untouched. */
    suspend fun update(ctx: Context, id: String, name: String, desc: String,
                       privacy: String, sendPermission: String, avatarUrl: String?) {
        val body = JSONObject().put("name", name).put("description", desc)
            .put("privacy", privacy).put("send_permission", sendPermission)
        // Leaving the key out keeps the current avatar; there is no way here to clear it.
        if (avatarUrl != null) body.put("avatar_url", avatarUrl)
        SupabaseClient.rest("PATCH", "groups?id=eq.$id", token(ctx), body.toString(),
            "return=minimal")
    }

    /** Invite people (invite_group_members rpc). */
    suspend fun invite(ctx: Context, groupId: String, userIds: List<String>) {
        rpc(ctx, "invite_group_members", JSONObject().put("p_group", groupId)
            .put("p_user_ids", JSONArray(userIds)))
    }

    /** Accept/decline my pending group invite (respond_group_invite rpc). */
    suspend fun respondInvite(ctx: Context, groupId: String, accept: Boolean) {
        rpc(ctx, "respond_group_invite", JSONObject().put("p_group", groupId).put("p_accept", accept))
    }

    /** Admin approves/denies a join REQUEST (handle_join_request rpc). */
    suspend fun handleRequest(ctx: Context, requestId: String, accept: Boolean) {
        rpc(ctx, "handle_join_request", JSONObject().put("p_request", requestId).put("p_accept", accept))
    }

    // ── Member management ──

    /** Promote/demote (set_group_member_role rpc). */
    suspend fun setRole(ctx: Context, groupId: String, userId: String, role: String) {
        rpc(ctx, "set_group_member_role", JSONObject()
            .put("p_group", groupId).put("p_user", userId).put("p_role", role))
    }

    /** Save an ADMIN's per-capability rights + tag (set_admin_rights rpc). */
    suspend fun setAdminRights(ctx: Context, groupId: String, userId: String,
                               rights: Map<String, Boolean>, tag: String) {
        val r = JSONObject()
        // Every entry is sent, including false values.
        for ((k, v) in rights) r.put(k, v)
        rpc(ctx, "set_admin_rights", JSONObject()
            .put("p_group", groupId).put("p_user", userId).put("p_rights", r).put("p_tag", tag))
    }

    /** Set a RESTRICTED MEMBER's per-capability perms (set_member_permissions
     *  rpc) — [untilMs] <= 0 sends a null p_until. */
    suspend fun setMemberPermissions(ctx: Context, groupId: String, userId: String,
                                     perms: Map<String, Boolean>, untilMs: Long) {
        val p = JSONObject()
        for ((k, v) in perms) p.put(k, v)
        // For example, untilMs 86_400_000 is sent as "1970-01-02T00:00:00Z", while 0 or a negative
        // value sends null.
        rpc(ctx, "set_member_permissions", JSONObject()
            .put("p_group", groupId).put("p_user", userId).put("p_perms", p)
            .put("p_until", if (untilMs > 0) isoUtc(untilMs) else JSONObject.NULL))
    }

    /** Tag for a member (set_member_tag rpc). */
    suspend fun setMemberTag(ctx: Context, groupId: String, userId: String, tag: String) {
        rpc(ctx, "set_member_tag", JSONObject()
            .put("p_group", groupId).put("p_user", userId).put("p_tag", tag))
    }

    /** Remove a member: remove_member_announce rpc, then delete the membership row. */
    suspend fun removeMember(ctx: Context, groupId: String, userId: String) {
        // If the announce rpc throws, the membership row is not deleted.
        rpc(ctx, "remove_member_announce", JSONObject().put("p_group", groupId).put("p_user", userId))
        SupabaseClient.rest("DELETE", "group_members?group_id=eq.$groupId&user_id=eq.$userId", token(ctx))
    }

    /** Rescind a PENDING invite — deletes the invite row + any matching join request. */
    suspend fun rescindInvite(ctx: Context, groupId: String, userId: String) {
        // Only a pending row is deleted, so an active member is never removed by this call.
        SupabaseClient.rest("DELETE",
            "group_members?group_id=eq.$groupId&user_id=eq.$userId&status=eq.pending", token(ctx))
        // Runs only if the first delete succeeded, and removes join requests of any status for
        // that user.
        SupabaseClient.rest("DELETE",
            "group_join_requests?group_id=eq.$groupId&user_id=eq.$userId", token(ctx))
    }

    /** Leave a group: leave_group_announce rpc, then delete my membership row. */
    suspend fun leave(ctx: Context, groupId: String) {
        // My id is resolved first, so a missing session fails before the announce rpc runs.
        val me = me(ctx)
        rpc(ctx, "leave_group_announce", JSONObject().put("p_group", groupId))
        SupabaseClient.rest("DELETE", "group_members?group_id=eq.$groupId&user_id=eq.$me", token(ctx))
    }

    /**
     * "Leave / Delete group": if no other active members remain and I'm an
     * active admin, delete the group; otherwise just leave.
     * Returns true when the group was deleted.
     */
    suspend fun leaveOrDelete(ctx: Context, groupId: String): Boolean {
        val me = me(ctx)
        // Reads at most 50 active rows; my own row is not counted. For example, rows [me] give
        // otherCount 0, and rows [me, a] give 1.
        val others = get(ctx, "group_members?select=user_id&group_id=eq.$groupId&status=eq.active&limit=50")
        val otherCount = (0 until others.length()).count { others.getJSONObject(it).optString("user_id") != me }
        if (otherCount == 0) {
            // An extra read, so that only an active admin deletes the group; anyone else falls
            // through to leave.
            val mine = myMembership(ctx, groupId)
            if (mine?.first == "admin" && mine.second == "active") {
                deleteGroup(ctx, groupId)
                return true
            }
        }
        leave(ctx, groupId)
        return false
    }

    /**
     * Exit the group AND hide it from my list: hide_group_for_me, then
     * leave_group_announce, then delete my membership row.
     */
    suspend fun exitAndHide(ctx: Context, groupId: String) {
        // My id is resolved before the rpcs, so a missing session fails before anything is sent.
        val me = me(ctx)
        // Both rpcs are best-effort; the membership delete is not.
        try { rpc(ctx, "hide_group_for_me", JSONObject().put("p_group", groupId)) } catch (_: Throwable) {}
        try { rpc(ctx, "leave_group_announce", JSONObject().put("p_group", groupId)) } catch (_: Throwable) {}
        // Not wrapped in try, so a failure here reaches the caller even when both rpcs were
        // skipped.
        SupabaseClient.rest("DELETE", "group_members?group_id=eq.$groupId&user_id=eq.$me", token(ctx))
    }

    /** Delete a group. */
    suspend fun deleteGroup(ctx: Context, groupId: String) {
        SupabaseClient.rest("DELETE", "groups?id=eq.$groupId", token(ctx))
    }

    class GroupInfo(
        val id: String,
        val name: String,
        val description: String,
        val avatarUrl: String?,
        val sendPermission: String,
        val privacy: String,
        val createdBy: String,
    )

    /** People search for the member picker, excluding me and [exclude]. */
    suspend fun searchPeople(ctx: Context, q: String, exclude: Set<String>): List<Person> {
        /**
         * Removes *, ( and ) and turns commas into spaces, since these characters are filter
         * syntax inside or=(). For example, "a,b (c)*" becomes "a b c".
         */
        val clean = q.trim().replace("*", "").replace(",", " ").replace("(", "").replace(")", "")
        /**
         * Disabled users, system accounts and admins are excluded on the server, and a blank query
         * lists everyone in name order, up to 40.
         */
        val ua = get(ctx, "users?select=id,name,username,avatar_url,initials,school" +
            "&disabled=not.is.true&is_system_account=not.is.true&role=neq.admin" +
            (if (clean.isEmpty()) "" else "&or=(name.ilike.*${enc(clean)}*,username.ilike.*${enc(clean)}*)") +
            "&order=name.asc&limit=40")
        val me = me(ctx)
        /**
         * Me and [exclude] are removed after the 40-row limit, so fewer than 40 may come back.
         */
        return (0 until ua.length()).map { personFrom(ua.getJSONObject(it)) }
            .filter { it.id != me && !exclude.contains(it.id) }
    }

    /** My name for system messages. */
    suspend fun myName(ctx: Context): String {
        val ua = get(ctx, "users?select=name&id=eq.${me(ctx)}&limit=1")
        // "Someone" is used both when no row is returned and when the name is blank.
        return if (ua.length() > 0) ua.getJSONObject(0).optNonBlankString("name") ?: "Someone" else "Someone"
    }
}
