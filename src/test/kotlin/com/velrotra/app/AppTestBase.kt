package com.velrotra.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Base of the tests that drive the app against the running stand-in backend
 * (stubs/backend.sh): users, seeding with the stand-in's service key, mail, and the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signOutFirst() {
        SessionStore.clear(app)
        PostsCache.posts = null  // a new process: no feed in memory (PostsCache is a Kotlin object)
        // Guards that keep a time of the clock, which starts over with each test: open() drops
        // taps within 600 ms of the last, Ui routes an expired session once within 5 s.
        ViewProfileActivity::class.java.getDeclaredField("lastOpen").apply { isAccessible = true }.setLong(null, Long.MIN_VALUE / 2)
        Ui::class.java.getDeclaredField("lastExpiryRoute").apply { isAccessible = true }.setLong(Ui, -1L)
    }

    class User(val id: String, val email: String, val password: String, val name: String, val session: SupabaseClient.AuthSession)

    /** A confirmed account; with [row], also its `users` row (extra columns from [fields]). */
    fun newUser(name: String = "Ada Obi", row: Boolean = true, fields: JSONObject = JSONObject()): User {
        val email = "user${System.currentTimeMillis()}${seq.incrementAndGet()}@test.example"
        val o = JSONObject(call("POST", "/auth/v1/signup", JSONObject().put("email", email).put("password", "secret123").toString(), BuildConfig.SUPABASE_ANON_KEY))
        val s = SupabaseClient.AuthSession(o.getString("access_token"), o.getString("refresh_token"), o.getJSONObject("user").getString("id"), email)
        if (row) rest("POST", "users", JSONObject().put("id", s.userId).put("email", email).put("name", name)
            .put("initials", name.split(" ").joinToString("") { it.take(1) }).put("school", "Kings College")
            .put("class", "SS 2").put("school_type", "secondary").put("country", "nigeria").let { r ->
                fields.keys().forEach { k -> r.put(k, fields.get(k)) }; r.toString() })
        return User(s.userId, email, "secret123", name, s)
    }

    /** Stores [u]'s session as a sign-in would. */
    fun signIn(u: User) = SessionStore.save(app, u.session, u.name)

    /** A REST call with the stand-in's service key (row security off), for seeding and checking. */
    fun rest(method: String, path: String, body: String? = null): String =
        call(method, "/rest/v1/$path", body, SERVICE_KEY, "return=representation")

    fun rows(path: String): JSONArray = JSONArray(rest("GET", path))

    /** Mails the stand-in "sent" to [email], newest first. */
    fun mail(email: String): JSONArray = JSONArray(call("GET", "/_stub/mail?email=$email", null, SERVICE_KEY))

    fun call(method: String, path: String, body: String?, token: String, prefer: String? = null): String {
        val b = Request.Builder().url(BuildConfig.SUPABASE_URL + path)
            .header("apikey", if (token == SERVICE_KEY) SERVICE_KEY else BuildConfig.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer $token")
            .method(method, if (method == "GET") null else (body ?: "").toRequestBody("application/json".toMediaType()))
        if (prefer != null) b.header("Prefer", prefer)
        http.newCall(b.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            check(r.isSuccessful) { "$method $path: ${r.code} $text" }
            return text
        }
    }

    /** Runs the main looper's due tasks, [ms] of clock time forward. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [cond] holds, while the app's IO threads do their work. */
    fun waitUntil(what: String = "the condition", timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(15)
        }
    }

    inline fun <reified A : Activity> start(intent: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, intent ?: Intent(app, A::class.java)).setup().get()

    /** The next activity [from] started. */
    fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    /** Pulls [refresh] down and lets go, as the user's swipe does. */
    fun pull(refresh: SwipeRefreshLayout) {
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f))
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        assertTrue(refresh.isRefreshing)
        // The host draws no frames, so the spinner's settle animation never ends: the test ends it
        // as the next frame would, which hands the pull to the screen's listener.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** MainActivity for the signed-in user, on [tab] ("posts", "videos", "everyone", "chat", "profile").
     *  It opens on Posts: selecting Posts again would be a reselect, which refreshes the feed. */
    fun main(tab: String = "posts"): MainActivity {
        // Notifications allowed, so the shell's permission request doesn't join the started screens.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        return start<MainActivity>(Intent(app, MainActivity::class.java)).also { if (tab != "posts") it.select(tab); idle() }
    }

    /** Every view under [root], depth first. */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The shown texts under [root]. */
    fun texts(root: View): List<String> = views(root).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    /** Clicks the shown view under [root] whose text is [text] (or its clickable row). */
    fun clickText(root: View, text: String): Boolean {
        var v: View = views(root).first { it.isShown && it is TextView && it.text.toString() == text }
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        return v.performClick()
    }

    /** The root view of the dialog or bottom sheet shown last. */
    fun lastDialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    companion object {
        private val http = OkHttpClient()
        private val seq = AtomicInteger()
        /** The stand-in's service_role key (its default; stubs/supabase/server.js). */
        const val SERVICE_KEY = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJyb2xlIjoic2VydmljZV9yb2xlIiwiaXNzIjoidmVscm90cmEtc3RhbmQtaW4iLCJpYXQiOjE3NjcyMjU2MDAsImV4cCI6NDEwMjQ0NDgwMH0.fc2bOUrt8uQu8tpCfcv5x247CPE56xcST569Rwxt2tw"
    }
}
