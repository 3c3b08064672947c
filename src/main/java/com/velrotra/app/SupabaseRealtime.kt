/*
 * Keeps at most one WebSocket open, shared by every table subscription. onTable registers a
 * listener per table. The first listener of a table joins that table's channel, and closing the
 * last one leaves it. The listeners map doubles as the list of channels to join whenever a socket
 * opens. Socket callbacks run on OkHttp's threads and only parse the frames. Delivery and the
 * heartbeat both run on the main looper, and shared state is guarded by the object's monitor. A
 * drop clears the socket, and a delayed task reopens it while a token and listeners remain.
 */
package com.velrotra.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Database change events from Supabase Realtime: one shared WebSocket (Phoenix channels, as
 * GroupTyping speaks it), one `postgres_changes` channel per table, listeners called on the main
 * thread. The socket reconnects and rejoins after a drop.
 */
object SupabaseRealtime {

    /**
     * type comes from "type", or from "eventType" when that is blank. record and oldRecord are
     * null when the payload lacks those objects.
     */
    class RealtimeEvent(val type: String, val record: JSONObject?, val oldRecord: JSONObject?, val table: String)

    /**
     * close removes only its own listener; the channel stays joined while any other listener of
     * that table remains.
     */
    fun interface Subscription { fun close() }

    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    /**
     * Keyed by table name. A key exists only while its list is non-empty, so the keys are exactly
     * the channels to join in onOpen.
     */
    private val listeners = HashMap<String, MutableList<(RealtimeEvent) -> Unit>>()
    private var socket: WebSocket? = null
    private var token: String? = null
    private var ref = 0

    /**
     * Re-posts itself every 25 s. After a drop, socket is null and the send does nothing until
     * dropped removes the callback.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            socket?.send(frame("phoenix", "heartbeat", JSONObject()))
            main.postDelayed(this, 25_000)
        }
    }

    /** Opens the socket once; a newer token is handed to the joined channels. */
    @Synchronized
    fun connect(token: String) {
        // Compared before overwriting, so a repeat call with the same token sends nothing.
        val changed = token != this.token
        this.token = token
        // Only the first call, or the first after a drop has cleared the socket, opens a
        // connection. Later calls with a new token push it to each joined topic instead.
        if (socket == null) open()
        else if (changed) listeners.keys.forEach { socket?.send(frame(topic(it), "access_token", JSONObject().put("access_token", token))) }
    }

    @Synchronized
    fun onTable(table: String, listener: (RealtimeEvent) -> Unit): Subscription {
        val list = listeners.getOrPut(table) { mutableListOf() }
        list.add(listener)
        // Size 1 means the table had no channel yet. With no socket, onOpen joins it later.
        if (list.size == 1) socket?.let { join(it, table) }
        return Subscription {
            synchronized(this) {
                list.remove(listener)
                // The identity check covers a table that was left and re-subscribed. Closing an
                // old Subscription then finds a different list in the map and won't leave the
                // channel the new one needs. A second close on the same Subscription also finds no
                // match and sends no extra phx_leave.
                if (list.isEmpty() && listeners[table] === list) {
                    listeners.remove(table)
                    socket?.send(frame(topic(table), "phx_leave", JSONObject()))
                }
            }
        }
    }

    /**
     * Table "posts" gives the topic "realtime:public:posts".
     */
    private fun topic(table: String) = "realtime:public:$table"

    /**
     * Every frame takes the next ref, so the first frame after start carries "1", the next "2".
     */
    private fun frame(topic: String, event: String, payload: JSONObject) =
        JSONObject().put("topic", topic).put("event", event).put("payload", payload).put("ref", (++ref).toString()).toString()

    /**
     * Subscribes to every change type ("*") on public.<table> and sends the currently stored token
     * along.
     */
    private fun join(ws: WebSocket, table: String) {
        val change = JSONObject().put("event", "*").put("schema", "public").put("table", table)
        val config = JSONObject().put("broadcast", JSONObject().put("self", false))
            .put("presence", JSONObject().put("key", ""))
            .put("postgres_changes", JSONArray().put(change))
        ws.send(frame(topic(table), "phx_join", JSONObject().put("config", config).put("access_token", token)))
    }

    private fun open() {
        val base = BuildConfig.SUPABASE_URL.trimEnd('/')
            .replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        val req = Request.Builder().url("$base/realtime/v1/websocket?apikey=${BuildConfig.SUPABASE_ANON_KEY}&vsn=1.0.0").build()
        socket = client.newWebSocket(req, object : WebSocketListener() {
            // Joins every table that has listeners. This is how subscriptions survive a reconnect.
            // Removing the heartbeat first keeps a single loop running.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@SupabaseRealtime) { listeners.keys.forEach { join(webSocket, it) } }
                main.removeCallbacks(heartbeat)
                main.postDelayed(heartbeat, 25_000)
            }

            // Replies, heartbeats and unreadable frames are dropped here; only postgres_changes
            // data reaches listeners.
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (msg.optString("event") != "postgres_changes") return
                val data = msg.optJSONObject("payload")?.optJSONObject("data") ?: return
                val table = data.optString("table")
                val event = RealtimeEvent(
                    data.optString("type").ifBlank { data.optString("eventType") },
                    data.optJSONObject("record"), data.optJSONObject("old_record"), table,
                )
                // The list is copied under the lock when the post runs and called outside it. A
                // listener may therefore close its own Subscription mid-delivery.
                main.post {
                    val targets = synchronized(this@SupabaseRealtime) { listeners[table]?.toList() }.orEmpty()
                    targets.forEach { it(event) }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)
        })
    }

    /**
     * Callbacks from a socket that has already been replaced are ignored, so a stale close can't
     * null the current socket.
     */
    private fun dropped(ws: WebSocket) {
        synchronized(this) { if (socket !== ws) return; socket = null }
        main.removeCallbacks(heartbeat)
        // Reconnect after a pause while anything still listens.
        main.postDelayed({ synchronized(this) { if (socket == null && token != null && listeners.isNotEmpty()) open() } }, 3_000)
    }
}
