/*
 * Reads and writes live-class data through the Supabase REST and RPC endpoints: listing and
 * loading classes, subscription and fee lookups, creating and ending classes, tickets, invites,
 * comments, hand raises, speaker moderation, and fetching a live media token. Most methods take
 * the signed-in user id from me and an access token from token, build a PostgREST path with
 * filters such as eq., in., ilike, order and limit, and hand it to SupabaseClient.rest. They then
 * parse the returned text into a JSONArray or JSONObject and map rows into the nested model
 * classes, falling back to defaults for missing or blank fields. RPC calls go through rpc, which
 * treats any reply that is not a JSON object as null. liveToken alone skips SupabaseClient and
 * posts with its own OkHttp client on the IO dispatcher.
 */
package com.velrotra.app

import android.content.Context
import java.net.URLEncoder
import java.time.Instant
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live class data access over the Supabase REST API.
 */
object LiveRepository {

    /**
     * Built on first use and then reused by every liveToken call; all other requests go through
     * SupabaseClient.rest instead.
     */
    private val http: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    // ── Models ────────────────────────────────────────────────────────────

    class Host(
        val id: String, val name: String, val username: String, val school: String,
        val avatarUrl: String?, val initials: String,
    )

    /**
     * One live_classes row plus its embedded host. The four counters are var, so callers can
     * change them after parsing; every other field is fixed once parseClass builds it.
     */
    class LiveClass(
        val id: String, val hostId: String, val topic: String, val description: String,
        val visibility: String, val isPaid: Boolean, val ticketPrice: Double,
        val durationLimitMinutes: Int, val maxViewersLimit: Int, val startedAt: Long,
        val status: String, var viewerCount: Int, var likeCount: Int, var commentCount: Int,
        var peakViewers: Int, val micTimeLimitSeconds: Int, val host: Host?,
    ) {
        /**
         * True only for the exact string "invite_only"; any other value, including the parsed
         * default "public", counts as open.
         */
        val inviteOnly get() = visibility == "invite_only"
    }

    /**
     * Built only by parseSub. streamsRemaining is not clamped, so it follows whatever the columns
     * yield, even below zero.
     */
    class Sub(
        val plan: String, val displayName: String, val maxViewers: Int,
        val maxDurationMinutes: Int, val streamsRemaining: Int, val canHostPaid: Boolean,
        val isGift: Boolean, val giftAllowPaidLive: Boolean, val expiresAt: Long?,
    )

    /**
     * reason always holds text, either the server's or canStart's fixed fallback; sub is null when
     * the reply carries no status object.
     */
    class CanStart(val allowed: Boolean, val reason: String, val sub: Sub?)

    /**
     * Filled by searchPeople and searchForInvite. searchForInvite does not select the creator or
     * verified columns and always sets both to false.
     */
    class Person(
        val id: String, val name: String, val username: String, val school: String,
        val avatarUrl: String?, val initials: String, val creator: Boolean, val verified: Boolean,
    )

    class Comment(
        val id: String, val userId: String, val name: String, val text: String,
        val pinned: Boolean, val createdAt: Long,
    )

    /**
     * Shared row shape for raised hands, approved speakers and userBrief lookups.
     */
    class HandRow(val userId: String, val name: String, val avatarUrl: String?, val initials: String)

    /**
     * tickets, earnings and fee stay zero unless stats is called with withTickets set.
     */
    class Stats(
        val viewers: Int, val likes: Int, val peak: Int, val status: String,
        val tickets: Int, val earnings: Double, val fee: Double,
    )

    /**
     * A type of "fixed" selects the flat amount; any other type string is treated as a percentage.
     */
    class Fee(val type: String, val percent: Double, val fixed: Double) {
        /** Fee on one ticket price. */
        fun of(price: Double): Double = when {
            // A zero or negative price, as on a free class, carries no fee under either type.
            price <= 0 -> 0.0
            // The flat fee is capped at the price: a fixed 75 on a 50 ticket gives 50. The
            // percentage branch rounds to cents: 15% of 199.99 is 29.9985, which becomes 2999.85,
            // rounds to 3000 and gives 30.0.
            type == "fixed" -> min(fixed, price)
            else -> Math.round(price * percent / 100.0 * 100.0) / 100.0
        }
    }

    // ── Session plumbing ─────────────────────────────────────────────────

    private val CLASS_SELECT =
        "select=*,host:users!live_classes_host_id_fkey(id,name,username,school,avatar_url,initials)"

    /**
     * Throws SupabaseClient.AuthException("SESSION_EXPIRED") when SessionStore holds no user id.
     * Callers build their path or body with this first, so they fail at that point before any
     * request is sent.
     */
    private fun me(ctx: Context): String =
        SessionStore.userId(ctx) ?: throw SupabaseClient.AuthException("SESSION_EXPIRED")

    /**
     * Called once per request, so a method making several requests (createClass makes up to four)
     * asks SessionStore each time.
     */
    private suspend fun token(ctx: Context): String = SessionStore.freshAccessToken(ctx)

    /**
     * JSONObject.isNull is true for both a missing key and JSON null, and blank strings are mapped
     * too. All three become null, so every ?: default below covers all three cases.
     */
    private fun nOrNull(j: JSONObject, k: String): String? =
        if (j.isNull(k)) null else j.optString(k).ifBlank { null }

    /**
     * URLEncoder uses form encoding, where a space becomes "+". Swapping that for %20 keeps spaces
     * as spaces in the query: "data science" becomes "data%20science". A literal plus is already
     * %2B and is left alone.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Only trimmed text that starts with "{" and parses yields an object; arrays, scalars, empty
     * text, null and malformed JSON all give null.
     */
    private fun objOrNull(raw: String?): JSONObject? =
        raw?.trim()?.let { if (it.startsWith("{")) runCatching { JSONObject(it) }.getOrNull() else null }

    /** POST rpc/<name>. Returns the parsed object body, or null. */
    private suspend fun rpc(ctx: Context, name: String, body: JSONObject): JSONObject? {
        val tok = token(ctx)
        // An RPC that returns an array or a bare scalar therefore reads as null to every caller,
        // the same as no reply.
        return objOrNull(SupabaseClient.rest("POST", "rpc/$name", tok, body.toString()))
    }

    private fun parseHost(o: JSONObject?): Host? {
        // A class row without a host embed gets a null host rather than a placeholder.
        if (o == null) return null
        // A missing or blank name gets a fixed placeholder, and that placeholder also feeds the
        // initials fallback below.
        val name = nOrNull(o, "name") ?: "Acme Host"
        // If initials are missing, the first letter of the name is uppercased: "maya" gives "M".
        return Host(
            id = o.optString("id"),
            name = name,
            username = nOrNull(o, "username") ?: "",
            school = nOrNull(o, "school") ?: "",
            avatarUrl = nOrNull(o, "avatar_url"),
            initials = nOrNull(o, "initials") ?: name.take(1).uppercase(),
        )
    }

    /**
     * Each missing field gets its default. A row with only an id comes out as topic "Live class",
     * visibility "public", status "live", a 10-minute limit, a 120-second mic limit and zero
     * counts.
     */
    private fun parseClass(o: JSONObject) = LiveClass(
        id = o.optString("id"),
        hostId = o.optString("host_id"),
        topic = nOrNull(o, "topic") ?: "Live class",
        description = nOrNull(o, "description") ?: "",
        visibility = nOrNull(o, "visibility") ?: "public",
        isPaid = o.optBoolean("is_paid", false),
        ticketPrice = o.optDouble("ticket_price", 0.0),
        durationLimitMinutes = o.optInt("duration_limit_minutes", 10),
        maxViewersLimit = o.optInt("max_viewers_limit", 0),
        startedAt = Ui.parseIso(o.optString("started_at")),
        status = nOrNull(o, "status") ?: "live",
        viewerCount = o.optInt("viewer_count", 0),
        likeCount = o.optInt("like_count", 0),
        commentCount = o.optInt("comment_count", 0),
        peakViewers = o.optInt("peak_viewers", 0),
        micTimeLimitSeconds = o.optInt("mic_time_limit_seconds", 120),
        host = parseHost(o.optJSONObject("host")),
    )

    private fun parseSub(o: JSONObject?): Sub? {
        // A null status object, such as a canStart reply without one, yields null.
        if (o == null) return null
        // explicit streams_remaining column wins, otherwise max minus used, otherwise 0
        val remaining = when {
            // An explicit streams_remaining column wins over the computed value.
            !o.isNull("streams_remaining") -> o.optInt("streams_remaining")
            // Otherwise the monthly max minus the used count is taken, so a max of 10 with 3 used
            // gives 7. If either column is null, the result is 0.
            !o.isNull("max_streams_per_month") && !o.isNull("streams_used") ->
                o.optInt("max_streams_per_month") - o.optInt("streams_used")
            else -> 0
        }
        // expiresAt stays null when expires_at is null or blank; otherwise it is whatever
        // Ui.parseIso returns.
        return Sub(
            plan = o.optString("plan"),
            displayName = nOrNull(o, "display_name") ?: "Free",
            maxViewers = o.optInt("max_viewers", 0),
            maxDurationMinutes = o.optInt("max_duration_minutes", 0),
            streamsRemaining = remaining,
            canHostPaid = o.optBoolean("can_host_paid", false),
            isGift = o.optBoolean("is_gift", false),
            giftAllowPaidLive = o.optBoolean("gift_allow_paid_live", false),
            expiresAt = nOrNull(o, "expires_at")?.let { Ui.parseIso(it) },
        )
    }

    // ── Reads ─────────────────────────────────────────────────────────────

    suspend fun loadLive(ctx: Context): List<LiveClass> =
        SupabaseClient.rest("GET", "live_classes?$CLASS_SELECT&status=eq.live&order=started_at.desc", token(ctx))
            .let { JSONArray(it) }
            .let { arr -> (0 until arr.length()).map { parseClass(arr.getJSONObject(it)) } }

    /**
     * The id is placed into the filter as given. Only the first row is used, and an empty array
     * returns null.
     */
    suspend fun loadClass(ctx: Context, id: String): LiveClass? =
        SupabaseClient.rest("GET", "live_classes?$CLASS_SELECT&id=eq.$id&limit=1", token(ctx))
            .let { JSONArray(it) }
            .let { if (it.length() == 0) null else parseClass(it.getJSONObject(0)) }

    /**
     * No wallet row, or a row without balance, reads as 0.0.
     */
    suspend fun walletBalance(ctx: Context): Double =
        SupabaseClient.rest("GET", "wallets?select=balance&user_id=eq.${me(ctx)}", token(ctx))
            .let { JSONArray(it) }
            .let { if (it.length() == 0) 0.0 else it.getJSONObject(0).optDouble("balance", 0.0) }

    /**
     * Null whenever the RPC gives no JSON object; parseSub only runs on a real object.
     */
    suspend fun subscription(ctx: Context): Sub? =
        rpc(ctx, "get_subscription_status", JSONObject().put("p_user_id", me(ctx)))?.let(::parseSub)

    /**
     * Asks the server whether this user may start a paid or free class now.
     */
    suspend fun canStart(ctx: Context, paid: Boolean): CanStart {
        val r = rpc(
            ctx, "can_start_live_class",
            JSONObject().put("p_user_id", me(ctx)).put("p_is_paid", paid),
        )
        // A missing reply or a missing allowed flag means not allowed, so the start path stays
        // blocked when the RPC fails to answer.
        return CanStart(
            allowed = r?.optBoolean("allowed", false) ?: false,
            reason = r?.let { nOrNull(it, "reason") } ?: "You can't start a live class right now.",
            sub = parseSub(r?.optJSONObject("status")),
        )
    }

    /**
     * Keyed by plan name. If two rows share a plan, associate keeps the later one, and a missing
     * price reads as 0.0.
     */
    suspend fun minTicketPrices(ctx: Context): Map<String, Double> =
        SupabaseClient.rest("GET", "creator_challenge_tiers?select=plan,min_ticket_price", token(ctx))
            .let { JSONArray(it) }
            .let { arr ->
                (0 until arr.length()).associate {
                    val o = arr.getJSONObject(it)
                    o.optString("plan") to o.optDouble("min_ticket_price", 0.0)
                }
            }

    suspend fun platformFee(ctx: Context): Fee {
        // These defaults stand for any key whose row is absent or whose value does not parse.
        var type = "percentage"; var percent = 15.0; var fixed = 75.0
        SupabaseClient.rest(
            "GET",
            "platform_settings?select=key,value&key=in.(live_ticket_fee_type,live_ticket_fee_percent,live_ticket_fee_fixed_amount)",
            token(ctx),
        ).let { JSONArray(it) }.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // The value may come back as a JSON string or a number. Both are turned into text
                // and have surrounding quotes trimmed, so both "\"12.5\"" and 12.5 end up as 12.5.
                val v = (o.opt("value")?.toString() ?: "").trim('"')
                // Unknown keys are ignored. If a key appears twice, the later row wins.
                when (o.optString("key")) {
                    "live_ticket_fee_type" -> if (v.isNotBlank()) type = v
                    "live_ticket_fee_percent" -> v.toDoubleOrNull()?.let { percent = it }
                    "live_ticket_fee_fixed_amount" -> v.toDoubleOrNull()?.let { fixed = it }
                }
            }
        }
        return Fee(type, percent, fixed)
    }

    /** Defaults to true (empty/missing row => payments on). */
    suspend fun paymentsEnabled(ctx: Context): Boolean {
        // Reads at most one payments_enabled row.
        val arr = SupabaseClient.rest("GET", "app_settings?select=value&key=eq.payments_enabled&limit=1", token(ctx))
            .let { JSONArray(it) }
        // With no row at all, payments count as enabled.
        if (arr.length() == 0) return true
        val v = arr.getJSONObject(0).opt("value")
        // Only a boolean false, or the text "false" in any case with optional quotes, turns
        // payments off. A JSON null, "0" or "no" all leave them on.
        return !(v == false || v?.toString()?.trim('"')?.equals("false", ignoreCase = true) == true)
    }

    /**
     * Falls back to 120 seconds when the host has no settings row or the column is missing.
     */
    suspend fun micSeconds(ctx: Context): Int =
        SupabaseClient.rest("GET", "host_live_class_settings?select=mic_time_limit_seconds&host_id=eq.${me(ctx)}", token(ctx))
            .let { JSONArray(it) }
            .let { if (it.length() == 0) 120 else it.getJSONObject(0).optInt("mic_time_limit_seconds", 120) }

    suspend fun saveMicSeconds(ctx: Context, seconds: Int) {
        // updated_at is stamped from the device clock in ISO-8601 UTC form.
        val body = JSONObject()
            .put("host_id", me(ctx))
            .put("mic_time_limit_seconds", seconds)
            .put("updated_at", Instant.now().toString())
        // The on_conflict=host_id target plus the merge-duplicates preference is PostgREST's
        // upsert form, so a second save for the same host updates that host's row.
        SupabaseClient.rest(
            "POST", "host_live_class_settings?on_conflict=host_id", token(ctx),
            body.toString(),
            "resolution=merge-duplicates,return=minimal",
        )
    }

    /**
     * Newest request by created_at. Null means the user has never filed one.
     */
    suspend fun hostRequestStatus(ctx: Context): String? =
        SupabaseClient.rest(
            "GET",
            "live_host_requests?select=status&user_id=eq.${me(ctx)}&order=created_at.desc&limit=1",
            token(ctx),
        )
            .let { JSONArray(it) }
            .let { if (it.length() == 0) null else it.getJSONObject(0).optString("status") }

    suspend fun searchPeople(ctx: Context, q: String): List<Person> {
        // Replaces characters that have meaning inside the or=(...) filter and the ilike pattern
        // with spaces: commas split conditions, parentheses group them, and * and % are wildcards.
        // "a,b(c)" becomes "a b c".
        val clean = q.replace(Regex("[,()*%]"), " ").trim()
        // Leaves out disabled and banned users and the caller; the path carries no row limit.
        var path = "users?select=id,name,username,avatar_url,initials,school,department,creator_mode,verified" +
            "&disabled=eq.false&banned=eq.false&id=neq.${me(ctx)}" + ""
        // With an empty cleaned query, no name filter is added and every eligible user is
        // returned.
        if (clean.isNotEmpty()) {
            val e = enc(clean)
            // Each term is wrapped in * wildcards, which PostgREST turns into %, so any
            // case-insensitive substring in name, username, school or department matches.
            path += "&or=(name.ilike.*$e*,username.ilike.*$e*,school.ilike.*$e*,department.ilike.*$e*)"
        }
        val arr = SupabaseClient.rest("GET", path, token(ctx)).let { JSONArray(it) }
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Users with a blank name are shown as "Student", and their initials fall back to "S".
            val name = nOrNull(o, "name") ?: "Student"
            Person(
                id = o.optString("id"),
                name = name,
                username = nOrNull(o, "username") ?: "",
                school = nOrNull(o, "school") ?: "",
                avatarUrl = nOrNull(o, "avatar_url"),
                initials = nOrNull(o, "initials") ?: name.take(1).uppercase(),
                creator = o.optBoolean("creator_mode"),
                verified = o.optBoolean("verified"),
            )
        }
    }

    // ── Mutations ─────────────────────────────────────────────────────────

    suspend fun submitHostRequest(ctx: Context, phone: String, whatsapp: String?, age: Int, selfieUrl: String): String? {
        // whatsapp is sent as JSONObject.NULL rather than null, because JSONObject.put with null
        // would drop the key entirely.
        val r = rpc(
            ctx, "submit_live_host_request",
            JSONObject()
                .put("p_user_id", me(ctx))
                .put("p_phone_number", phone)
                .put("p_whatsapp_number", whatsapp ?: JSONObject.NULL)
                .put("p_age", age)
                .put("p_selfie_url", selfieUrl),
        )
        // Success is the default here. A null reply, or one without success, returns null; only an
        // explicit false returns the server error or the fallback. r is non-null in the else
        // branch because a null r makes the condition true.
        return if (r?.optBoolean("success", true) != false) null
        else nOrNull(r!!, "error") ?: "Request failed"
    }

    /** Inserts the live_classes row, records the stream start and returns the loaded class. */
    suspend fun createClass(
        ctx: Context, topic: String, description: String, visibility: String,
        paid: Boolean, price: Double, sub: Sub, micSec: Int,
    ): LiveClass? {
        // The id is read once and reused for the body, the school lookup and the stream-start RPC.
        val uid = me(ctx)
        // The duration and viewer limits come from the passed subscription, not from the user. A
        // blank description is stored as JSON null.
        val body = JSONObject()
            .put("host_id", uid)
            .put("topic", topic)
            .put("description", description.ifBlank { JSONObject.NULL })
            .put("visibility", visibility)
            .put("is_paid", paid)
            .put("ticket_price", price)
            .put("duration_limit_minutes", sub.maxDurationMinutes)
            .put("max_viewers_limit", sub.maxViewers)
            .put("mic_time_limit_seconds", micSec)
        // Attach the host's school_id when it is set.
        SupabaseClient.rest("GET", "users?select=school_id&id=eq.$uid", token(ctx))
            .let { JSONArray(it) }
            .let { if (it.length() > 0 && !it.getJSONObject(0).isNull("school_id")) body.put("school_id", it.getJSONObject(0).opt("school_id")) }
        // The school lookup above runs first, so school_id is part of this insert when set.
        // return=representation asks for the inserted row back as an array.
        val resp = SupabaseClient.rest("POST", "live_classes", token(ctx), body.toString(), "return=representation")
        val arr = JSONArray(resp)
        // If no row comes back, the method returns null before record_live_stream_start runs, so
        // no stream is counted.
        if (arr.length() == 0) return null
        // The insert reply lacks the host embed, so only its id is kept.
        val id = arr.getJSONObject(0).optString("id")
        // Count the stream once the row exists.
        rpc(ctx, "record_live_stream_start", JSONObject().put("p_user_id", uid))
        // Reloads through CLASS_SELECT to get the host embed; the stream-start RPC's reply is
        // ignored.
        return loadClass(ctx, id)
    }

    /** Null on success, else the server error string. */
    suspend fun invite(ctx: Context, classId: String, userId: String): String? {
        // Like submitHostRequest, a missing reply or missing success flag counts as sent.
        val r = rpc(
            ctx, "invite_user_to_live_class",
            JSONObject().put("p_host_id", me(ctx)).put("p_live_class_id", classId).put("p_invited_user_id", userId),
        )
        return if (r?.optBoolean("success", true) != false) null
        else nOrNull(r!!, "error") ?: "Could not send invite"
    }

    /**
     * Maps invited user id to invite status; duplicate user ids keep the later row.
     */
    suspend fun inviteStatuses(ctx: Context, classId: String): Map<String, String> =
        SupabaseClient.rest("GET", "live_class_invites?select=invited_user_id,status&live_class_id=eq.$classId", token(ctx))
            .let { JSONArray(it) }
            .let { arr -> (0 until arr.length()).associate { val o = arr.getJSONObject(it); o.optString("invited_user_id") to o.optString("status") } }

    /**
     * True if any invite row exists for this caller and class, whatever its status.
     */
    suspend fun isInvited(ctx: Context, classId: String): Boolean =
        SupabaseClient.rest("GET", "live_class_invites?select=id&live_class_id=eq.$classId&invited_user_id=eq.${me(ctx)}", token(ctx))
            .let { JSONArray(it) }.length() > 0

    /**
     * Any ticket row for the caller and class counts as holding a ticket.
     */
    suspend fun hasTicket(ctx: Context, classId: String): Boolean =
        SupabaseClient.rest("GET", "live_class_tickets?select=id&live_class_id=eq.$classId&user_id=eq.${me(ctx)}", token(ctx))
            .let { JSONArray(it) }.length() > 0

    /** Null on success, else error. */
    suspend fun buyTicket(ctx: Context, classId: String): String? {
        val r = rpc(ctx, "purchase_live_ticket", JSONObject().put("p_user_id", me(ctx)).put("p_live_class_id", classId))
        // Unlike invite, failure is the default here: a null reply or a missing success flag both
        // return an error string.
        return if (r?.optBoolean("success", false) == true) null
        else r?.let { nOrNull(it, "error") } ?: "Insufficient balance or purchase failed"
    }

    /** Returns the viewer_count from the RPC on success; throws with the server error otherwise. */
    suspend fun joinAsViewer(ctx: Context, classId: String): Int {
        val r = rpc(ctx, "join_live_class_as_viewer", JSONObject().put("p_user_id", me(ctx)).put("p_live_class_id", classId))
        // viewer_count falls back to 0 when the successful reply omits it.
        if (r?.optBoolean("success", false) == true) return r.optInt("viewer_count", 0)
        // Failure is raised as IllegalStateException carrying the server error or a fallback, not
        // returned as a value.
        throw IllegalStateException(r?.let { nOrNull(it, "error") } ?: "Could not join this class")
    }

    suspend fun leaveAsViewer(ctx: Context, classId: String) {
        // The reply is ignored, so leaving cannot report failure.
        rpc(ctx, "leave_live_class_viewer", JSONObject().put("p_user_id", me(ctx)).put("p_live_class_id", classId))
    }

    suspend fun reconcileGhosts(ctx: Context, classId: String) {
        // Runs without the caller's id and ignores the reply.
        rpc(ctx, "reconcile_live_class_ghost_viewers", JSONObject().put("p_live_class_id", classId))
    }

    suspend fun endClass(ctx: Context, classId: String) {
        // Sets status to ended with a device-clock ended_at; the response is not checked.
        SupabaseClient.rest(
            "PATCH", "live_classes?id=eq.$classId", token(ctx),
            JSONObject().put("status", "ended").put("ended_at", java.time.Instant.now().toString()).toString(),
        )
    }

    suspend fun stats(ctx: Context, classId: String, withTickets: Boolean): Stats {
        // With no matching row an empty object is used, so viewers, likes and peak read 0 and
        // status reads "live".
        val c = SupabaseClient.rest("GET", "live_classes?select=viewer_count,like_count,peak_viewers,status&id=eq.$classId", token(ctx))
            .let { JSONArray(it) }.let { if (it.length() > 0) it.getJSONObject(0) else JSONObject() }
        var tickets = 0; var earnings = 0.0; var fee = 0.0
        // Ticket rows are fetched only on request; otherwise the three totals stay zero.
        if (withTickets) {
            SupabaseClient.rest("GET", "live_class_tickets?select=host_earning,platform_fee&live_class_id=eq.$classId", token(ctx))
                .let { JSONArray(it) }.let { rows ->
                    tickets = rows.length()
                    (0 until rows.length()).forEach { i ->
                        earnings += rows.getJSONObject(i).optDouble("host_earning", 0.0)
                        // Two tickets paying 85 and 85 to the host with fees of 15 and 15 give
                        // tickets 2, earnings 170.0 and fee 30.0.
                        fee += rows.getJSONObject(i).optDouble("platform_fee", 0.0)
                    }
                }
        }
        return Stats(
            viewers = c.optInt("viewer_count"),
            likes = c.optInt("like_count"),
            peak = c.optInt("peak_viewers"),
            status = nOrNull(c, "status") ?: "live",
            tickets = tickets,
            earnings = earnings,
            fee = fee,
        )
    }

    /**
     * Fetches the 100 newest comments, then reverses them so the list runs oldest first. Comments
     * older than those 100 are not returned.
     */
    suspend fun comments(ctx: Context, classId: String): List<Comment> =
        SupabaseClient.rest(
            "GET",
            "live_class_comments?select=*,user:users(name)&live_class_id=eq.$classId&order=created_at.desc&limit=100",
            token(ctx),
        )
            .let { JSONArray(it) }
            .let { arr ->
                (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    // A comment whose user embed is missing or unnamed shows as "Student".
                    Comment(
                        id = o.optString("id"),
                        userId = o.optString("user_id"),
                        name = o.optJSONObject("user")?.let { u -> nOrNull(u, "name") } ?: "Student",
                        text = o.optString("content"),
                        pinned = o.optBoolean("pinned"),
                        createdAt = Ui.parseIso(o.optString("created_at")),
                    )
                }.reversed()
            }

    suspend fun sendComment(ctx: Context, classId: String, text: String) {
        val body = JSONObject().put("live_class_id", classId).put("user_id", me(ctx)).put("content", text)
        // The insert returns nothing (return=minimal).
        SupabaseClient.rest(
            "POST", "live_class_comments", token(ctx),
            body.toString(),
            "return=minimal",
        )
        // The comment count is raised by a separate RPC after the insert, so the two steps are not
        // one transaction.
        rpc(ctx, "increment_live_class_comment_count", JSONObject().put("p_live_class_id", classId))
    }

    /** Unpins, then pins the given comment. */
    suspend fun pin(ctx: Context, classId: String, commentId: String) {
        // Clears the pin on every other comment in this class first; excluding the target keeps it
        // from being unset and set again.
        SupabaseClient.rest(
            "PATCH", "live_class_comments?live_class_id=eq." + classId + "&id=neq." + commentId, token(ctx),
            JSONObject().put("pinned", false).toString(),
        )
        // Then pins the target. Once both calls succeed, at most this one comment in the class is
        // pinned.
        SupabaseClient.rest(
            "PATCH", "live_class_comments?id=eq.$commentId", token(ctx),
            JSONObject().put("pinned", true).toString(),
        )
    }

    suspend fun unpinAll(ctx: Context, classId: String) {
        // Clears pinned on every comment in the class at once.
        SupabaseClient.rest(
            "PATCH", "live_class_comments?live_class_id=eq.$classId", token(ctx),
            JSONObject().put("pinned", false).toString(),
        )
    }

    suspend fun like(ctx: Context, classId: String) {
        // The reply is ignored.
        rpc(ctx, "like_live_class", JSONObject().put("p_user_id", me(ctx)).put("p_live_class_id", classId))
    }

    // ── Hand raise / authority ──

    suspend fun setHand(ctx: Context, classId: String, raise: Boolean) {
        // raise picks raise or lower in the same RPC; the reply is ignored.
        rpc(ctx, "toggle_raise_hand", JSONObject().put("p_user_id", me(ctx)).put("p_live_class_id", classId).put("p_raise", raise))
    }

    suspend fun tapLost(ctx: Context, classId: String) {
        val body = JSONObject().put("live_class_id", classId).put("user_id", me(ctx))
        // Adds one row per tap, so repeated taps by the same user each count.
        SupabaseClient.rest(
            "POST", "live_class_lost_taps", token(ctx),
            body.toString(),
            "return=minimal",
        )
    }

    /**
     * Counts the returned rows, so the result is capped at 1000 by the limit.
     */
    suspend fun lostCount(ctx: Context, classId: String): Int =
        SupabaseClient.rest("GET", "live_class_lost_taps?select=id&live_class_id=eq.$classId&limit=1000", token(ctx))
            .let { JSONArray(it) }.length()

    /**
     * Missing user embeds fall back to "Student" and first-letter initials, with no avatar.
     */
    private fun handRows(arr: JSONArray) = (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        val u = o.optJSONObject("user")
        val name = u?.let { n -> nOrNull(n, "name") } ?: "Student"
        HandRow(
            userId = o.optString("user_id"),
            name = name,
            avatarUrl = u?.let { n -> nOrNull(n, "avatar_url") },
            initials = u?.let { n -> nOrNull(n, "initials") } ?: name.take(1).uppercase(),
        )
    }

    /**
     * Ordered by hand_raised_at ascending, so the earliest raised hand comes first; users who left
     * are excluded.
     */
    suspend fun raisedHands(ctx: Context, classId: String): List<HandRow> =
        SupabaseClient.rest(
            "GET",
            "live_class_participants?select=user_id,user:users(id,name,avatar_url,initials)" +
                "&live_class_id=eq.$classId&hand_raised=eq.true&left_at=is.null&order=hand_raised_at.asc",
            token(ctx),
        ).let { JSONArray(it) }.let { handRows(it) }

    /**
     * Approved speakers still in the class, with no ordering.
     */
    suspend fun speakers(ctx: Context, classId: String): List<HandRow> =
        SupabaseClient.rest(
            "GET",
            "live_class_participants?select=user_id,user:users(id,name,avatar_url,initials)" +
                "&live_class_id=eq.$classId&speaker_status=eq.approved&left_at=is.null",
            token(ctx),
        ).let { JSONArray(it) }.let { handRows(it) }

    /**
     * The returned row keeps the passed userId rather than the id in the reply; a blank name
     * becomes "A student".
     */
    suspend fun userBrief(ctx: Context, userId: String): HandRow? =
        SupabaseClient.rest("GET", "users?select=id,name,avatar_url,initials&id=eq.$userId", token(ctx))
            .let { JSONArray(it) }
            .let {
                if (it.length() == 0) null
                else it.getJSONObject(0).let { u ->
                    val name = nOrNull(u, "name") ?: "A student"
                    HandRow(userId, name, nOrNull(u, "avatar_url"), nOrNull(u, "initials") ?: name.take(1).uppercase())
                }
            }

    /** Null on success, else error. */
    suspend fun respondToHand(ctx: Context, classId: String, userId: String, status: String): String? {
        val r = rpc(
            ctx, "respond_to_hand_raise",
            JSONObject().put("p_host_id", me(ctx)).put("p_live_class_id", classId)
                .put("p_user_id", userId).put("p_status", status),
        )
        // Failure is the default, as in buyTicket: any reply without success true yields an error
        // string.
        return if (r?.optBoolean("success", false) == true) null
        else r?.let { nOrNull(it, "error") } ?: "Couldn't reach that student"
    }

    suspend fun muteSpeaker(ctx: Context, classId: String, userId: String): String? {
        val r = rpc(ctx, "mute_speaker", JSONObject().put("p_host_id", me(ctx)).put("p_live_class_id", classId).put("p_user_id", userId))
        // Null means the RPC reported success; anything else returns the server error or a
        // fallback.
        return if (r?.optBoolean("success", false) == true) null
        else r?.let { nOrNull(it, "error") } ?: "Couldn't turn off that microphone"
    }

    suspend fun kick(ctx: Context, classId: String, userId: String): String? {
        val r = rpc(ctx, "kick_live_class_viewer", JSONObject().put("p_host_id", me(ctx)).put("p_live_class_id", classId).put("p_user_id", userId))
        // Same contract as muteSpeaker: null only on explicit success.
        return if (r?.optBoolean("success", false) == true) null
        else r?.let { nOrNull(it, "error") } ?: "Couldn't remove that viewer"
    }

    suspend fun resetMyMic(ctx: Context, classId: String) {
        // The reply is ignored.
        rpc(ctx, "reset_my_mic", JSONObject().put("p_user_id", me(ctx)).put("p_live_class_id", classId))
    }

    /** {speaker_status, hand_raised, kicked} or null. */
    suspend fun myParticipant(ctx: Context, classId: String): JSONObject? =
        SupabaseClient.rest(
            "GET",
            "live_class_participants?select=speaker_status,hand_raised,kicked" +
                "&live_class_id=eq.$classId&user_id=eq.${me(ctx)}&limit=1",
            token(ctx),
        ).let { JSONArray(it) }.let { if (it.length() == 0) null else it.getJSONObject(0) }

    // ── Invites (host) ────────────────────────────────────────────────────

    suspend fun inviteCount(ctx: Context, classId: String): Int =
        SupabaseClient.rest("GET", "live_class_invites?select=id&live_class_id=eq.$classId&limit=1000", token(ctx))
            .let { JSONArray(it) }.length()

    /** Invite search on name or username. */
    suspend fun searchForInvite(ctx: Context, q: String): List<Person> {
        // The same cleaning as searchPeople, but an empty result still goes into the filter. It
        // then becomes the pattern **, which matches every non-null name or username.
        val clean = q.replace(Regex("[,()*%]"), " ").trim()
        val e = enc(clean)
        // Unlike searchPeople, this path has no disabled or banned filter and returns at most 15
        // users.
        val path = "users?select=id,name,username,avatar_url,initials,school" +
            "&or=(name.ilike.*$e*,username.ilike.*$e" + "*)&id=neq." + me(ctx) + "&limit=15"
        return SupabaseClient.rest("GET", path, token(ctx))
            .let { JSONArray(it) }
            .let { arr ->
                (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    val name = nOrNull(o, "name") ?: "Student"
                    Person(
                        id = o.optString("id"),
                        name = name,
                        username = nOrNull(o, "username") ?: "",
                        school = nOrNull(o, "school") ?: "",
                        avatarUrl = nOrNull(o, "avatar_url"),
                        initials = nOrNull(o, "initials") ?: name.take(1).uppercase(),
                        creator = false, verified = false,
                    )
                }
            }
    }

    // ── Token ─────────────────────────────────────────────────────────────

    class LiveToken(val url: String, val token: String, val canPublish: Boolean)

    /**
     * Public access to me, so it throws the same AuthException when no user is stored.
     */
    fun myId(ctx: Context): String = me(ctx)

    /** Fetches the live token on the IO dispatcher; null on any failure. */
    suspend fun liveToken(ctx: Context, classId: String, preview: Boolean = false): LiveToken? {
        /**
         * The token is fetched before the switch to IO and outside the try, so a failure there
         * reaches the caller instead of becoming null.
         */
        val tok = token(ctx)
        /**
         * execute blocks, which is why the call runs on the IO dispatcher.
         */
        return withContext(Dispatchers.IO) {
            try {
                // Trimming a trailing slash keeps the joined URL free of a double slash.
                val url = (BuildConfig.SUPABASE_URL.trimEnd('/')) + "/functions/v1/live-token"
                // The preview key is sent only when true; otherwise the body holds only
                // live_class_id.
                val bodyJson = JSONObject().put("live_class_id", classId)
                    .let { b -> if (preview) b.put("preview", true) else b }.toString()
                val resp = http.newCall(
                    Request.Builder()
                        .url(url)
                        .header("apikey", BuildConfig.SUPABASE_ANON_KEY)
                        .header("Authorization", "Bearer $tok")
                        .post(bodyJson.toRequestBody("application/json".toMediaType()))
                        .build(),
                ).execute()
                // use closes the response once the body text has been read.
                val text = resp.use { it.body?.string() ?: "" }
                val o = objOrNull(text)
                // A non-2xx status or a body that is not a JSON object returns null from the
                // withContext block.
                if (resp.code !in 200..299 || o == null) return@withContext null
                // A token is required or the result is null. A missing url falls back to a fixed
                // default address, and can_publish defaults to false.
                nOrNull(o, "token")?.let { LiveToken(nOrNull(o, "url") ?: "wss://livekit.example", it, o.optBoolean("can_publish", false)) }
            } catch (_: Exception) {
                // Any exception inside the block, including network errors, becomes null.
                null
            }
        }
    }
}
