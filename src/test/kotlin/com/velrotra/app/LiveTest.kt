/*
 * Drives the live-class screens end to end against a real backend and in-process fake media rooms.
 * Each test does three things. It seeds server state with the service key (classes, wallets,
 * subscriptions, settings) or with another user's own token. It walks the UI through the lobby,
 * the go-live and ticket sheets, and the room. It then checks both the views and the stored rows.
 * Controllers built along the way are collected in one list so teardown can stop them in order.
 * Tests that change global settings always restore them in a finally block.
 */
package com.velrotra.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.graphics.ImageDecoder
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.shadows.ShadowToast

/** The live classes lobby, going live, joining and the live room, then the rules they
 *  rest on: the paid-class and ticket gates, the fee breakdown, hands and speakers. */
class LiveTest : AppTestBase() {

    /**
     * Kept after lobby() so a test can pause and resume the lobby later. This makes the lobby
     * reload, for example to pick up a new wallet balance.
     */
    private lateinit var lobbyCtl: ActivityController<LiveClassesActivity>
    /**
     * Every controller lobby() and room() build, in build order. Teardown walks this list, and a
     * test can reach the newest one with last().
     */
    private val built = ArrayList<ActivityController<*>>()

    /** The screens a test opened stop their loops and realtime listeners before the next test. */
    @After
    fun closeScreens() = built.forEach { runCatching { it.pause().stop().destroy() } }

    /** MainActivity's plus button → the sheet → Live classes: the lobby, loaded. */
    private fun lobby(): LiveClassesActivity {
        // The path is: the main screen, the plus button, the sheet's "Live classes" row, then the
        // intent that row started, replayed into a fresh controller.
        val m = main()
        m.findViewById<View>(R.id.plusButton)!!.performClick(); idle()
        tap(lastDialog(), "Live classes")
        lobbyCtl = Robolectric.buildActivity(LiveClassesActivity::class.java, opened<LiveClassesActivity>(m)).setup().also { built.add(it) }
        // The lobby counts as ready only once no "Loading…" text is left in its window.
        return lobbyCtl.get().also { a -> waitUntil("the lobby") { !texts(root(a)).contains("Loading…") } }
    }

    /** The lobby, then the room [topic]'s card opens. */
    private fun room(topic: String): LiveRoomActivity {
        // A room always opens from a loaded lobby. Tapping the card records a start intent, which
        // is then built and set up here.
        val a = lobby()
        tap(root(a), topic)
        return Robolectric.buildActivity(LiveRoomActivity::class.java, opened<LiveRoomActivity>(a)).setup().also { built.add(it) }.get()
    }

    /** The intent [from] started for [A] (other starts, such as permission requests, are passed over). */
    private inline fun <reified A : Activity> opened(from: Activity): Intent {
        // Each check drains nextStarted(from) as a sequence until it yields null or an intent for
        // A matches. Intents passed over on the way are consumed and not seen again. found stays
        // null until a match, so the wait keeps retrying.
        var found: Intent? = null
        waitUntil("${A::class.java.simpleName} to open") {
            found = generateSequence { nextStarted(from) }.firstOrNull { it.component?.className == A::class.java.name }
            found != null
        }
        return found!!
    }

    private fun root(a: Activity) = a.window.decorView
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Dismisses whichever dialog was shown last, then idles so its dismiss callbacks run before
     * the next step.
     */
    private fun dismiss() { ShadowDialog.getLatestDialog().dismiss(); idle() }

    /** Taps the shown text [text] under [root], or its nearest clickable ancestor (rows, cards). */
    private fun tap(root: View, text: String) {
        // A directly clickable match wins. Otherwise each match's parent chain is walked up to the
        // first clickable view. firstNotNullOf throws if no match has a clickable ancestor, and so
        // does performClick on no hit, so the test fails loudly instead of skipping the tap.
        val hits = views(root).filter { it.isShown && it is TextView && it.text.toString() == text }
        (hits.firstOrNull { it.isClickable } ?: hits.firstNotNullOf { h -> generateSequence(h) { it.parent as? View }.firstOrNull { it.isClickable } })
            .performClick()
        idle()
    }

    /** Taps the shown view under [root] described as [d] (icon buttons). */
    private fun desc(root: View, d: String) { views(root).first { it.isShown && it.contentDescription == d }.performClick(); idle() }

    /**
     * Only shown fields count, and the hint must match exactly. A hidden form with the same hint
     * is passed over.
     */
    private fun field(root: View, hint: String) = views(root).filterIsInstance<EditText>().first { it.isShown && it.hint?.toString() == hint }

    /** The create sheet's form, past the plan check. */
    private fun goLiveForm(a: LiveClassesActivity): View {
        // "Who can join" appears only in the form itself. Waiting for it means the plan check has
        // finished and the form, not a refusal sheet, is the latest dialog.
        tap(root(a), "Go live")
        waitUntil("the form") { texts(lastDialog()).contains("Who can join") }
        return lastDialog()
    }

    /** A live class hosted by [host], seeded as the server holds it. */
    private fun seedClass(host: User, topic: String, extra: JSONObject = JSONObject()): String {
        // These defaults match the free plan the form advertises (40 minutes, 30 viewers). extra
        // is copied in afterwards, and JSONObject.put replaces an existing key, so extra can
        // override them.
        val o = JSONObject().put("host_id", host.id).put("topic", topic).put("duration_limit_minutes", 40).put("max_viewers_limit", 30)
        extra.keys().forEach { o.put(it, extra.get(it)) }
        // The insert answers with a JSON array of the created rows. The first row's id is the
        // class id the tests query by.
        return JSONArray(rest("POST", "live_classes", o.toString())).getJSONObject(0).getString("id")
    }

    // The server's part, played with the service key.
    private fun fund(u: User, amount: Int) = rest("PATCH", "wallets?user_id=eq.${u.id}", JSONObject().put("balance", amount).toString())
    /**
     * A subscription row on the "plus" plan. The go-live form reads it as the paid tier, which has
     * the ₦500 ticket minimum.
     */
    private fun subscribe(u: User) = rest("POST", "subscriptions", JSONObject().put("user_id", u.id).put("plan", "plus").toString())
    /**
     * An upsert on the key column: on_conflict=key with merge-duplicates. Setting a key twice
     * updates the one row instead of adding another, which is what lets the finally blocks restore
     * a value.
     */
    private fun setting(table: String, key: String, value: Any) = call("POST", "/rest/v1/$table?on_conflict=key",
        JSONObject().put("key", key).put("value", value).toString(), SERVICE_KEY, "resolution=merge-duplicates")
    /**
     * The payments switch read both when classes are created and when tickets are paid.
     */
    private fun payments(on: Boolean) = setting("app_settings", "payments_enabled", on)

    // Another participant's app, played by the test with that user's own token.
    private fun asUser(u: User, method: String, path: String, body: JSONObject) = call(method, "/rest/v1/$path", body.toString(), u.session.accessToken)
    /**
     * The passed extra object is filled in place with the caller's user id and the class id, then
     * sent as the function's arguments under that user's own token.
     */
    private fun rpc(u: User, fn: String, classId: String, extra: JSONObject = JSONObject()) =
        asUser(u, "POST", "rpc/$fn", extra.put("p_user_id", u.id).put("p_live_class_id", classId))
    /**
     * The host's token and host id, with the viewer as p_user_id. This is how the tests answer
     * hands, mute and remove without the host's screen.
     */
    private fun hostRpc(host: User, fn: String, classId: String, viewer: User, extra: JSONObject = JSONObject()) =
        asUser(host, "POST", "rpc/$fn", extra.put("p_host_id", host.id).put("p_live_class_id", classId).put("p_user_id", viewer.id))
    /**
     * A user's participant row in the class. getJSONObject(0) throws if the user has no row, so
     * call it only after they have joined.
     */
    private fun seat(id: String, u: User) = rows("live_class_participants?live_class_id=eq.$id&user_id=eq.${u.id}").getJSONObject(0)

    /** The media server's part: a track of the host's arrives in (or leaves) the room [lk]. */
    private fun emitTrack(lk: Room, track: Track, src: Track.Source, up: Boolean = true) {
        // The same publication shape serves both directions. The participant is always named
        // "host", which is how the room under test tells the host's tracks apart.
        val pub = RemoteTrackPublication(track, src)
        lk.emit(if (up) RoomEvent.TrackSubscribed(lk, track, pub, RemoteParticipant("host")) else RoomEvent.TrackUnsubscribed(lk, track, pub, RemoteParticipant("host")))
        idle()
    }

    /** The camera app: writes a photo to the requested output and answers OK. */
    private fun takePhoto(a: Activity) {
        // The capture request must be the latest activity-for-result start, and its action is
        // checked before anything is written.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
        // A 64×64 RGB image is encoded as JPEG straight into the EXTRA_OUTPUT URI the app
        // supplied. The result intent carries no data, because the photo already sits at that URI.
        app.contentResolver.openOutputStream(req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
        }
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent()); idle()
    }

    /**
     * Covers the lobby's list, the wallet balance, realtime reloads and the mic-time setting. The
     * setting can be a preset or a custom number of minutes that is stored as seconds.
     */
    @Test
    fun lobbyListsClassesWalletAndMicSettings() {
        val host = newUser("Tobi Ade")
        seedClass(host, "Quadratic equations")
        val me = newUser(); fund(me, 2500); signIn(me)
        val a = lobby()
        assertTrue(texts(root(a)).containsAll(listOf("Quadratic equations", "Tobi Ade", "₦2,500")))
        // Realtime on live_classes: a class going live shows up.
        seedClass(host, "Photosynthesis")
        // Each poll idles with 700 before reading the texts again, giving the realtime event and
        // the reload that follows it time to land.
        waitUntil("the realtime reload") { idle(700); texts(root(a)).contains("Photosynthesis") }

        // Mic time: a preset, then (opened again) a custom value in minutes.
        val mine = "host_live_class_settings?host_id=eq.${me.id}"
        desc(root(a), "Live class settings")
        // The dialog is considered open only when it is showing and its presets have rendered. The
        // second opening waits the same way.
        waitUntil("settings") { ShadowDialog.getLatestDialog()?.isShowing == true && texts(lastDialog()).contains("3 min") }
        tap(lastDialog(), "3 min"); tap(lastDialog(), "Save")
        waitUntil("saved") { rows(mine).length() == 1 }
        // The "3 min" preset is stored as 3 × 60 = 180 seconds, in one row per host.
        assertEquals(180, rows(mine).getJSONObject(0).getInt("mic_time_limit_seconds"))
        desc(root(a), "Live class settings")
        waitUntil("settings") { ShadowDialog.getLatestDialog()?.isShowing == true && texts(lastDialog()).contains("3 min") }
        // single() needs the settings dialog to hold exactly one EditText, the custom minutes
        // field.
        views(lastDialog()).filterIsInstance<EditText>().single().setText("2.5")
        tap(lastDialog(), "Save")
        // The custom value is also in minutes: 2.5 × 60 = 150 seconds, saved over the same row.
        waitUntil("saved") { rows(mine).getJSONObject(0).getInt("mic_time_limit_seconds") == 150 }
    }

    /**
     * Covers going live invite-only. With nobody invited, the picker opens first; the chosen guest
     * is then stored as an invite, and the room opens as host.
     */
    @Test
    fun goLiveInviteOnlyWithPickerOpensRoomAsHost() {
        // A per-run suffix makes the guest's name unique, so the search shows only this run's
        // user.
        val tag = System.nanoTime().toString().takeLast(6)
        val guest = newUser("Chioma Z$tag")
        val me = newUser(); signIn(me)
        val a = lobby()
        val form = goLiveForm(a)
        // startsWith because the plan line carries more text after these limits.
        assertTrue(texts(form).any { it.startsWith("Free plan · up to 30 viewers · 40 min") })
        field(form, "What are you teaching?").setText("Cell biology")
        field(form, "A line about the class").setText("Mitosis and meiosis")
        // Invite-only with nobody picked opens the picker.
        tap(form, "Invite only")
        val picker = lastDialog()
        field(picker, "Search by name, username or school").setText("Z$tag")
        waitUntil("search results") { idle(300); texts(picker).contains("Chioma Z$tag") }
        tap(picker, "Chioma Z$tag")
        assertTrue(texts(picker).contains("Invited"))
        tap(picker, "Done")
        // The form's count text takes the picker's choices back once the picker closes.
        assertTrue(texts(form).contains("1 people invited"))
        tap(form, "Go live")
        val room = opened<LiveRoomActivity>(a)
        assertTrue(room.getBooleanExtra("as_host", false))
        val c = rows("live_classes?host_id=eq.${me.id}").getJSONObject(0)
        assertEquals(c.getString("id"), room.getStringExtra("class_id"))
        assertEquals("Cell biology", c.getString("topic"))
        assertEquals("Mitosis and meiosis", c.getString("description"))
        assertEquals("invite_only", c.getString("visibility"))
        assertEquals(guest.id, rows("live_class_invites?live_class_id=eq.${c.getString("id")}").getJSONObject(0).getString("invited_user_id"))
        // Going live also records one stream start for the host.
        assertEquals(1, rows("live_stream_starts?user_id=eq.${me.id}").length())
    }

    /**
     * Covers joining a free class directly and a paid one through the ticket sheet. The sheet's
     * wallet check fails first, then passes after funding, and the payment moves money between the
     * two wallets.
     */
    @Test
    fun joinFreeClassAndPaidClassWithTicketFromWallet() {
        val host = newUser("Emeka Obi")
        val free = seedClass(host, "Free maths")
        val paid = seedClass(host, "Paid physics", JSONObject().put("is_paid", true).put("ticket_price", 1000))
        val me = newUser(); fund(me, 500); signIn(me)
        val a = lobby()
        tap(root(a), "Free maths")
        val room = opened<LiveRoomActivity>(a)
        assertEquals(free, room.getStringExtra("class_id"))
        // The default is true, so this only passes when the extra is present and explicitly false.
        assertFalse(room.getBooleanExtra("as_host", true))

        // Paid: the ticket sheet with a silent preview of the room, the price against the wallet.
        tap(root(a), "Paid physics")
        // The ticket sheet connects its own preview room. The test waits for that connection
        // before sending the host's tracks into it.
        waitUntil("the preview") { LiveKit.lastRoom?.isConnected == true }
        val lk = LiveKit.lastRoom!!
        val audio = RemoteAudioTrack("mic")
        val video = RemoteVideoTrack("cam")
        emitTrack(lk, audio, Track.Source.MICROPHONE)
        emitTrack(lk, video, Track.Source.CAMERA)
        waitUntil("the host's video") { !texts(lastDialog()).contains("Connecting preview…") }
        // The preview is silent: the host's audio arrives but its track stays disabled. The video
        // gets exactly one renderer.
        assertFalse(audio.rtcTrack.enabled)
        assertEquals(1, video.renderers.size)
        // The sheet sets the ₦1,000 price against the ₦500 balance and shows the shortfall
        // message.
        assertTrue(texts(lastDialog()).containsAll(listOf("₦1,000", "₦500", "Your balance is too low for this ticket.")))
        tap(lastDialog(), "Pay ₦1,000 and join")
        assertEquals("Open your Wallet to add funds, then come back", toast())
        dismiss()
        // Closing the sheet releases the preview room, so no connection outlives it.
        assertTrue(lk.isReleased)

        // Funded, back from the wallet: the ticket is paid and the room opens.
        fund(me, 1500)
        // Pausing and resuming the lobby makes it read the new ₦1,500 balance.
        lobbyCtl.pause().resume()
        waitUntil("the balance") { texts(root(a)).contains("₦1,500") }
        tap(root(a), "Paid physics")
        waitUntil("the ticket sheet") { ShadowDialog.getLatestDialog().isShowing }
        tap(lastDialog(), "Pay ₦1,000 and join")
        assertEquals(paid, opened<LiveRoomActivity>(a).getStringExtra("class_id"))
        val t = rows("live_class_tickets?live_class_id=eq.$paid&user_id=eq.${me.id}").getJSONObject(0)
        // The fee here is 15%: 1000 − 150 = 850 goes to the host. The buyer's wallet falls from
        // 1500 to 500, and the host's wallet, never funded in this test, shows exactly that 850.
        assertEquals(850.0, t.getDouble("host_earning"), 0.0)
        assertEquals(500.0, rows("wallets?user_id=eq.${me.id}").getJSONObject(0).getDouble("balance"), 0.0)
        assertEquals(850.0, rows("wallets?user_id=eq.${host.id}").getJSONObject(0).getDouble("balance"), 0.0)
    }

    /**
     * Covers the host's side of the room. That means publishing and flipping the camera, seeing a
     * viewer's activity live, comments and pinning, hands and speakers, screen share, invites, and
     * ending the class with its totals.
     */
    @Test
    fun liveRoomAsHost() {
        val tag = System.nanoTime().toString().takeLast(6)
        val me = newUser("Kemi Ade"); signIn(me)
        val viewer = newUser("Ngozi Eze")
        newUser("Bola Y$tag")
        val id = seedClass(me, "Algebra", JSONObject().put("visibility", "invite_only"))
        // One invite is seeded so the invite-only class starts at 1/30 invited. The third user is
        // created only as a later search target.
        rest("POST", "live_class_invites", JSONObject().put("live_class_id", id).put("invited_user_id", viewer.id).toString())
        // Both permissions are granted before the room opens, so it can publish camera and mic
        // without a prompt.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        val r = room("Algebra")
        val room = root(r)
        // Video: the host publishes mic and camera and sees their own camera.
        waitUntil("the camera") { LiveKit.lastRoom?.localParticipant?.isCameraEnabled() == true }
        val lk = LiveKit.lastRoom!!
        assertTrue(lk.localParticipant.isMicrophoneEnabled() && lk.token!!.isNotBlank())
        waitUntil("the preview") { !texts(room).contains("Starting your camera…") }
        desc(room, "Flip camera")
        // The camera track counts flips, so exactly one switch proves the button reached the
        // published camera.
        waitUntil("the flip") { (lk.localParticipant.getTrackPublication(Track.Source.CAMERA)!!.track as LocalVideoTrack).switches == 1 }

        // The viewer joins, comments, likes, is lost and raises a hand.
        rpc(viewer, "join_live_class_as_viewer", id)
        asUser(viewer, "POST", "live_class_comments", JSONObject().put("live_class_id", id).put("user_id", viewer.id).put("content", "What is x?"))
        rpc(viewer, "like_live_class", id)
        asUser(viewer, "POST", "live_class_lost_taps", JSONObject().put("live_class_id", id).put("user_id", viewer.id))
        rpc(viewer, "toggle_raise_hand", id, JSONObject().put("p_raise", true))
        // Comments render as the name, two spaces, then the text.
        waitUntil("the comment (realtime)") { idle(300); texts(room).contains("Ngozi Eze  What is x?") }
        // Viewers, lost taps, likes and the hands badge.
        waitUntil("the stats") { idle(5_000); texts(room).count { it == "1" } == 4 }

        // Comments: send one, pin the viewer's.
        field(room, "Say something…").setText("x is 4")
        desc(room, "Send")
        waitUntil("my comment") { texts(room).contains("Kemi Ade  x is 4") }
        tap(room, "Ngozi Eze  What is x?")
        tap(lastDialog(), "Pin comment")
        // The pinned banner uses a "name: text" form, unlike the list rows, and the stored row is
        // flagged pinned.
        waitUntil("the pin") { texts(room).contains("Ngozi Eze: What is x?") }
        assertEquals("What is x?", rows("live_class_comments?live_class_id=eq.$id&pinned=eq.true").getJSONObject(0).getString("content"))

        // Hands: let the viewer speak; then mute them from the host controls.
        desc(room, "Raised hands")
        waitUntil("the hands") { texts(lastDialog()).contains("1 raised · 0 speaking — tap a student to answer") }
        tap(lastDialog(), "Ngozi Eze")
        tap(lastDialog(), "Let them speak")
        // Approving a hand sets the viewer's speaker_status to "approved". That is what makes them
        // count under "1 speaking" in the host controls.
        waitUntil("approval") { seat(id, viewer).getString("speaker_status") == "approved" }
        dismiss()
        desc(room, "Host controls")
        val host = lastDialog()
        waitUntil("the speakers") { texts(host).contains("1 speaking") }
        tap(host, "Mute")
        waitUntil("the mute") { seat(id, viewer).getString("speaker_status") == "muted" }

        // Screen share through the MediaProjection permission.
        tap(host, "Share screen")
        // "Share screen" first asks for screen-capture consent. Answering that request with
        // RESULT_OK is what lets sharing start.
        shadowOf(r).receiveResult(shadowOf(r).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        waitUntil("sharing") { idle(500); texts(host).contains("Stop sharing screen") }
        assertTrue(lk.localParticipant.isScreenShareEnabled())

        // Invites: the invite-only class's host invites one more person.
        tap(host, "Invite people")
        val inv = lastDialog()
        waitUntil("the invite count") { texts(inv).contains("1/30 invited") }
        field(inv, "Search by name or username").setText("Y$tag")
        waitUntil("the search") { idle(300); texts(inv).contains("Bola Y$tag") }
        tap(inv, "Invite")
        // Inviting a searched user raises the count from 1/30 to 2/30, matching two stored
        // invites.
        waitUntil("the invite") { texts(inv).contains("2/30 invited") }
        assertEquals(2, rows("live_class_invites?live_class_id=eq.$id").length())
        dismiss()

        // Ending: the host confirms; the class ends for everyone.
        r.onBackPressedDispatcher.onBackPressed(); idle()
        tap(lastDialog(), "End class")
        waitUntil("the end") { texts(room).contains("Your class has ended") }
        assertEquals("ended", rows("live_classes?id=eq.$id").getJSONObject(0).getString("status"))
        // The ended screen totals the one viewer and one like from earlier in the test.
        waitUntil("the totals") { texts(room).contains("Peak viewers 1 · Likes 1") }
        assertTrue(lk.isReleased)
    }

    /**
     * Covers the viewer's side of the room. That means the host's camera and screen share taking
     * turns, comments and reactions, a short mic turn that expires, the class ending, and the seat
     * being given back on close.
     */
    @Test
    fun liveRoomAsViewer() {
        val host = newUser("Musa Bello")
        // A 2-second mic limit makes the time run out within the test.
        val id = seedClass(host, "Chemistry", JSONObject().put("mic_time_limit_seconds", 2))
        val me = newUser("Ada Obi"); signIn(me)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val r = room("Chemistry")
        val room = root(r)
        // Opening the room as a viewer takes a seat, which raises the class's viewer count to 1.
        waitUntil("the seat") { rows("live_classes?id=eq.$id").getJSONObject(0).getInt("viewer_count") == 1 }

        // Video: the host's camera, a screen share over it, the camera again when it stops.
        waitUntil("the room") { LiveKit.lastRoom?.isConnected == true }
        val lk = LiveKit.lastRoom!!
        val cam = RemoteVideoTrack("cam")
        val screen = RemoteVideoTrack("screen")
        emitTrack(lk, cam, Track.Source.CAMERA)
        waitUntil("the video") { cam.renderers.size == 1 && !texts(room).contains("Waiting for the host's video…") }
        emitTrack(lk, screen, Track.Source.SCREEN_SHARE)
        // A screen share takes over the view: it gets the one renderer and the camera's is
        // removed. When the share ends, the camera gets it back.
        waitUntil("the share") { screen.renderers.size == 1 && cam.renderers.isEmpty() }
        emitTrack(lk, screen, Track.Source.SCREEN_SHARE, up = false)
        waitUntil("the camera again") { cam.renderers.size == 1 }
        emitTrack(lk, cam, Track.Source.CAMERA, up = false)
        // With no host video left, the waiting text returns and no renderer stays attached.
        waitUntil("waiting again") { cam.renderers.isEmpty() && texts(room).contains("Waiting for the host's video…") }

        // Comment, like, "I'm lost", raise a hand.
        field(room, "Say something…").setText("Good morning")
        desc(room, "Send")
        waitUntil("the comment") { texts(room).contains("Ada Obi  Good morning") }
        desc(room, "Like"); desc(room, "I'm lost"); desc(room, "Raise hand")
        // The three taps are checked together in the stored state: the seat's raised hand, the
        // class's like count and one lost-tap row.
        waitUntil("the hand, the like and the tap") {
            seat(id, me).getBoolean("hand_raised") && rows("live_classes?id=eq.$id").getJSONObject(0).getInt("like_count") == 1 &&
                rows("live_class_lost_taps?live_class_id=eq.$id").length() == 1
        }

        // The host lets me speak: the mic appears; when its time is up the seat is reset.
        hostRpc(host, "respond_to_hand_raise", id, me, JSONObject().put("p_status", "approved"))
        // The mic button shows only after approval reaches the room. Each poll idles with 5,000 so
        // the room can see the change.
        waitUntil("the approval") { idle(5_000); views(room).any { it.isShown && it.contentDescription == "Turn on microphone" } }
        desc(room, "Turn on microphone")
        waitUntil("the mic") { lk.localParticipant.isMicrophoneEnabled() }
        // After the 2-second limit, the seat returns to "none", a toast says so and the mic is
        // turned off.
        waitUntil("the reset") { idle(1_000); seat(id, me).getString("speaker_status") == "none" }
        assertEquals("Your mic time is up", toast())
        assertFalse(lk.localParticipant.isMicrophoneEnabled())

        // The host ends the class: the viewer sees the ended state.
        asUser(host, "PATCH", "live_classes?id=eq.$id", JSONObject().put("status", "ended"))
        waitUntil("the end") { texts(room).contains("This class has ended") }
        assertTrue(lk.isReleased)
        // Closing the room gives the seat back.
        tap(room, "Close")
        assertTrue(r.isFinishing)
        // The room controller is the newest one built. Destroying it is what runs the leave that
        // sets left_at; finish() alone does not. Teardown later runs inside runCatching, so a
        // repeat stop on this controller does not fail the test.
        built.last().pause().stop().destroy()
        waitUntil("the seat given back") { !seat(id, me).isNull("left_at") }
    }

    /**
     * Covers the paid-class gates in order: no plan, then no approval, then the host request with
     * its selfie, then price rules, paused payments and one class at a time. The custom decoder
     * shadow lets the selfie be shown from its content URI.
     */
    @Test
    @Config(shadows = [FdImageDecoder::class])
    fun paidClassGatesHostRequestAndRefusal() {
        val me = newUser(); signIn(me)
        val a = lobby()
        var form = goLiveForm(a)
        // Not subscribed: the Free plan hosts free classes only.
        assertTrue(texts(form).contains("Your Free plan hosts free classes only."))
        // On the free plan, the paid switch is shown but disabled.
        assertFalse(views(form).filterIsInstance<SwitchCompat>().single().isEnabled)
        dismiss()

        // Subscribed: approval first, asked for through the host request sheet with a selfie.
        subscribe(me)
        form = goLiveForm(a)
        assertTrue(texts(form).contains("Paid classes need Velrotra's approval first."))
        tap(form, "Request approval")
        val req = lastDialog()
        tap(req, "Send request")
        // The request is checked in a fixed order: the phone number first, then the photo. Each
        // refusal is a toast, and the sheet stays open.
        assertEquals("Enter a valid phone number", toast())
        field(req, "e.g. 0803 123 4567").setText("08031234567")
        field(req, "Your age").setText("19")
        tap(req, "Send request")
        assertEquals("Take your verification photo first", toast())
        shadowOf(app).grantPermissions(CAMERA)
        tap(req, "Take photo")
        takePhoto(a)
        tap(req, "Send request")
        val mine = "live_host_requests?user_id=eq.${me.id}"
        waitUntil("the request") { rows(mine).length() == 1 }
        assertEquals("pending", rows(mine).getJSONObject(0).getString("status"))
        // The stored selfie URL is turned into a path on the same server and fetched with the
        // service key. A non-empty body shows the upload really happened.
        assertTrue(call("GET", rows(mine).getJSONObject(0).getString("selfie_url").removePrefix(BuildConfig.SUPABASE_URL), null, SERVICE_KEY).isNotEmpty())
        // The open form updates its gate text to the pending state without being reopened.
        waitUntil("the gate") { texts(form).contains("Your request to host paid classes is being reviewed.") }
        dismiss()

        // Approved: the price, its fee and the plan's minimum; payments turned off refuses.
        rest("PATCH", mine, JSONObject().put("status", "approved").toString())
        form = goLiveForm(a)
        views(form).filterIsInstance<SwitchCompat>().single().apply { assertTrue(isEnabled); isChecked = true }
        field(form, "What are you teaching?").setText("Past questions")
        val price = field(form, "Ticket price (at least ₦500)")
        price.setText("400")
        // The breakdown uses a 15% fee: ₦400 gives a ₦60 fee and ₦340 for the host. It is shown
        // even below the minimum, which is enforced only on "Go live".
        assertTrue(texts(form).contains("Ticket ₦400 · Fee ₦60 · You get ₦340"))
        tap(form, "Go live")
        assertEquals("Ticket price must be at least ₦500 for your Velrotra Plus", toast())
        price.setText("1000")
        // The finally block turns payments back on even if the refusal never comes, so later tests
        // are not left with payments off.
        try {
            payments(false)
            tap(form, "Go live")
            waitUntil("the refusal") { toast() == "Paid live classes are temporarily paused — back soon. You can still go live for free." }
        } finally { payments(true) }
        tap(form, "Go live")
        val room = opened<LiveRoomActivity>(a)
        val c = rows("live_classes?host_id=eq.${me.id}").getJSONObject(0)
        assertEquals(c.getString("id"), room.getStringExtra("class_id"))
        assertTrue(c.getBoolean("is_paid"))
        assertEquals(1000.0, c.getDouble("ticket_price"), 0.0)

        // A class running: the sheet shows the reason and points to the subscription page.
        tap(root(a), "Go live")
        waitUntil("the refusal") { texts(lastDialog()).contains("Upgrade or renew from the Subscription page.") }
        assertTrue(texts(lastDialog()).contains("You already have a live class running. End it before starting a new one."))
    }

    /**
     * Covers the host's hand list, shown in raise order, and each answer: decline, approve,
     * approving someone who has left, and removing a speaker.
     */
    @Test
    fun hostAnswersHandsInOrderAndRemovesSpeakers() {
        val me = newUser("Kemi Ade"); signIn(me)
        val names = listOf("Ife One", "Uche Two", "Tayo Three")
        val (v1, v2, v3) = names.map { newUser(it) }
        val id = seedClass(me, "Physics")
        // The three viewers join and raise hands in this order, which is the order the list must
        // show.
        listOf(v1, v2, v3).forEach { rpc(it, "join_live_class_as_viewer", id); rpc(it, "toggle_raise_hand", id, JSONObject().put("p_raise", true)) }
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        val room = root(room("Physics"))
        desc(room, "Raised hands")
        val hands = lastDialog()
        waitUntil("the hands") { texts(hands).contains("3 raised · 0 speaking — tap a student to answer") }
        assertEquals(names, texts(hands).filter { it in names })
        // Declined: the hand goes down, the viewer stays a listener.
        tap(hands, "Ife One"); tap(lastDialog(), "Decline")
        waitUntil("the decline") { seat(id, v1).getString("speaker_status") == "declined" }
        // A decline both stores "declined" and lowers the hand, so the viewer leaves the raised
        // count.
        assertFalse(seat(id, v1).getBoolean("hand_raised"))
        assertTrue(texts(hands).contains("2 raised · 0 speaking — tap a student to answer"))
        // Approved: the row moves under "Speaking now".
        tap(hands, "Uche Two"); tap(lastDialog(), "Let them speak")
        waitUntil("the approval") { seat(id, v2).getString("speaker_status") == "approved" }
        assertTrue(texts(hands).contains("1 raised · 1 speaking — tap a student to answer"))
        // A student who left before the answer: the host is told.
        rpc(v3, "leave_live_class_viewer", id)
        tap(hands, "Tayo Three"); tap(lastDialog(), "Let them speak")
        waitUntil("the error") { toast() == "That student has left the class" }
        dismiss()

        // Removed: the speaker is out of the room and the list.
        desc(room, "Host controls")
        val host = lastDialog()
        waitUntil("the speakers") { texts(host).contains("1 speaking") }
        tap(host, "Remove")
        waitUntil("the kick") { seat(id, v2).getBoolean("kicked") }
        waitUntil("the list") { texts(host).contains("No one else is speaking") }
        // Three viewers joined; one left and one was removed, so 3 − 1 − 1 = 1 remains.
        assertEquals(1, rows("live_classes?id=eq.$id").getJSONObject(0).getInt("viewer_count"))
    }

    /**
     * Covers the viewer following the host's answers. A declined hand can be raised again, an
     * approval brings the mic, a mute takes it away, and a removal closes the room.
     */
    @Test
    fun viewerFollowsTheHostsAnswersUntilRemoved() {
        val host = newUser("Musa Bello")
        val id = seedClass(host, "Biology")
        val me = newUser("Ada Obi"); signIn(me)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val r = room("Biology")
        val room = root(r)
        waitUntil("the room") { LiveKit.lastRoom?.isConnected == true }
        val lk = LiveKit.lastRoom!!
        // Before any approval, no mic button is shown to the viewer.
        assertTrue(views(room).none { it.isShown && it.contentDescription == "Turn on microphone" })
        val hand = views(room).first { it.contentDescription == "Raise hand" }
        // The hand counts as lit when its background colour equals this fixed value. The cast
        // throws if the background is not a GradientDrawable.
        fun lit() = (hand.background as android.graphics.drawable.GradientDrawable).color!!.defaultColor == android.graphics.Color.parseColor("#4DFFC107")
        desc(room, "Raise hand")
        waitUntil("the hand") { lit() && seat(id, me).getBoolean("hand_raised") }
        // Declined: the hand goes down here too, so the next tap raises it again.
        hostRpc(host, "respond_to_hand_raise", id, me, JSONObject().put("p_status", "declined"))
        // After a decline the hand goes unlit here too. That is why the next tap raises it again
        // instead of lowering it.
        waitUntil("the hand down") { idle(5_000); !lit() }
        desc(room, "Raise hand")
        waitUntil("raised again") { lit() && seat(id, me).getBoolean("hand_raised") }
        assertEquals("Hand raised — the host will see it", toast())
        // Approved then muted by the host: the mic comes and goes.
        hostRpc(host, "respond_to_hand_raise", id, me, JSONObject().put("p_status", "approved"))
        waitUntil("the approval") { idle(5_000); views(room).any { it.isShown && it.contentDescription == "Turn on microphone" } }
        desc(room, "Turn on microphone")
        waitUntil("the mic") { lk.localParticipant.isMicrophoneEnabled() }
        hostRpc(host, "mute_speaker", id, me)
        waitUntil("the mute") { idle(5_000); !lk.localParticipant.isMicrophoneEnabled() }
        // After a mute, neither mic button is left on screen, not just a disabled one.
        assertTrue(views(room).none { it.isShown && it.contentDescription?.contains("microphone") == true })
        // Removed: the room closes.
        hostRpc(host, "kick_live_class_viewer", id, me)
        // A removal finishes the room on its own and tells the viewer why.
        waitUntil("the removal") { idle(5_000); r.isFinishing }
        assertEquals("The host removed you from this class", toast())
    }

    /**
     * Covers the fee when set as a fixed amount, the ₦100,000 price cap, a pause in payments that
     * starts after the lobby loaded, and refusal of an invite-only class. It also checks that no
     * refusal wrote any ticket, seat or class.
     */
    @Test
    fun feeBreakdownPriceCapAndTicketGates() {
        val host = newUser("Kemi Ade")
        val secret = seedClass(host, "Invite only class", JSONObject().put("visibility", "invite_only"))
        seedClass(host, "Ticketed class", JSONObject().put("is_paid", true).put("ticket_price", 1000))
        val me = newUser(); fund(me, 5000); subscribe(me); signIn(me)
        // The approval is written directly, so the form starts past the request gate.
        rest("POST", "live_host_requests", JSONObject().put("user_id", me.id).put("phone_number", "08031234567").put("age", 20)
            .put("selfie_url", "x").put("status", "approved").toString())
        // The finally block puts back both the payments switch and the percentage fee type,
        // whatever fails in between.
        try {
            // A fixed fee, capped at the price; the price itself capped at ₦100,000.
            setting("platform_settings", "live_ticket_fee_type", "fixed")
            val a = lobby()
            val form = goLiveForm(a)
            views(form).filterIsInstance<SwitchCompat>().single().isChecked = true
            // With the fee type set to fixed, the form states a flat ₦75 per ticket.
            assertTrue(texts(form).contains("Velrotra's fee is ₦75 per ticket."))
            val price = field(form, "Ticket price (at least ₦500)")
            // The fixed fee is capped at the price: ₦50 gives a ₦50 fee and ₦0 for the host. At
            // ₦1,000 it is 1000 − 75 = 925.
            price.setText("50"); assertTrue(texts(form).contains("Ticket ₦50 · Fee ₦50 · You get ₦0"))
            price.setText("1000"); assertTrue(texts(form).contains("Ticket ₦1,000 · Fee ₦75 · You get ₦925"))
            field(form, "What are you teaching?").setText("Revision")
            // The form already has a topic, so the only refusal left is the ₦100,000 price cap.
            price.setText("150000"); tap(form, "Go live")
            assertEquals("Ticket price can't exceed ₦100,000", toast())
            dismiss()
            // Tickets: payments paused since the lobby opened (checked again on paying); invitees only.
            payments(false)
            tap(root(a), "Ticketed class")
            waitUntil("the ticket sheet") { ShadowDialog.getLatestDialog().isShowing }
            tap(lastDialog(), "Pay ₦1,000 and join")
            waitUntil("the refusal") { toast() == "Payments are temporarily paused — back soon." }
            dismiss()
            tap(root(a), "Invite only class")
            waitUntil("the refusal") { toast() == "This class is invite-only" }
            // None of the refusals left a ticket, a seat in the invite-only class or a class of
            // the user's own.
            assertEquals(0, rows("live_class_tickets?user_id=eq.${me.id}").length())
            assertEquals(0, rows("live_class_participants?live_class_id=eq.$secret").length())
            assertEquals(0, rows("live_classes?host_id=eq.${me.id}").length())
        } finally {
            payments(true); setting("platform_settings", "live_ticket_fee_type", "percentage")
        }
    }
}

/** Robolectric 4.18's legacy ImageDecoder shadow lacks API 35's nCreate(FileDescriptor, long, ...), which
 *  ImageView.setImageURI reaches for a content URI: this one reads the descriptor as a stream. */
@Implements(ImageDecoder::class, isInAndroidSdk = false)
class FdImageDecoder : ShadowImageDecoder() {
    /**
     * The replacement is a static member of the companion object, so it stands in for the static
     * native creator.
     */
    companion object {
        /**
         * The private stream-based creator of the base shadow is called by reflection. It gets a
         * stream over the descriptor, a fresh 8192-byte buffer and the same source. length and
         * preferAnimation are not used.
         */
        @JvmStatic @Implementation
        fun nCreate(fd: java.io.FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder? =
            ShadowImageDecoder::class.java.getDeclaredMethod("ImageDecoder_nCreateInputStream",
                java.io.InputStream::class.java, ByteArray::class.java, ImageDecoder.Source::class.java)
                .apply { isAccessible = true }.invoke(null, java.io.FileInputStream(fd), ByteArray(8192), src) as ImageDecoder?
    }
}
