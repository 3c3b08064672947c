package com.velrotra.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's Supabase HTTP client: GoTrue auth (`/auth/v1`), PostgREST (`/rest/v1`) and the edge
 * functions (`/functions/v1`) at [BuildConfig.SUPABASE_URL]. Every call runs on the IO dispatcher.
 */
object SupabaseClient {

    /** "SESSION_EXPIRED" when the session is gone or can't be refreshed; otherwise a message to show. */
    class AuthException(message: String) : Exception(message)

    class AuthSession(val accessToken: String, val refreshToken: String, val userId: String, val email: String?)

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    private val JSON = "application/json".toMediaType()
    private val base get() = BuildConfig.SUPABASE_URL.trimEnd('/')

    // ── Auth ──────────────────────────────────────────────────────────────

    suspend fun signIn(email: String, password: String): AuthSession =
        session(auth("token?grant_type=password", JSONObject().put("email", email).put("password", password)))

    /** Null when the account was created but no session came back (email confirmation is on). */
    suspend fun signUp(email: String, password: String, metadata: JSONObject): AuthSession? {
        val o = auth("signup", JSONObject().put("email", email).put("password", password).put("data", metadata))
        return if (o.has("access_token")) session(o) else null
    }

    /** A rejected refresh token throws [AuthException]; connection errors propagate as they are. */
    suspend fun refreshSession(refreshToken: String): AuthSession =
        session(auth("token?grant_type=refresh_token", JSONObject().put("refresh_token", refreshToken)))

    /** Mails a one-time recovery code to [email]. */
    suspend fun sendRecoveryCode(email: String) {
        auth("recover", JSONObject().put("email", email))
    }

    /** Exchanges the mailed code for a session that may change the password. */
    suspend fun verifyRecoveryCode(email: String, code: String): AuthSession =
        session(auth("verify", JSONObject().put("type", "recovery").put("email", email).put("token", code)))

    suspend fun updatePassword(accessToken: String, password: String) {
        auth("user", JSONObject().put("password", password), accessToken, "PUT")
    }

    private fun session(o: JSONObject): AuthSession {
        val user = o.optJSONObject("user") ?: JSONObject()
        return AuthSession(
            o.getString("access_token"), o.getString("refresh_token"),
            user.getString("id"), user.optString("email").ifBlank { null },
        )
    }

    private suspend fun auth(path: String, body: JSONObject, token: String? = null, method: String = "POST"): JSONObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url("$base/auth/v1/$path")
                .header("apikey", BuildConfig.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer ${token ?: BuildConfig.SUPABASE_ANON_KEY}")
                .method(method, body.toString().toRequestBody(JSON)).build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val o = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
                if (!resp.isSuccessful) {
                    val msg = listOf("msg", "error_description", "message", "error")
                        .map { o.optString(it) }.firstOrNull { it.isNotBlank() }
                    throw AuthException(msg ?: "Request failed (${resp.code})")
                }
                o
            }
        }

    // ── Profile row ───────────────────────────────────────────────────────

    suspend fun fetchUserRow(userId: String, accessToken: String): JSONObject? =
        JSONArray(rest("GET", "users?select=*&id=eq.$userId&limit=1", accessToken)).optJSONObject(0)

    suspend fun insertUserRow(row: JSONObject, accessToken: String): JSONObject =
        JSONArray(rest("POST", "users", accessToken, row.toString(), "return=representation")).getJSONObject(0)

    suspend fun updateLastSeen(userId: String, accessToken: String) {
        rest("PATCH", "users?id=eq.$userId", accessToken, JSONObject().put("last_seen", Ui.nowIso()).toString(), "return=minimal")
    }

    /** A one-time sign-in link for the calling app, as the `token_hash` it verifies. */
    suspend fun requestChatifyLink(accessToken: String): String =
        JSONObject(call("POST", "$base/functions/v1/chatify-link", accessToken, "{}", null)).getString("token_hash")

    // ── PostgREST ─────────────────────────────────────────────────────────

    /**
     * One PostgREST request; [path] follows `/rest/v1/` (tables and `rpc/<fn>`). Returns the raw
     * body. A failure throws with PostgREST's message and code; an expired token throws
     * AuthException("SESSION_EXPIRED").
     */
    suspend fun rest(method: String, path: String, token: String, body: String? = null, prefer: String? = null): String =
        call(method, "$base/rest/v1/$path", token, body, prefer)

    /** A GET whose answer is an array of rows. */
    suspend fun get(pathAndQuery: String, token: String): List<JSONObject> {
        val arr = JSONArray(rest("GET", pathAndQuery, token))
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    private suspend fun call(method: String, url: String, token: String, body: String?, prefer: String?): String =
        withContext(Dispatchers.IO) {
            val b = Request.Builder().url(url)
                .header("apikey", BuildConfig.SUPABASE_ANON_KEY)
                .header("Authorization", "Bearer $token")
                .method(method, if (method == "GET") null else (body ?: "").toRequestBody(JSON))
            if (prefer != null) b.header("Prefer", prefer)
            http.newCall(b.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.isSuccessful) return@use text
                val o = runCatching { JSONObject(text) }.getOrNull()
                val msg = o?.optString("message")?.ifBlank { null } ?: o?.optString("error")?.ifBlank { null }
                    ?: "Request failed (${resp.code})"
                val code = o?.optString("code").orEmpty()
                if (resp.code == 401 && (code == "PGRST301" || "JWT" in msg)) throw AuthException("SESSION_EXPIRED")
                throw Exception(if (code.isEmpty() || code == "P0001") msg else "$msg ($code)")
            }
        }
}
