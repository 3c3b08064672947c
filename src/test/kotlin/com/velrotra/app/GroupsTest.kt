/*
 * Robolectric tests for groups. They build state through server rpcs called with each user's own
 * access token, then drive the screens and check both what is shown and the rows left behind. The
 * screens are the Groups half of MainActivity's Chat tab, GroupCreateActivity, GroupChatActivity,
 * GroupInfoActivity, the admin-rights and member-permission screens, and GroupsActivity.
 * Navigation follows intents: started drains nextStarted until an activity of the wanted class
 * appears, and start turns that intent into a running activity. The document picker is answered
 * with content URIs served by TestFiles, and Peer opens a realtime socket as another device would.
 * The last tests check GroupRights directly and the server's own refusal of disallowed inserts and
 * rpcs.
 */
package com.velrotra.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Groups tab and creating a group, the group chat, group info, the rights
 *  screens and public groups; then the rules they rest on. */
class GroupsTest : AppTestBase() {
    /**
     * Permission requests are also started for a result; answerPicker skips intents with this
     * action.
     */
    private val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"

    /** An rpc called as [u], as the app would. */
    private fun rpcAs(u: User, fn: String, body: JSONObject): String =
        call("POST", "/rest/v1/rpc/$fn", body.toString(), u.session.accessToken)

    /** A group made by [owner] through create_group, with [invited] invited. */
    private fun group(owner: User, name: String, privacy: String = "private", send: String = "all",
                      vararg invited: User): String =
        rpcAs(owner, "create_group", JSONObject().put("p_name", name).put("p_description", "About $name")
            .put("p_privacy", privacy).put("p_send_permission", send).put("p_avatar_url", JSONObject.NULL)
            .put("p_member_ids", JSONArray(invited.map { it.id }))).trim('"')

    /**
     * Accepting an invitation as u; until then the membership stays pending.
     */
    private fun accept(u: User, g: String) =
        rpcAs(u, "respond_group_invite", JSONObject().put("p_group", g).put("p_accept", true))

    /**
     * Inserts a message row straight into group_messages with u as sender. Callers parse the
     * answer as an array of inserted rows.
     */
    private fun say(u: User, g: String, text: String) = rest("POST", "group_messages",
        JSONObject().put("group_id", g).put("sender_id", u.id).put("content", text).toString())

    /** Clicks the shown view under [root] described as [desc] (the icon buttons). */
    private fun clickDesc(root: View, desc: String) =
        views(root).first { it.isShown && it.contentDescription?.toString() == desc }.performClick()

    /** The shown field under [root] whose hint is [hint]. */
    private fun field(root: View, hint: String): EditText =
        views(root).first { it.isShown && it is EditText && it.hint?.toString() == hint } as EditText

    /** A file the picker hands back, served by [TestFiles]. */
    private fun pickedFile(name: String, bytes: ByteArray): Uri {
        // Registers TestFiles under its authority, so name, size and type queries on the URI are
        // answered.
        Robolectric.setupContentProvider(TestFiles::class.java, TestFiles.AUTHORITY)
        // The bytes go to a cache-dir file of the same name, which TestFiles finds by the URI's
        // last segment.
        val file = java.io.File(app.cacheDir, name).apply { writeBytes(bytes) }
        val uri = Uri.parse("content://${TestFiles.AUTHORITY}/$name")
        // Lets the content resolver open the URI as a stream of that file.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    /** Answers the document picker [from] opened last with [uris]. */
    private fun answerPicker(from: android.app.Activity, vararg uris: Uri) {
        // Takes started-for-result intents until one is not a permission request. The sequence
        // ends at null, so first throws if no picker was opened.
        val asked = generateSequence { shadowOf(from).nextStartedActivityForResult }.first { it.intent.action != PERMISSIONS }
        // The first URI always goes in data.
        val data = Intent().setData(uris[0])
        // With more than one, clipData lists all of them: the first through newRawUri, the rest as
        // added items. For two picks, data is photo.png and the clip holds photo.png then
        // notes.pdf.
        if (uris.size > 1) data.clipData = android.content.ClipData.newRawUri("", uris[0])
            .also { c -> uris.drop(1).forEach { c.addItem(android.content.ClipData.Item(it)) } }
        // Delivers RESULT_OK for the picker's own intent, the way the activity expects.
        shadowOf(from).receiveResult(asked.intent, android.app.Activity.RESULT_OK, data)
    }

    /** The next activity of class [cls] started (after [from]'s last look), skipping permission requests. */
    private fun started(from: android.app.Activity, cls: Class<*>): Intent {
        var found: Intent? = null
        waitUntil("${cls.simpleName} started") {
            // Each poll drains nextStarted, so intents of other classes seen on the way are
            // consumed.
            found = generateSequence { nextStarted(from) }.firstOrNull { it.component?.className == cls.name }; found != null }
        return found!!
    }

    /** Picks [who] in the people sheet (searching by name) and confirms with [action]. */
    private fun pickInSheet(who: User, action: String) {
        val sheet = lastDialog()
        // Searches by the part after the first space: "Kemi Create123" becomes "Create123".
        field(sheet, "Search people").setText(who.name.substringAfter(' '))
        // Gives the search field's delayed query time to run.
        idle(300)
        waitUntil("${who.name} in the picker") { texts(sheet).contains(who.name) }
        clickText(sheet, who.name)
        clickText(sheet, action)
        idle()
    }

    /** MainActivity on its Chat tab, switched to Groups: the activity and the tab's view. */
    private fun groupsTab(): Pair<MainActivity, View> {
        val m = main("chat")
        // The tab's view, in which tabGroups switches the list to groups.
        val f = m.supportFragmentManager.findFragmentByTag("chat")!!.requireView()
        f.findViewById<View>(R.id.tabGroups)!!.performClick()
        return m to f
    }

    /** MainActivity's Chat tab → Groups → a tap on [name]: the group chat it opens. */
    private fun openFromTab(name: String): GroupChatActivity {
        val (m, f) = groupsTab()
        // The list is filled asynchronously, so the wait lays it out on every poll.
        val list = f.findViewById<RecyclerView>(R.id.list)!!
        waitUntil("$name in the list") { rowTexts(list).any { it.firstOrNull() == name } }
        clickText(list, name)
        return start<GroupChatActivity>(started(m, GroupChatActivity::class.java))
    }

    /** The chat's message list, laid out. */
    private fun chatList(a: GroupChatActivity): RecyclerView =
        views(a.window.decorView).first { it is RecyclerView }.let { it as RecyclerView }.also { rowTexts(it) }

    /** The chat's texts, once the debounced reloads due by now have run. */
    private fun chatTexts(a: GroupChatActivity): List<String> { idle(300); return texts(chatList(a)) }

    /** Long-presses the message whose text is [text] and returns the actions sheet. */
    private fun longPress(a: GroupChatActivity, text: String): View {
        // Long-press on the TextView holding exactly that text opens the message's actions sheet.
        views(chatList(a)).first { it is TextView && it.text.toString() == text }.performLongClick()
        idle()
        return lastDialog()
    }

    /** The texts of a RecyclerView's laid-out rows. */
    private fun rowTexts(list: RecyclerView): List<List<String>> {
        // Measured and laid out at 1080 by 4000, so rows are bound even without a real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // The first text of each row is dropped, so index 0 is the group name.
        return (0 until list.childCount).map { texts(list.getChildAt(it)).drop(1) } // after the avatar's initial
    }

    @Test
    fun groupsTabListsInvitesFirstWithTheUnreadBadgeAndFilters() {
        val me = newUser(); val other = newUser("Bola Ade")
        // One group of my own, one invitation, and one joined group with two unread messages.
        group(me, "Chess club")
        group(other, "Maths circle", "private", "all", me)
        val active = group(other, "Physics lab", "private", "all", me)
        accept(me, active)
        say(other, active, "Test tomorrow"); say(other, active, "Bring a pen")
        signIn(me)
        val (m, f) = groupsTab()
        val list = f.findViewById<RecyclerView>(R.id.list)!!
        waitUntil("the groups") { list.adapter!!.itemCount == 3 }
        val rows = rowTexts(list)
        // The invitation comes first, with its invite text and button.
        assertEquals(listOf("Maths circle", "You're invited to join"), rows[0].take(2))
        assertTrue(rows[0].contains("Invite"))
        // The joined group previews the latest message with its sender's name; its unread count
        // reads 2.
        assertEquals(listOf("Physics lab", "Bola Ade: Bring a pen"), rows[1].take(2))
        assertTrue(rows[1].contains("2"))
        assertEquals("Chess club", rows[2][0])
        val badge = f.findViewById<TextView>(R.id.groupsBadge)!!
        assertEquals(View.VISIBLE, badge.visibility); assertEquals("2", badge.text.toString())
        f.findViewById<EditText>(R.id.search)!!.setText("phys")
        // Filtering "phys" is applied without a wait and matches regardless of case.
        assertEquals(listOf("Physics lab"), rowTexts(list).map { it[0] })
        // A tap opens the group's chat.
        clickText(list, "Physics lab")
        assertEquals(active, started(m, GroupChatActivity::class.java).getStringExtra("group_id"))
    }

    @Test
    fun creatingAGroupWithPhotoAndMembersThenEditingIt() {
        // The nanoTime suffix makes the surname unique for the people search.
        val me = newUser(); val friend = newUser("Kemi Create${System.nanoTime()}")
        signIn(me)
        val (m, f) = groupsTab()
        f.findViewById<View>(R.id.newChat)!!.performClick()
        val a = start<GroupCreateActivity>(started(m, GroupCreateActivity::class.java))
        val root = a.window.decorView
        field(root, "Group name").setText("Robotics")
        field(root, "What is this group about? (optional)").setText("We build robots")
        // These choices are saved as privacy public_request and send_permission admin.
        clickText(root, "Public, with approval")
        clickText(root, "Only admins can send")
        // The photo, through the picker, goes to the upload stand-in.
        clickText(root, "?")
        answerPicker(a, pickedFile("logo.png", byteArrayOf(1, 2, 3, 4)))
        clickText(root, "Add members")
        pickInSheet(friend, "Add to group")
        assertTrue(texts(root).contains(friend.name))
        clickText(root, "Create group")
        waitUntil("the group") { rows("groups?created_by=eq.${me.id}").length() == 1 }
        val g = rows("groups?created_by=eq.${me.id}").getJSONObject(0)
        assertEquals(listOf("Robotics", "We build robots", "public_request", "admin"),
            listOf(g["name"], g["description"], g["privacy"], g["send_permission"]))
        // The chosen photo is uploaded; the saved URL starts with the configured upload URL.
        assertTrue(g.getString("avatar_url").startsWith(BuildConfig.CLOUDINARY_URL))
        // An added member is only invited: their membership is pending.
        assertEquals("pending", rows("group_members?group_id=eq.${g["id"]}&user_id=eq.${friend.id}").getJSONObject(0)["status"])
        val chat = start<GroupChatActivity>(started(a, GroupChatActivity::class.java))
        // Creating opens the new group's chat and finishes the form.
        assertTrue(a.isFinishing)
        // Editing from the chat's menu: the form comes back filled; a new name and privacy are saved.
        waitUntil("the chat") { texts(chat.window.decorView).contains("1 member") }
        clickDesc(chat.window.decorView, "More"); idle()
        clickText(lastDialog(), "Edit group")
        val e = start<GroupCreateActivity>(started(chat, GroupCreateActivity::class.java))
        waitUntil("the form") { field(e.window.decorView, "Group name").text.toString() == "Robotics" }
        field(e.window.decorView, "Group name").setText("Robotics club")
        clickText(e.window.decorView, "Private")
        clickText(e.window.decorView, "Save changes")
        waitUntil("the update") { rows("groups?id=eq.${g["id"]}").getJSONObject(0)["name"] == "Robotics club" }
        val u = rows("groups?id=eq.${g["id"]}").getJSONObject(0)
        // Only the edited fields change: send permission and photo keep their earlier values.
        assertEquals(listOf("private", "admin", g["avatar_url"]), listOf(u["privacy"], u["send_permission"], u["avatar_url"]))
    }

    @Test
    fun groupChatShowsDaysSendsMentionsRepliesReactsCopiesForwardsAndDeletes() {
        val me = newUser(); val bola = newUser("Bola Chat${System.nanoTime()}")
        val g = group(me, "Study group", "private", "all", bola)
        accept(bola, g)
        // The inserted row is copied before its id is used.
        val old = JSONObject(JSONArray(say(bola, g, "Yesterday's notes")).getJSONObject(0).toString())
        // Backdating the message makes the chat show a separate day heading above it.
        rest("PATCH", "group_messages?id=eq.${old["id"]}", JSONObject().put("created_at", "2001-02-03T10:00:00Z").toString())
        val hello = JSONArray(say(bola, g, "Hello team")).getJSONObject(0)
        signIn(me)
        val a = openFromTab("Study group")
        waitUntil("the messages") { chatTexts(a).contains("Hello team") }
        val shown = chatTexts(a)
        assertTrue(shown.containsAll(listOf("3 Feb 2001", "Today", "Yesterday's notes", "Hello team", bola.name)))
        // Creating a group leaves a system message ending "created the group".
        assertTrue(shown.any { it.endsWith("created the group") })
        // Opening the chat marks it read, so last_read_at is set on my membership.
        waitUntil("the read mark") { !rows("group_members?group_id=eq.$g&user_id=eq.${me.id}").getJSONObject(0).isNull("last_read_at") }
        // A mention picked from the search, then sent: the row, its mention and Bola's notification.
        val input = field(a.window.decorView, "Message")
        // "@" and the first four letters of Bola's name start a mention search.
        input.append("Hi @" + bola.name.take(4))
        idle(200)
        // A shown, clickable view whose texts include Bola's full name is the search hit.
        val hit = { views(a.window.decorView).firstOrNull { it.isShown && it.hasOnClickListeners() && texts(it).contains(bola.name) } }
        waitUntil("the mention hit") { hit() != null }
        hit()!!.performClick()
        // Picking the hit replaces the partial name with the full name plus a space.
        assertEquals("Hi @${bola.name} ", input.text.toString())
        input.append("see you")
        clickDesc(a.window.decorView, "Send")
        // The mention is stored in content_mentions and makes one mention notification for Bola.
        waitUntil("the mention notification") { rows("notifications?user_id=eq.${bola.id}&type=eq.mention").length() == 1 }
        val sent = rows("group_messages?group_id=eq.$g&sender_id=eq.${me.id}&is_system=eq.false").getJSONObject(0)
        assertEquals("Hi @${bola.name} see you", sent["content"])
        assertEquals(bola.name, rows("content_mentions?content_id=eq.${sent["id"]}").getJSONObject(0)["target_label"])
        // Reply to Bola's message.
        clickText(longPress(a, "Hello team"), "Reply")
        // Reply shows a bar naming whose message is being answered.
        assertTrue(texts(a.window.decorView).contains("Replying to ${bola.name}"))
        input.append("On it")
        clickDesc(a.window.decorView, "Send")
        waitUntil("the reply") { rows("group_messages?group_id=eq.$g&content=eq.On%20it").length() == 1 }
        // The reply row points at Hello team through reply_to_id.
        assertEquals(hello["id"].toString(), rows("group_messages?group_id=eq.$g&content=eq.On%20it").getJSONObject(0)["reply_to_id"])
        // "Hello team" now appears twice: the original and the quote in the reply.
        waitUntil("the quote") { chatTexts(a).count { it == "Hello team" } == 2 }
        // A reaction, a copy and a forward.
        clickText(longPress(a, "Hello team"), "\uD83D\uDC4D")
        // The reaction shows as a chip with its emoji and count 1.
        waitUntil("the reaction") { chatTexts(a).contains("\uD83D\uDC4D 1") }
        assertEquals("\uD83D\uDC4D", rows("group_message_reactions?message_id=eq.${hello["id"]}").getJSONObject(0)["emoji"])
        clickText(longPress(a, "Yesterday's notes"), "Copy")
        val clip = app.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Yesterday's notes", clip.getItemAt(0).text.toString())
        clickText(longPress(a, "Yesterday's notes"), "Forward")
        // Forward opens NewChatActivity with the text in fwd_content.
        val fwd = started(a, NewChatActivity::class.java)
        assertEquals("Yesterday's notes", fwd.getStringExtra("fwd_content"))
        // Deleting my message, after the confirmation.
        clickText(longPress(a, "On it"), "Delete")
        clickText(lastDialog(), "Delete")
        // Delete asks for confirmation, then removes the row on the server and from the list.
        waitUntil("the deletion") { rows("group_messages?group_id=eq.$g&content=eq.On%20it").length() == 0 && !chatTexts(a).contains("On it") }
        // Bola's new message arrives by realtime.
        say(bola, g, "Live one")
        waitUntil("the realtime message") { chatTexts(a).contains("Live one") }
    }

    @Test
    fun groupChatSendsFilesWithProgressAndVoiceNotesThatPlay() {
        val me = newUser(); val bola = newUser("Bola Files")
        val g = group(me, "Lab reports", "private", "all", bola)
        accept(bola, g)
        signIn(me)
        val a = openFromTab("Lab reports")
        // A "joined the group" system message shows the chat has loaded.
        waitUntil("the chat") { chatTexts(a).any { it.endsWith("joined the group") } }
        // Two files from the picker, with a caption on the first.
        clickDesc(a.window.decorView, "Attach")
        // Two files picked at once: a 3000-byte png and a 2000-byte pdf.
        answerPicker(a, pickedFile("photo.png", ByteArray(3000) { it.toByte() }), pickedFile("notes.pdf", ByteArray(2000)))
        field(a.window.decorView, "Message").append("Results")
        clickDesc(a.window.decorView, "Send")
        // Each file becomes its own message.
        waitUntil("both files") { rows("group_messages?group_id=eq.$g&file_url=not.is.null").length() == 2 }
        val files = rows("group_messages?group_id=eq.$g&file_url=not.is.null&order=id")
        // The caption goes on the first file only; the second has empty content.
        assertEquals(listOf("image", "Results", "pdf", ""), listOf(files.getJSONObject(0)["file_type"], files.getJSONObject(0)["content"],
            files.getJSONObject(1)["file_type"], files.getJSONObject(1)["content"]))
        // When all uploads end, the bar is hidden with its progress left at 100.
        waitUntil("the file rows") { chatTexts(a).containsAll(listOf("Results", "notes.pdf")) && a.uploadBar.visibility == View.GONE }
        assertEquals(100, a.uploadBar.progress)
        // A voice note: the microphone writes the recording, which is uploaded and sent as audio.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        clickDesc(a.window.decorView, "Record a voice note")
        // recorder is a lazy property: the field recorder$delegate holds the Lazy, and value gives
        // the VoiceNoteRecorder.
        val recorder = GroupChatActivity::class.java.getDeclaredField("recorder\$delegate").apply { isAccessible = true }
            .get(a).let { (it as Lazy<*>).value as VoiceNoteRecorder }
        (VoiceNoteRecorder::class.java.getDeclaredField("file").apply { isAccessible = true }.get(recorder) as java.io.File)
            .writeBytes(ByteArray(4000) { 7 })
        // Over two seconds pass while recording, so the stored duration is at least 1.
        idle(2_000); Thread.sleep(900)
        clickDesc(a.window.decorView, "Send voice note")
        waitUntil("the voice note") { rows("group_messages?group_id=eq.$g&file_type=eq.audio").length() == 1 }
        val voice = rows("group_messages?group_id=eq.$g&file_type=eq.audio").getJSONObject(0)
        assertEquals("voice-note.m4a", voice["file_name"]); assertTrue(voice.getInt("file_duration") >= 1)
        // Playback through GroupAudio flips the row's button.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
            org.robolectric.shadows.util.DataSource.toDataSource(voice.getString("file_url")),
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3_000, 0))
        waitUntil("the play button") { chatTexts(a); views(chatList(a)).any { it.contentDescription == "Play" } }
        views(chatList(a)).first { it.contentDescription == "Play" }.performClick()
        // While playing, the row's button changes from Play to Pause.
        waitUntil("playing") { idle(10); chatList(a); views(chatList(a)).any { it.contentDescription == "Pause" } }
        assertEquals(true, GroupAudio.playing)
        // Stopped so playback does not carry into later tests.
        GroupAudio.stop()
    }

    /** A realtime socket as another device would open it, recording what it receives. */
    private class Peer(u: User, val topic: String) : okhttp3.WebSocketListener() {
        /**
         * onMessage runs on OkHttp's thread while the test reads, so the list must allow
         * concurrent access.
         */
        val got = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
        /**
         * Swapping "http" for "ws" turns http into ws and https into wss, on the realtime
         * websocket path.
         */
        val ws: okhttp3.WebSocket = okhttp3.OkHttpClient().newWebSocket(okhttp3.Request.Builder().url(BuildConfig.SUPABASE_URL
            .replace("http", "ws") + "/realtime/v1/websocket?apikey=${BuildConfig.SUPABASE_ANON_KEY}&vsn=1.0.0").build(), this)
        /**
         * Joins the topic with the user's token as soon as the socket is made.
         */
        init { send("phx_join", JSONObject().put("config", JSONObject()).put("access_token", u.session.accessToken)) }
        /**
         * Each frame is a JSON envelope of topic, event, payload and ref.
         */
        fun send(event: String, payload: JSONObject) =
            ws.send(JSONObject().put("topic", topic).put("event", event).put("payload", payload).put("ref", "1").toString())
        /**
         * Every frame is kept, join replies included; tests filter by event.
         */
        override fun onMessage(webSocket: okhttp3.WebSocket, text: String) { got.add(JSONObject(text)) }
    }

    @Test
    fun groupChatShowsWhoIsTypingSendsMyTypingAndKeepsDrafts() {
        val me = newUser(); val bola = newUser("Bola Typing")
        val g = group(me, "Debate team", "private", "all", bola)
        accept(bola, g)
        signIn(me)
        val a = openFromTab("Debate team")
        waitUntil("the chat") { texts(a.window.decorView).contains("2 members") }
        // The typing topic is named after the group id.
        val peer = Peer(bola, "realtime:gc-typing-$g")
        fun typing() = peer.send("broadcast", JSONObject().put("type", "broadcast").put("event", "typing")
            .put("payload", JSONObject().put("user", bola.id).put("name", bola.name).put("typing", true)))
        // The ping is resent on each poll, since the hint disappears without fresh pings.
        waitUntil("Bola typing") { typing(); Thread.sleep(50); idle(); texts(a.window.decorView).contains("Bola is typing…") }
        // No fresh ping for 5 s: the hint goes.
        waitUntil("the hint gone") { idle(1_000); texts(a.window.decorView).contains("2 members") }
        // My own typing reaches the others, and the half-written text is kept for next time.
        val input = field(a.window.decorView, "Message")
        input.append("Half a thought")
        // My typing shows up in the broadcast's inner payload with my id and typing true.
        waitUntil("my typing") { peer.got.any { it.optString("event") == "broadcast" &&
            it.getJSONObject("payload").getJSONObject("payload").let { p -> p["user"] == me.id && p["typing"] == true } } }
        peer.ws.close(1000, null)
        // Closing the chat with text in the box keeps that text as a draft.
        a.finish(); idle()
        val again = openFromTab("Debate team")
        waitUntil("the composer") { idle(); views(again.window.decorView).any { it.isShown && it is EditText } }
        assertEquals("Half a thought", field(again.window.decorView, "Message").text.toString())
    }

    @Test
    fun adminsAnswerJoinRequestsAndInviteesAcceptFromTheBanner() {
        val me = newUser(); val ria = newUser("Ria Request"); val sam = newUser("Sam Request"); val ivy = newUser("Ivy Invitee")
        // Asking to join needs approval, and Ivy is invited.
        val g = group(me, "Open mic", "public_request", "all", ivy)
        // join_group answers "requested" for such a group.
        assertEquals("requested", rpcAs(ria, "join_group", JSONObject().put("p_group", g)).trim('"'))
        rpcAs(sam, "join_group", JSONObject().put("p_group", g))
        signIn(me)
        val a = openFromTab("Open mic")
        waitUntil("the requests bar") { texts(a.window.decorView).contains("2 join requests waiting") }
        clickText(a.window.decorView, "Review")
        val sheet = lastDialog()
        // Picks the last view that holds both the person's name and a button with that
        // description, then clicks the button inside it.
        fun answer(who: User, desc: String) =
            views(sheet).last { v -> texts(v).contains(who.name) && views(v).any { it.contentDescription == desc } }.let { clickDesc(it, desc) }
        answer(ria, "Approve")
        waitUntil("Ria in") { rows("group_members?group_id=eq.$g&user_id=eq.${ria.id}&status=eq.active").length() == 1 }
        // Approving redraws the sheet without Ria.
        waitUntil("the sheet redrawn") { !texts(sheet).contains(ria.name) }
        answer(sam, "Decline")
        waitUntil("Sam declined") { rows("group_join_requests?group_id=eq.$g&user_id=eq.${sam.id}").getJSONObject(0)["status"] == "declined" }
        // With no requests left, the sheet says so and the chat's waiting bar is gone.
        waitUntil("the bar gone") { texts(sheet).contains("No pending requests") && !texts(a.window.decorView).any { it.endsWith("waiting") } }
        // A declined asker gets no membership row.
        assertEquals(0, rows("group_members?group_id=eq.$g&user_id=eq.${sam.id}").length())
        // The invitee sees the banner instead of the messages, and accepting lets them write.
        a.finish()
        signIn(ivy)
        val b = openFromTab("Open mic")
        waitUntil("the banner") { texts(b.window.decorView).contains("You're invited to join Open mic") }
        assertTrue(texts(b.window.decorView).contains("Accept the invitation to send messages."))
        // An invitee sees the invitation banner and no messages.
        assertTrue(chatTexts(b).isEmpty())
        clickText(b.window.decorView, "Accept")
        waitUntil("Ivy in") { rows("group_members?group_id=eq.$g&user_id=eq.${ivy.id}").getJSONObject(0)["status"] == "active" }
        // Accepting posts a joined message and shows the composer.
        waitUntil("the messages") { chatTexts(b).contains("Ivy Invitee joined the group") && field(b.window.decorView, "Message").isShown }
    }

    /** Group info, opened from the chat's header as its owner. */
    private fun infoFromChat(name: String): GroupInfoActivity {
        val a = openFromTab(name)
        // The header's count, such as "1 member" or "3 members", shows the chat is ready; tapping
        // the group name opens its info.
        waitUntil("the header") { views(a.window.decorView).any { it.isShown && it is TextView && it.text.toString().matches(Regex("\\d+ members?")) } }
        clickText(a.window.decorView, name)
        return start<GroupInfoActivity>(started(a, GroupInfoActivity::class.java))
    }

    @Test
    fun groupInfoListsMembersWithTagsAndRolesAndManagesThem() {
        val me = newUser(); val ada = newUser("Ada Admin"); val ben = newUser("Ben Member"); val cy = newUser("Cy Invited")
        val dee = newUser("Dee New${System.nanoTime()}")
        val g = group(me, "Book club", "private", "all", ada, ben, cy)
        accept(ada, g); accept(ben, g)
        rpcAs(me, "set_group_member_role", JSONObject().put("p_group", g).put("p_user", ada.id).put("p_role", "admin"))
        signIn(me)
        val info = infoFromChat("Book club")
        val root = info.window.decorView
        // Active members are counted: me, Ada and Ben make 3. Cy is only invited and is listed
        // under Invited · 1.
        waitUntil("the members") { texts(root).contains("Members · 3") }
        val t = texts(root)
        assertTrue(t.containsAll(listOf("Private group · 3 members", "About Book club", "${me.name} (You)", "Owner", "Ada Admin", "Admin",
            "Ben Member", "Invited · 1", "Cy Invited", "Invited", "Edit group", "Add members", "Delete group for everyone")))
        // A tap on a member's name opens their actions menu.
        fun menu(who: String): View { clickText(root, who); idle(); return lastDialog() }
        // Invite Dee, take Cy's invitation back.
        clickText(root, "Add members")
        pickInSheet(dee, "Add to group")
        // An added member is pending until they accept.
        waitUntil("Dee invited") { rows("group_members?group_id=eq.$g&user_id=eq.${dee.id}&status=eq.pending").length() == 1 }
        waitUntil("Dee listed") { idle(300); texts(root).contains(dee.name) }
        clickText(menu("Cy Invited"), "Cancel invitation")
        // Cancelling an invitation deletes the membership row.
        waitUntil("Cy's invitation gone") { rows("group_members?group_id=eq.$g&user_id=eq.${cy.id}").length() == 0 }
        // Tag Ben, then make him an admin; remove Ada.
        clickText(menu("Ben Member"), "Add Member Tag")
        field(lastDialog(), "Add a short tag").setText("Treasurer")
        clickText(lastDialog(), "Save")
        waitUntil("the tag") { idle(300); texts(root).contains("Treasurer") }
        // The tag is saved on the membership row.
        assertEquals("Treasurer", rows("group_members?group_id=eq.$g&user_id=eq.${ben.id}").getJSONObject(0)["tag"])
        clickText(menu("Ben Member"), "Promote to admin")
        waitUntil("Ben promoted") { rows("group_members?group_id=eq.$g&user_id=eq.${ben.id}").getJSONObject(0)["role"] == "admin" }
        clickText(menu("Ada Admin"), "Remove from group")
        // Removing deletes the membership row and drops the name from the list.
        waitUntil("Ada removed") { idle(300); rows("group_members?group_id=eq.$g&user_id=eq.${ada.id}").length() == 0 && !texts(root).contains("Ada Admin") }
        // The member menu's other entries open what they name.
        clickText(menu("Ben Member"), "Send Message")
        // Each entry opens its activity for that member's id.
        assertEquals(ben.id, started(info, ChatActivity::class.java).getStringExtra("id"))
        clickText(menu("Ben Member"), "View profile")
        started(info, ViewProfileActivity::class.java)
        clickText(menu("Ben Member"), "Edit admin rights")
        assertEquals(ben.id, started(info, GroupAdminRightsActivity::class.java).getStringExtra("user_id"))
    }

    @Test
    fun leavingAndDeletingFromGroupInfoReturnToTheGroupsList() {
        val me = newUser(); val ben = newUser("Ben Leaver")
        val g = group(me, "Choir", "private", "all", ben)
        accept(ben, g)
        // A draft is stored for the group before Ben leaves.
        GroupUi.setDraft(app, g, "unsent")
        signIn(ben)
        val info = infoFromChat("Choir")
        waitUntil("the info") { texts(info.window.decorView).contains("Exit group") }
        // A member who is not the owner gets no delete option.
        assertTrue(!texts(info.window.decorView).contains("Delete group for everyone"))
        clickText(info.window.decorView, "Exit group")
        clickText(lastDialog(), "Exit group")
        waitUntil("Ben out") { rows("group_members?group_id=eq.$g&user_id=eq.${ben.id}").length() == 0 }
        started(info, GroupsActivity::class.java)
        assertTrue(info.isFinishing)
        // Leaving clears the draft for that group.
        assertEquals("", GroupUi.draft(app, g))
        // Leaving posts a system message into the group.
        assertTrue(rows("group_messages?group_id=eq.$g&is_system=eq.true").toString().contains("Ben Leaver left the group"))
        // The owner deletes it for everyone.
        signIn(me)
        val mine = infoFromChat("Choir")
        waitUntil("the info") { texts(mine.window.decorView).contains("Delete group for everyone") }
        clickText(mine.window.decorView, "Delete group for everyone")
        clickText(lastDialog(), "Delete group")
        // Deleting removes the group row itself.
        waitUntil("the group gone") { rows("groups?id=eq.$g").length() == 0 }
        started(mine, GroupsActivity::class.java)
        assertTrue(mine.isFinishing)
    }

    @Test
    fun adminRightsAndMemberPermissionsAreSavedFromTheirScreens() {
        val me = newUser(); val ada = newUser("Ada Rights"); val ben = newUser("Ben Perms")
        val g = group(me, "Drama", "private", "all", ada, ben)
        accept(ada, g); accept(ben, g)
        rpcAs(me, "set_group_member_role", JSONObject().put("p_group", g).put("p_user", ada.id).put("p_role", "admin"))
        signIn(me)
        val info = infoFromChat("Drama")
        waitUntil("the members") { texts(info.window.decorView).contains("Ada Rights") }
        clickText(info.window.decorView, "Ada Rights"); idle()
        clickText(lastDialog(), "Edit admin rights")
        val r = start<GroupAdminRightsActivity>(started(info, GroupAdminRightsActivity::class.java))
        waitUntil("the rights") { texts(r.window.decorView).contains("Delete Messages") }
        // Turns Delete Messages off; the other rights keep their on state.
        clickText(r.window.decorView, "Delete Messages")
        // The field hinted "Admin" holds the admin's tag.
        field(r.window.decorView, "Admin").setText("Moderator")
        // The preview shows the name with the new tag.
        assertTrue(texts(r.window.decorView).contains("Ada Rights   Moderator"))
        clickDesc(r.window.decorView, "Save")
        waitUntil("the rights saved") { rows("group_members?group_id=eq.$g&user_id=eq.${ada.id}").getJSONObject(0)["tag"] == "Moderator" }
        val rights = rows("group_members?group_id=eq.$g&user_id=eq.${ada.id}").getJSONObject(0).getJSONObject("admin_rights")
        assertEquals(false, rights["delete_messages"]); assertEquals(true, rights["ban_users"])
        // Dismissing an admin makes them a member again.
        val r2 = start<GroupAdminRightsActivity>(android.content.Intent(app, GroupAdminRightsActivity::class.java)
            .putExtra("group_id", g).putExtra("user_id", ada.id))
        waitUntil("the rights") { texts(r2.window.decorView).contains("Dismiss admin") }
        clickText(r2.window.decorView, "Dismiss admin")
        clickText(lastDialog(), "Dismiss admin")
        // Dismissing sets the role back to member.
        waitUntil("Ada a member") { rows("group_members?group_id=eq.$g&user_id=eq.${ada.id}").getJSONObject(0)["role"] == "member" }
        // Restricting Ben's media for a day.
        clickText(info.window.decorView, "Ben Perms"); idle()
        clickText(lastDialog(), "Change permissions")
        val p = start<GroupMemberPermissionsActivity>(started(info, GroupMemberPermissionsActivity::class.java))
        waitUntil("the permissions") { texts(p.window.decorView).contains("Send Media") }
        clickText(p.window.decorView, "Send Media")
        // One day of restriction is stored as restricted_until.
        clickText(p.window.decorView, "1 day")
        clickDesc(p.window.decorView, "Save")
        waitUntil("the permissions saved") { !rows("group_members?group_id=eq.$g&user_id=eq.${ben.id}").getJSONObject(0).isNull("restricted_until") }
        val ben1 = rows("group_members?group_id=eq.$g&user_id=eq.${ben.id}").getJSONObject(0)
        assertEquals(false, ben1.getJSONObject("member_perms")["send_media"])
        val left = Ui.parseIso(ben1.getString("restricted_until")) - System.currentTimeMillis()
        // restricted_until must be about a day from now; the 23 to 25 hour window allows for
        // timing.
        assertTrue("$left", left in 23 * 3_600_000L..25 * 3_600_000L)
    }

    @Test
    fun publicGroupsAreListedFromThePlusButtonAndJoined() {
        val owner = newUser(); val me = newUser()
        // A unique tag in every name, so the search finds only this test's groups.
        val tag = System.nanoTime().toString()
        val open = group(owner, "Open $tag", "public_open")
        val ask = group(owner, "Ask $tag", "public_request")
        // A private group is not listed among public ones.
        group(owner, "Hidden $tag")
        signIn(me)
        val m = main()
        m.findViewById<View>(R.id.plusButton)!!.performClick(); idle()
        assertTrue("Public groups you can join" in texts(lastDialog()))
        clickText(lastDialog(), "Groups")
        val a = start<GroupsActivity>(started(m, GroupsActivity::class.java))
        val root = a.window.decorView
        field(root, "Search groups").setText(tag)
        waitUntil("the groups") { texts(root).containsAll(listOf("Open $tag", "Ask $tag")) }
        assertTrue(!texts(root).contains("Hidden $tag"))
        // A group's row is a LinearLayout whose first text is its name's first letter and which
        // contains the name.
        fun rowOf(name: String) = views(root).first { it is android.widget.LinearLayout && texts(it).firstOrNull() == name.take(1) && texts(it).contains(name) }
        clickText(rowOf("Ask $tag"), "Request")
        waitUntil("requested") { texts(rowOf("Ask $tag")).contains("Requested") }
        // Request leaves one pending join request.
        assertEquals(1, rows("group_join_requests?group_id=eq.$ask&user_id=eq.${me.id}&status=eq.pending").length())
        clickText(rowOf("Open $tag"), "Join")
        assertEquals(open, started(a, GroupChatActivity::class.java).getStringExtra("group_id"))
        // Join on an open group makes me an active member at once and opens its chat.
        assertEquals(1, rows("group_members?group_id=eq.$open&user_id=eq.${me.id}&status=eq.active").length())
        // The row's button then reads Open.
        assertTrue(texts(rowOf("Open $tag")).contains("Open"))
    }

    @Test
    fun groupRightsGiveOwnersEverythingAdminsTheirRightsAndRestrictUntilTheEnd() {
        // Every text field of the person is set to the id.
        fun p(id: String) = GroupRepository.Person(id, id, null, null, id.take(1), null)
        // The asserts show that the member whose id matches this info's last argument counts as
        // owner.
        val info = GroupRepository.GroupInfo("g", "G", "", null, "all", "private", "owner")
        fun m(id: String, role: String = "member", status: String = "active", tag: String? = null,
              rights: Map<String, Boolean> = emptyMap(), perms: Map<String, Boolean> = emptyMap(), until: Long = 0L) =
            GroupRepository.Member(p(id), role, status, tag, rights, perms, until)
        // A fixed clock for the restriction checks.
        val now = 1_000_000L
        // Owner: every right, even with the member role; not while only invited.
        assertTrue(GroupRights.has(info, m("owner"), GroupRights.BAN_USERS))
        // The owner gets nothing while their membership is pending.
        assertTrue(!GroupRights.has(info, m("owner", status = "pending"), GroupRights.BAN_USERS))
        // Admins: a missing right allows, an explicit false denies; members have none.
        assertTrue(GroupRights.has(info, m("a", "admin"), GroupRights.INVITE_USERS))
        assertTrue(!GroupRights.has(info, m("a", "admin", rights = mapOf(GroupRights.INVITE_USERS to false)), GroupRights.INVITE_USERS))
        assertTrue(!GroupRights.has(info, m("b"), GroupRights.INVITE_USERS))
        // Restrictions: only members, only an explicit false, and only until their end.
        val muted = mapOf(GroupRights.SEND_MESSAGES to false)
        // until 0 applies the restriction with no end.
        assertTrue(GroupRights.restricted(m("b", perms = muted), GroupRights.SEND_MESSAGES, now))
        assertTrue(GroupRights.restricted(m("b", perms = muted, until = now + 1), GroupRights.SEND_MESSAGES, now))
        // Once until is past, the restriction is over.
        assertTrue(!GroupRights.restricted(m("b", perms = muted, until = now - 1), GroupRights.SEND_MESSAGES, now))
        assertTrue(!GroupRights.restricted(m("b", perms = muted), GroupRights.SEND_MEDIA, now))
        // Admins are never restricted by member permissions.
        assertTrue(!GroupRights.restricted(m("a", "admin", perms = muted), GroupRights.SEND_MESSAGES, now))
        // Tags: owner, then admin (blank shows "Admin"), then a member's own tag.
        assertEquals("Owner", GroupRights.tagOf(info, m("owner", "admin", tag = "Boss"))!!.text)
        // A blank admin tag shows "Admin".
        assertEquals("Admin", GroupRights.tagOf(info, m("a", "admin", tag = "  "))!!.text)
        assertEquals("Scribe", GroupRights.tagOf(info, m("b", tag = "Scribe"))!!.text)
        // A pending member has no tag.
        assertEquals(null, GroupRights.tagOf(info, m("b", status = "pending", tag = "Scribe")))
    }

    @Test
    fun sendPermissionAndRestrictionsDecideTheComposerAndTheServerAgrees() {
        val owner = newUser(); val mia = newUser("Mia Member")
        val quiet = group(owner, "Announcements", "private", "admin", mia)
        val muted = group(owner, "Muted room", "private", "all", mia)
        accept(mia, quiet); accept(mia, muted)
        // Inserts a message as Mia with her token, adding file_url when file is true. runCatching
        // keeps the failure for the checks below.
        fun insert(g: String, file: Boolean) = runCatching { call("POST", "/rest/v1/group_messages", JSONObject().put("group_id", g)
            .put("sender_id", mia.id).put("content", "x").apply { if (file) put("file_url", "https://f/x.png") }.toString(), mia.session.accessToken) }
        signIn(mia)
        // Only admins may send: a notice instead of the composer, and the server refuses too.
        val a = openFromTab("Announcements")
        waitUntil("the notice") { texts(a.window.decorView).contains("Only admins can send messages in this group.") }
        assertTrue(views(a.window.decorView).none { it.isShown && it is EditText })
        // The server refuses with 42501, PostgreSQL's insufficient-privilege code.
        assertTrue(insert(quiet, false).exceptionOrNull()!!.message!!.contains("42501"))
        a.finish()
        // Media restricted for an hour: text goes, files don't.
        rpcAs(owner, "set_member_permissions", JSONObject().put("p_group", muted).put("p_user", mia.id)
            .put("p_perms", JSONObject().put("send_media", false)).put("p_until", "2100-01-01T00:00:00Z"))
        val b = openFromTab("Muted room")
        waitUntil("the composer") { views(b.window.decorView).any { it.isShown && it is EditText } }
        // With media restricted, the composer has no Attach button.
        assertTrue(views(b.window.decorView).none { it.isShown && it.contentDescription == "Attach" })
        // Text is allowed and a message with a file is refused.
        assertTrue(insert(muted, false).isSuccess && insert(muted, true).isFailure)
        b.finish()
        // Messages restricted: the notice names the end; once it has passed, Mia writes again.
        rpcAs(owner, "set_member_permissions", JSONObject().put("p_group", muted).put("p_user", mia.id)
            .put("p_perms", JSONObject().put("send_messages", false)).put("p_until", "2100-01-01T00:00:00Z"))
        val c = openFromTab("Muted room")
        waitUntil("the restriction") { texts(c.window.decorView).any { it.startsWith("An admin has restricted your messages until") } }
        // With messages restricted, even text is refused.
        assertTrue(insert(muted, false).isFailure)
        c.finish()
        // Moving restricted_until into the past ends the restriction.
        rest("PATCH", "group_members?group_id=eq.$muted&user_id=eq.${mia.id}", JSONObject().put("restricted_until", "2001-01-01T00:00:00Z").toString())
        val d = openFromTab("Muted room")
        waitUntil("the composer back") { views(d.window.decorView).any { it.isShown && it.contentDescription == "Attach" } }
        // Files are accepted again.
        assertTrue(insert(muted, true).isSuccess)
    }

    @Test
    fun joinRequestsReachOnlyInvitersAndSkipPeopleAlreadyInvited() {
        val owner = newUser(); val ben = newUser("Ben Plain"); val ria = newUser("Ria Asks"); val ivo = newUser("Ivo Asks")
        val g = group(owner, "Science fair", "public_request", "all", ben)
        accept(ben, g)
        rpcAs(ria, "join_group", JSONObject().put("p_group", g))
        rpcAs(ivo, "join_group", JSONObject().put("p_group", g))
        // Ivo is invited as well: his request isn't listed, the invitation stands for it.
        rpcAs(owner, "invite_group_members", JSONObject().put("p_group", g).put("p_user_ids", JSONArray().put(ivo.id)))
        signIn(owner)
        val a = openFromTab("Science fair")
        // Only Ria's request counts: 1 waiting.
        waitUntil("the requests bar") { texts(a.window.decorView).contains("1 join request waiting") }
        a.finish()
        // A plain member neither sees the requests nor can answer them.
        signIn(ben)
        val b = openFromTab("Science fair")
        waitUntil("the chat") { chatTexts(b).any { it.endsWith("joined the group") } }
        assertTrue(texts(b.window.decorView).none { it.endsWith("waiting") })
        val request = rows("group_join_requests?group_id=eq.$g&user_id=eq.${ria.id}").getJSONObject(0)["id"]
        // A plain member's handle_join_request call fails, and the request stays pending.
        assertTrue(runCatching { rpcAs(ben, "handle_join_request", JSONObject().put("p_request", request).put("p_accept", true)) }.isFailure)
        assertEquals("pending", rows("group_join_requests?id=eq.$request").getJSONObject(0)["status"])
    }

}

/** The device's document store as the pickers see it: names, sizes and types of files in the cache
 *  dir (their bytes are registered with the content resolver). */
class TestFiles : ContentProvider() {
    /**
     * Maps a URI to the cache-dir file named by its last segment, as pickedFile writes it.
     */
    private fun file(uri: Uri) = java.io.File(context!!.cacheDir, uri.lastPathSegment!!)
    /**
     * Nothing to set up; the provider reads files on demand.
     */
    override fun onCreate() = true
    /**
     * The MIME type is chosen by extension; unknown ones are plain octet streams.
     */
    override fun getType(uri: Uri): String = when (uri.lastPathSegment!!.substringAfterLast('.')) {
        "png" -> "image/png"; "mp4" -> "video/mp4"; "pdf" -> "application/pdf"; "m4a" -> "audio/mp4"
        else -> "application/octet-stream"
    }
    /**
     * One row with the display name and the file's size in bytes.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
    /**
     * Writes are not supported: insert gives null, and update and delete change 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

    /**
     * pickedFile builds its content URIs with this authority and registers the provider under it.
     */
    companion object { const val AUTHORITY = "velrotra.testfiles" }
}
