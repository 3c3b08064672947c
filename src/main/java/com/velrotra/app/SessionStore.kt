package com.velrotra.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.security.KeyStore

/**
 * Persists the Supabase session tokens in encrypted storage and refreshes the
 * access token when it has 60s or less left before expiry.
 */
object SessionStore {
    private const val FILE_NAME = "velrotra_session"

    /** Cached handle — EncryptedSharedPreferences is slow to construct and
     *  is opened only once. */
    @Volatile private var cachedPrefs: SharedPreferences? = null
    /** Serializes token refreshes. */
    private val refreshLock = Mutex()

    /**
     * Opened with the application context, so the cached handle never holds on to an activity.
     */
    private fun prefs(context: Context): SharedPreferences {
        cachedPrefs?.let { return it }
        val appContext = context.applicationContext
        val opened = openPrefs(appContext)
        cachedPrefs = opened
        return opened
    }

    /**
     * EncryptedSharedPreferences raises on a corrupt/stale master key.
     * On any failure wipe the file, reset the Android Keystore master
     * key, and try once more; if that also fails, fall back to plain
     * app-private prefs.
     */
    private fun openPrefs(context: Context): SharedPreferences {
        return try {
            createPrefs(context)
        } catch (e: Throwable) {
            try {
                // Both the file and the master key are dropped, so the retry starts from an empty
                // file under a newly generated key. Stored tokens are lost and hasSession then
                // returns false.
                context.deleteSharedPreferences(FILE_NAME)
                val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                ks.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                createPrefs(context)
            } catch (e1: Throwable) {
                // Plain prefs use their own file name, so a later encrypted open never reads these
                // entries.
                context.getSharedPreferences("velrotra_session_plain", Context.MODE_PRIVATE)
            }
        }
    }

    private fun createPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun save(context: Context, session: SupabaseClient.AuthSession, name: String) {
        prefs(context).edit()
            .putString("access_token", session.accessToken)
            .putString("refresh_token", session.refreshToken)
            .putString("user_id", session.userId)
            .putString("email", session.email)
            .putString("name", name)
            .apply()
    }

    fun hasSession(context: Context): Boolean =
        prefs(context).getString("access_token", null) != null

    fun accessToken(context: Context): String? =
        prefs(context).getString("access_token", null)

    fun userId(context: Context): String? =
        prefs(context).getString("user_id", null)

    fun email(context: Context): String? =
        prefs(context).getString("email", null)

    fun name(context: Context): String? =
        prefs(context).getString("name", null)

    /** Seconds until the JWT's embedded expiry; 0 if it can't be read. */
    private fun secondsLeft(jwt: String): Long = try {
        // The payload is the second dot-separated segment, in base64url without padding. A token
        // with no dot throws here and falls through to the catch.
        val seg = jwt.split(".")[1]
        val json = String(
            Base64.decode(seg, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
            Charsets.UTF_8
        )
        val exp = JSONObject(json).getLong("exp")
        // Both sides are in epoch seconds. For example, exp 1000 with the clock at 950 gives 50,
        // which is under the 60s threshold.
        exp - System.currentTimeMillis() / 1000
    } catch (e: Exception) {
        0L // unreadable token: treat it as needing a refresh
    }

    /**
     * Returns an access token that is valid for more than another minute,
     * refreshing it first when the current one is close to expiry. Throws
     * a SESSION_EXPIRED AuthException when the session can no longer be
     * refreshed.
     */
    suspend fun freshAccessToken(context: Context): String = refreshLock.withLock {
        val p = prefs(context)
        val current = p.getString("access_token", null)
            ?: throw SupabaseClient.AuthException("SESSION_EXPIRED")
        // Exactly 60 seconds left, or an unreadable token (0), leads to a refresh.
        if (secondsLeft(current) > 60) return@withLock current

        val refresh = p.getString("refresh_token", null)
            ?: throw SupabaseClient.AuthException("SESSION_EXPIRED")
        val session = try {
            SupabaseClient.refreshSession(refresh)
        } catch (e: SupabaseClient.AuthException) {
            throw SupabaseClient.AuthException("SESSION_EXPIRED")
        }
        // Persist both halves of the new token pair.
        p.edit()
            .putString("access_token", session.accessToken)
            .putString("refresh_token", session.refreshToken)
            .apply()
        session.accessToken
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
