/*
 * Announces the local user's typing state to a group and tracks which other members are typing,
 * using Phoenix-channel frames over an OkHttp WebSocket. start() calls connect(), which fetches a
 * token, opens the socket, joins the topic when the socket opens and runs a heartbeat loop.
 * Incoming typing broadcasts update the typers map on the main thread, and a self-rescheduling
 * prune task expires stale entries and reports names through onChange. typing() and stopTyping()
 * send only after the server's ok join reply has set joined. close() sets closed, which stops
 * connect() and retry() from reconnecting.
 */
package com.velrotra.app

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * "X is typing…" for the group chat. Sends a `typing` broadcast on a
 * Supabase Realtime channel scoped to the group.
 *
 * We speak the Supabase Realtime WebSocket protocol (Phoenix channels)
 * directly over an OkHttp WebSocket; this only needs a single tiny topic.
 *
 * The bearer token is fetched on each connect (a `suspend` so callers pass the
 * auth-refresh call) and re-used for the life of the connection; when the
 * socket drops it reconnects with a fresh one.
 */
class GroupTyping(
    private val groupId: String,
    private val me: String,
    private val myName: String,
    private val projectUrl: String,
    private val apiKey: String,
    private val tokenProvider: suspend () -> String,
    private val scope: CoroutineScope,
    private val onChange: (List<String>) -> Unit,
) {
    /**
     * Broadcast handling and pruning reach typers only through this main-looper handler, so those
     * map updates are serialized on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()
    private var socket: WebSocket? = null
    private var heartbeat: Job? = null
    private var joined = false
    private var closed = false
    // user → (first name, expiry ms)
    private val typers = LinkedHashMap<String, Pair<String, Long>>()
    /**
     * frame() increments this before use, so the first frame sent carries ref "2".
     */
    private var ref = 1

    private val topic = "realtime:gc-typing-$groupId"
    private var lastSent = 0L
    private var iAmTyping = false
    /**
     * Each run drops entries whose expiry has passed and republishes if any were removed; for
     * example, an entry stamped at t=0 expires at 5000 ms and is removed by the first run after
     * that.
     */
    private val prune = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            // Compare sizes before/after to know whether to republish.
            val before = typers.size
            typers.entries.removeAll { it.value.second <= now }
            if (typers.size != before) publish()
            // Rescheduling stops once the map is empty; the next incoming typing broadcast posts
            // it again.
            if (typers.isNotEmpty()) main.postDelayed(this, 1_000)
        }
    }

    fun start() { closed = false; connect() }

    /** Call on every keystroke; throttled to one realtime send per 3 s. */
    fun typing() {
        val now = System.currentTimeMillis()
        // Repeat calls within 3 s are dropped: a call at 0 s sends, one at 1 s returns, and one at
        // 3 s sends again, refreshing the 5 s expiry on receivers.
        if (iAmTyping && now - lastSent < SEND_EVERY_MS) return
        iAmTyping = true
        lastSent = now
        sendTyping(true)
    }

    /** Call on send/blur so others clear "typing…" immediately. */
    fun stopTyping() {
        if (!iAmTyping) return
        iAmTyping = false
        lastSent = 0
        sendTyping(false)
    }

    fun close() {
        // Runs before the socket is closed and nulled so the stop broadcast can still go out.
        stopTyping()
        closed = true
        heartbeat?.cancel()
        main.removeCallbacks(prune)
        socket?.close(1000, null)
        // Clearing the reference makes the later onClosed callback fail retry()'s identity check.
        socket = null
        joined = false
        typers.clear()
    }

    private fun connect() {
        if (closed) return
        scope.launch {
            // A failed token fetch waits and then tries to connect again.
            val token = try { tokenProvider() } catch (e: Exception) { delay(RETRY_MS); connect(); return@launch }
            if (closed) return@launch
            val base = projectUrl.trimEnd('/')
                .replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
            val url = "$base/realtime/v1/websocket?apikey=$apiKey&vsn=1.0.0"
            // A URL that cannot be built ends this attempt with no retry.
            val req = try { Request.Builder().url(url).build() } catch (e: Exception) { return@launch }
            socket = client.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    val join = JSONObject()
                        .put("config", JSONObject()
                            .put("broadcast", JSONObject().put("self", false).put("ack", false))
                            .put("presence", JSONObject().put("key", ""))
                            .put("private", false))
                        .put("access_token", token)
                    // joined stays false until the matching ok phx_reply arrives, so typing sends
                    // are dropped until then.
                    webSocket.send(frame(topic, "phx_join", join))
                    // Cancelling first keeps a single heartbeat loop when a reconnect opens a new
                    // socket.
                    heartbeat?.cancel()
                    heartbeat = scope.launch {
                        while (true) {
                            delay(HEARTBEAT_MS)
                            webSocket.send(frame("phoenix", "heartbeat", JSONObject()))
                        }
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Runs on OkHttp's thread; only parsing happens here, and map changes are
                    // posted to the main handler.
                    val msg = try { JSONObject(text) } catch (e: Exception) { return }
                    when (msg.optString("event")) {
                        "phx_reply" -> {
                            if (msg.optString("topic") == topic &&
                                msg.optJSONObject("payload")?.optString("status") == "ok") {
                                joined = true
                            }
                        }
                        "broadcast" -> {
                            val payload = msg.optJSONObject("payload") ?: return
                            if (payload.optString("event") != "typing") return
                            val p = payload.optJSONObject("payload") ?: return
                            val user = p.optString("user")
                            if (user.isEmpty() || user == me) return
                            // A broadcast without a typing field counts as typing.
                            val typingNow = p.optBoolean("typing", true)
                            // "Ana Lopez" yields "Ana"; a missing or blank name yields "Someone".
                            val first = p.optString("name").substringBefore(' ').ifBlank { "Someone" }
                            main.post {
                                if (typingNow) {
                                    val fresh = !typers.containsKey(user)
                                    // A repeat ping only pushes the expiry 5 s forward; publish
                                    // runs only for a new user because the name list is otherwise
                                    // unchanged.
                                    typers[user] = Pair(first, System.currentTimeMillis() + EXPIRE_MS)
                                    main.removeCallbacks(prune)
                                    main.postDelayed(prune, 1_000)
                                    if (fresh) publish()
                                } else if (typers.remove(user) != null) publish()
                            }
                        }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { retry(webSocket) }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { retry(webSocket) }
            })
        }
    }

    private fun retry(dead: WebSocket) {
        // Callbacks from a replaced socket are ignored, so only the current connection triggers a
        // reconnect.
        if (socket !== dead) return // a newer socket took over
        joined = false
        heartbeat?.cancel()
        if (closed) return
        scope.launch { delay(RETRY_MS); connect() }
    }

    private fun sendTyping(on: Boolean) {
        val ws = socket ?: return
        // Sends made before the join is confirmed are discarded, not queued.
        if (!joined) return
        val payload = JSONObject().put("user", me).put("name", myName).put("typing", on)
        val msg = JSONObject()
            .put("type", "broadcast").put("event", "typing").put("payload", payload)
        ws.send(frame(topic, "broadcast", msg))
    }

    private fun frame(topic: String, event: String, payload: JSONObject): String {
        ref++
        return JSONObject().put("topic", topic).put("event", event).put("payload", payload)
            .put("ref", ref.toString()).put("join_ref", "1").toString()
    }

    /**
     * Names come out in LinkedHashMap insertion order, so the earliest current typer is listed
     * first.
     */
    private fun publish() { onChange(typers.values.map { it.first }) }

    private companion object {
        const val SEND_EVERY_MS = 3_000L   // throttle our own broadcasts
        const val EXPIRE_MS = 5_000L       // drop a "typing" hint with no fresh ping
        const val HEARTBEAT_MS = 25_000L
        const val RETRY_MS = 3_000L
    }
}
