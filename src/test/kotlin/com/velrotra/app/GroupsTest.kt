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

/** Jobs 33-37: the Groups tab and creating a group, the group chat, group info, the rights
 *  screens and public groups; then the rules they rest on. */
class GroupsTest : AppTestBase() {

    /** An rpc called as [u], as the app would. */
    private fun rpcAs(u: User, fn: String, body: JSONObject): String =
        call("POST", "/rest/v1/rpc/$fn", body.toString(), u.session.accessToken)

    /** A group made by [owner] through create_group, with [invited] invited. */
    private fun group(owner: User, name: String, privacy: String = "private", send: String = "all",
                      vararg invited: User): String =
        rpcAs(owner, "create_group", JSONObject().put("p_name", name).put("p_description", "About $name")
            .put("p_privacy", privacy).put("p_send_permission", send).put("p_avatar_url", JSONObject.NULL)
            .put("p_member_ids", JSONArray(invited.map { it.id }))).trim('"')

    private fun accept(u: User, g: String) =
        rpcAs(u, "respond_group_invite", JSONObject().put("p_group", g).put("p_accept", true))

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
        Robolectric.setupContentProvider(TestFiles::class.java, TestFiles.AUTHORITY)
        val file = java.io.File(app.cacheDir, name).apply { writeBytes(bytes) }
        val uri = Uri.parse("content://${TestFiles.AUTHORITY}/$name")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    /** Answers the document picker [from] opened last with [uri]. */
    private fun answerPicker(from: android.app.Activity, vararg uris: Uri) {
        val asked = shadowOf(from).nextStartedActivityForResult
        val data = Intent().setData(uris[0])
        if (uris.size > 1) data.clipData = android.content.ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(android.content.ClipData.Item(it)) } }
        shadowOf(from).receiveResult(asked.intent, android.app.Activity.RESULT_OK, data)
    }

    /** Picks [who] in the people sheet (searching by name) and confirms with [action]. */
    private fun pickInSheet(who: User, action: String) {
        val sheet = lastDialog()
        field(sheet, "Search people").setText(who.name.substringAfter(' '))
        idle(300)
        waitUntil("${who.name} in the picker") { texts(sheet).contains(who.name) }
        clickText(sheet, who.name)
        clickText(sheet, action)
        idle()
    }

    /** MainActivity's Chat tab → Groups → a tap on [name]: the group chat it opens. */
    private fun openFromTab(name: String): GroupChatActivity {
        val m = main("chat")
        val f = m.supportFragmentManager.findFragmentByTag("chat")!!.requireView()
        f.findViewById<View>(R.id.tabGroups)!!.performClick()
        val list = f.findViewById<RecyclerView>(R.id.list)!!
        waitUntil("$name in the list") { rowTexts(list).any { it.firstOrNull() == name } }
        clickText(list, name)
        return start<GroupChatActivity>(nextStarted(m)!!)
    }

    /** The chat's message list, laid out. */
    private fun chatList(a: GroupChatActivity): RecyclerView =
        views(a.window.decorView).first { it is RecyclerView }.let { it as RecyclerView }.also { rowTexts(it) }

    /** The chat's texts, once the debounced reloads due by now have run. */
    private fun chatTexts(a: GroupChatActivity): List<String> { idle(300); return texts(chatList(a)) }

    /** Long-presses the message whose text is [text] and returns the actions sheet. */
    private fun longPress(a: GroupChatActivity, text: String): View {
        views(chatList(a)).first { it is TextView && it.text.toString() == text }.performLongClick()
        idle()
        return lastDialog()
    }

    /** The texts of a RecyclerView's laid-out rows. */
    private fun rowTexts(list: RecyclerView): List<List<String>> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { texts(list.getChildAt(it)).drop(1) } // after the avatar's initial
    }

    @Test
    fun groupsTabListsInvitesFirstWithTheUnreadBadgeAndFilters() {
        val me = newUser(); val other = newUser("Bola Ade")
        val mine = group(me, "Chess club")
        val theirs = group(other, "Maths circle", "private", "all", me)
        val active = group(other, "Physics lab", "private", "all", me)
        accept(me, active)
        say(other, active, "Test tomorrow"); say(other, active, "Bring a pen")
        signIn(me)
        val m = main("chat")
        val f = m.supportFragmentManager.findFragmentByTag("chat")!!.requireView()
        f.findViewById<View>(R.id.tabGroups)!!.performClick()
        val list = f.findViewById<RecyclerView>(R.id.list)!!
        waitUntil("the groups") { list.adapter!!.itemCount == 3 }
        val rows = rowTexts(list)
        assertEquals(listOf("Maths circle", "You're invited to join"), rows[0].take(2))
        assertTrue(rows[0].contains("Invite"))
        assertEquals(listOf("Physics lab", "Bola Ade: Bring a pen"), rows[1].take(2))
        assertTrue(rows[1].contains("2"))
        assertEquals("Chess club", rows[2][0])
        val badge = f.findViewById<TextView>(R.id.groupsBadge)!!
        assertEquals(View.VISIBLE, badge.visibility); assertEquals("2", badge.text.toString())
        f.findViewById<EditText>(R.id.search)!!.setText("phys")
        assertEquals(listOf("Physics lab"), rowTexts(list).map { it[0] })
        // A tap opens the group's chat.
        clickText(list, "Physics lab")
        val open = nextStarted(m)!!
        assertEquals(GroupChatActivity::class.java.name, open.component!!.className)
        assertEquals(active, open.getStringExtra("group_id"))
        assertTrue(mine.isNotEmpty() && theirs.isNotEmpty())
    }

    @Test
    fun creatingAGroupWithPhotoAndMembersThenEditingIt() {
        val me = newUser(); val friend = newUser("Kemi Create${System.nanoTime()}")
        signIn(me)
        val m = main("chat")
        val f = m.supportFragmentManager.findFragmentByTag("chat")!!.requireView()
        f.findViewById<View>(R.id.tabGroups)!!.performClick()
        f.findViewById<View>(R.id.newChat)!!.performClick()
        val a = start<GroupCreateActivity>(nextStarted(m)!!)
        val root = a.window.decorView
        field(root, "Group name").setText("Robotics")
        field(root, "What is this group about? (optional)").setText("We build robots")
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
        assertTrue(g.getString("avatar_url").startsWith(BuildConfig.CLOUDINARY_URL))
        assertEquals("pending", rows("group_members?group_id=eq.${g["id"]}&user_id=eq.${friend.id}").getJSONObject(0)["status"])
        waitUntil("the chat opened") { a.isFinishing }
        val chat = nextStarted(a)!!
        assertEquals(GroupChatActivity::class.java.name, chat.component!!.className)
        assertEquals(g["id"], chat.getStringExtra("group_id"))
        // Editing: the form comes back filled; a new name and privacy are saved.
        val e = start<GroupCreateActivity>(Intent(app, GroupCreateActivity::class.java).putExtra("group_id", g.getString("id")))
        waitUntil("the form") { field(e.window.decorView, "Group name").text.toString() == "Robotics" }
        field(e.window.decorView, "Group name").setText("Robotics club")
        clickText(e.window.decorView, "Private")
        clickText(e.window.decorView, "Save changes")
        waitUntil("the update") { rows("groups?id=eq.${g["id"]}").getJSONObject(0)["name"] == "Robotics club" }
        val u = rows("groups?id=eq.${g["id"]}").getJSONObject(0)
        assertEquals(listOf("private", "admin", g["avatar_url"]), listOf(u["privacy"], u["send_permission"], u["avatar_url"]))
    }

    @Test
    fun groupChatShowsDaysSendsMentionsRepliesReactsCopiesForwardsAndDeletes() {
        val me = newUser(); val bola = newUser("Bola Chat${System.nanoTime()}")
        val g = group(me, "Study group", "private", "all", bola)
        accept(bola, g)
        val old = JSONObject(JSONArray(say(bola, g, "Yesterday's notes")).getJSONObject(0).toString())
        rest("PATCH", "group_messages?id=eq.${old["id"]}", JSONObject().put("created_at", "2001-02-03T10:00:00Z").toString())
        val hello = JSONArray(say(bola, g, "Hello team")).getJSONObject(0)
        signIn(me)
        val a = openFromTab("Study group")
        waitUntil("the messages") { chatTexts(a).contains("Hello team") }
        val shown = chatTexts(a)
        assertTrue(shown.containsAll(listOf("3 Feb 2001", "Today",
            "Yesterday's notes", "Hello team", bola.name)))
        assertTrue(shown.any { it.endsWith("created the group") })
        waitUntil("the read mark") { !rows("group_members?group_id=eq.$g&user_id=eq.${me.id}").getJSONObject(0).isNull("last_read_at") }
        // A mention picked from the search, then sent: the row, its mention and Bola's notification.
        val input = field(a.window.decorView, "Message")
        input.append("Hi @" + bola.name.take(4))
        idle(200)
        val hit = { views(a.window.decorView).firstOrNull { it.isShown && it.hasOnClickListeners() && texts(it).contains(bola.name) } }
        waitUntil("the mention hit") { hit() != null }
        hit()!!.performClick()
        assertEquals("Hi @${bola.name} ", input.text.toString())
        input.append("see you")
        clickDesc(a.window.decorView, "Send")
        waitUntil("the mention notification") { rows("notifications?user_id=eq.${bola.id}&type=eq.mention").length() == 1 }
        val sent = rows("group_messages?group_id=eq.$g&sender_id=eq.${me.id}").getJSONObject(0)
        assertEquals("Hi @${bola.name} see you", sent["content"])
        assertEquals(bola.name, rows("content_mentions?content_id=eq.${sent["id"]}").getJSONObject(0)["target_label"])
        // Reply to Bola's message.
        clickText(longPress(a, "Hello team"), "Reply")
        assertTrue(texts(a.window.decorView).contains("Replying to ${bola.name}"))
        input.append("On it")
        clickDesc(a.window.decorView, "Send")
        waitUntil("the reply") { rows("group_messages?group_id=eq.$g&content=eq.On%20it").length() == 1 }
        assertEquals(hello["id"].toString(), rows("group_messages?group_id=eq.$g&content=eq.On%20it").getJSONObject(0)["reply_to_id"])
        waitUntil("the quote") { chatTexts(a).count { it == "Hello team" } == 2 }
        // A reaction, a copy and a forward.
        clickText(longPress(a, "Hello team"), "\uD83D\uDC4D")
        waitUntil("the reaction") { chatTexts(a).contains("\uD83D\uDC4D 1") }
        assertEquals("\uD83D\uDC4D", rows("group_message_reactions?message_id=eq.${hello["id"]}").getJSONObject(0)["emoji"])
        clickText(longPress(a, "Yesterday's notes"), "Copy")
        val clip = app.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Yesterday's notes", clip.getItemAt(0).text.toString())
        clickText(longPress(a, "Yesterday's notes"), "Forward")
        val fwd = nextStarted(a)!!
        assertEquals(NewChatActivity::class.java.name, fwd.component!!.className)
        assertEquals("Yesterday's notes", fwd.getStringExtra("fwd_content"))
        // Deleting my message, after the confirmation.
        clickText(longPress(a, "On it"), "Delete")
        clickText(lastDialog(), "Delete")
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
        waitUntil("the chat") { chatTexts(a).any { it.endsWith("joined the group") } }
        // Two files from the picker, with a caption on the first.
        clickDesc(a.window.decorView, "Attach")
        answerPicker(a, pickedFile("photo.png", ByteArray(3000) { it.toByte() }), pickedFile("notes.pdf", ByteArray(2000)))
        field(a.window.decorView, "Message").append("Results")
        clickDesc(a.window.decorView, "Send")
        waitUntil("both files") { rows("group_messages?group_id=eq.$g&file_url=not.is.null").length() == 2 }
        val files = rows("group_messages?group_id=eq.$g&file_url=not.is.null&order=id")
        assertEquals(listOf("image", "Results", "pdf", ""), listOf(files.getJSONObject(0)["file_type"], files.getJSONObject(0)["content"],
            files.getJSONObject(1)["file_type"], files.getJSONObject(1)["content"]))
        waitUntil("the file rows") { chatTexts(a).containsAll(listOf("Results", "notes.pdf")) && a.uploadBar.visibility == View.GONE }
        assertEquals(100, a.uploadBar.progress)
        // A voice note: the microphone writes the recording, which is uploaded and sent as audio.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        clickDesc(a.window.decorView, "Record a voice note")
        val recorder = GroupChatActivity::class.java.getDeclaredField("recorder\$delegate").apply { isAccessible = true }
            .get(a).let { (it as Lazy<*>).value as VoiceNoteRecorder }
        (VoiceNoteRecorder::class.java.getDeclaredField("file").apply { isAccessible = true }.get(recorder) as java.io.File)
            .writeBytes(ByteArray(4000) { 7 })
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
        waitUntil("playing") { idle(10); chatList(a); views(chatList(a)).any { it.contentDescription == "Pause" } }
        assertEquals(true, GroupAudio.playing)
        GroupAudio.stop()
    }

    /** A realtime socket as another device would open it, recording what it receives. */
    private class Peer(u: User, val topic: String) : okhttp3.WebSocketListener() {
        val got = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
        val ws: okhttp3.WebSocket = okhttp3.OkHttpClient().newWebSocket(okhttp3.Request.Builder().url(BuildConfig.SUPABASE_URL
            .replace("http", "ws") + "/realtime/v1/websocket?apikey=${BuildConfig.SUPABASE_ANON_KEY}&vsn=1.0.0").build(), this)
        init { send("phx_join", JSONObject().put("config", JSONObject()).put("access_token", u.session.accessToken)) }
        fun send(event: String, payload: JSONObject) =
            ws.send(JSONObject().put("topic", topic).put("event", event).put("payload", payload).put("ref", "1").toString())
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
        val peer = Peer(bola, "realtime:gc-typing-$g")
        fun typing(on: Boolean) = peer.send("broadcast", JSONObject().put("type", "broadcast").put("event", "typing")
            .put("payload", JSONObject().put("user", bola.id).put("name", bola.name).put("typing", on)))
        waitUntil("Bola typing") { typing(true); Thread.sleep(50); idle(); texts(a.window.decorView).contains("Bola is typing…") }
        // No fresh ping for 5 s: the hint goes.
        waitUntil("the hint gone") { idle(1_000); texts(a.window.decorView).contains("2 members") }
        // My own typing reaches the others, and the half-written text is kept for next time.
        val input = field(a.window.decorView, "Message")
        input.append("Half a thought")
        waitUntil("my typing") { peer.got.any { it.optString("event") == "broadcast" &&
            it.getJSONObject("payload").getJSONObject("payload").let { p -> p["user"] == me.id && p["typing"] == true } } }
        peer.ws.close(1000, null)
        a.finish(); idle()
        val again = openFromTab("Debate team")
        waitUntil("the composer") { idle(); views(again.window.decorView).any { it.isShown && it is EditText } }
        assertEquals("Half a thought", field(again.window.decorView, "Message").text.toString())
    }

}

/** The device's document store as the pickers see it: names, sizes and types of files in the cache
 *  dir (their bytes are registered with the content resolver). */
class TestFiles : ContentProvider() {
    private fun file(uri: Uri) = java.io.File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun getType(uri: Uri): String = when (uri.lastPathSegment!!.substringAfterLast('.')) {
        "png" -> "image/png"; "mp4" -> "video/mp4"; "pdf" -> "application/pdf"; "m4a" -> "audio/mp4"
        else -> "application/octet-stream"
    }
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

    companion object { const val AUTHORITY = "velrotra.testfiles" }
}
