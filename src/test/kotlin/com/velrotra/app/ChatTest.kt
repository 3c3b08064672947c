/*
 * Robolectric tests for the chat features: the inbox tab, the new-chat search, the one-to-one
 * thread, attachments, the offline outbox and voice notes. The tests seed users, messages and chat
 * requests through the base class's REST helpers, then drive the real screens. They open
 * ChatActivity with the same extras the Chat tab sends, wait on its in-memory `current` list, and
 * pick message actions by long-pressing a bubble and clicking a dialog entry by its label. The
 * results are checked both on screen and in the server rows, usually via `messages`. Connectivity
 * is switched through the shadow ConnectivityManager, and picked documents come from the nested
 * `Files` provider.
 */
package com.velrotra.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The inbox, new chat, the 1:1 thread, attachments and the offline outbox, voice notes. */
class ChatTest : AppTestBase() {

    // Robolectric's connectivity reports no internet unless told: these tests start online.
    @Before fun online() = network(true)

    /**
     * The service is looked up again on every read. The `!!` turns a missing service into an
     * immediate NullPointerException instead of a null further on.
     */
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * A fresh capabilities object replaces the active network's capabilities on each call. With on
     * = false it carries no INTERNET capability, so the app sees the device as offline. This call
     * alone does not invoke the registered network callbacks, which is why the outbox test fires
     * onAvailable itself.
     */
    private fun network(on: Boolean) {
        val caps = ShadowNetworkCapabilities.newInstance()
        // The capability is only ever added, never removed. Going offline therefore relies on
        // building a new, empty object.
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Inserts one message and returns the server's copy, which includes its id. A positive `ago`
     * backdates created_at: 2 * 3_600_000 puts it two hours in the past, outside the one-hour
     * delete-for-everyone window. With zero or a negative value the field is left to the server.
     */
    private fun msg(from: User, to: User, text: String, ago: Long = 0): JSONObject {
        val o = JSONObject().put("sender_id", from.id).put("receiver_id", to.id).put("content", text)
        if (ago > 0) o.put("created_at", java.time.Instant.now().minusMillis(ago).toString())
        // The insert answers with a JSON array of inserted rows, so the single row is at index 0.
        return JSONArray(rest("POST", "messages", o.toString())).getJSONObject(0)
    }
    /**
     * The default status "accepted" lets a seeded thread skip the request flow. Tests pass
     * "pending" or "declined" to exercise the request banner and the outbox's drop rule.
     */
    private fun request(from: User, to: User, status: String = "accepted") =
        rest("POST", "chat_requests", JSONObject().put("sender_id", from.id).put("receiver_id", to.id).put("status", status).toString())

    /** The thread as the Chat tab opens it. */
    private fun thread(other: User): ChatActivity = start<ChatActivity>(Intent(app, ChatActivity::class.java)
        .putExtra("id", other.id).putExtra("name", other.name).putExtra("initials", "XY")).also { idle() }

    /**
     * Reads the activity's model list rather than its views, so a message counts as present before
     * the RecyclerView has laid it out.
     */
    private fun ChatActivity.contents() = current.map { it.content }
    /**
     * Waits until every given text is in the list; their order is not checked.
     */
    private fun ChatActivity.loaded(vararg t: String) = waitUntil("the thread") { contents().containsAll(t.toList()) }
    /**
     * The notice text only counts while its row is visible. A hidden notice yields "", so text
     * left over from an earlier state cannot satisfy a wait.
     */
    private fun ChatActivity.state() = binding.notice.text.toString().takeIf { binding.noticeRow.visibility == View.VISIBLE } ?: ""
    /**
     * Waits for the send button to be enabled before typing, then clicks it. It does not wait for
     * the message itself, so callers follow it with their own wait.
     */
    private fun ChatActivity.send(text: String) { waitUntil("the composer") { binding.send.isEnabled }; binding.input.setText(text); binding.send.performClick(); idle() }
    /**
     * Returns the view holder of the first message whose content equals `text`. An empty string
     * matches rows with no text, such as file-only messages and voice notes.
     */
    private fun ChatActivity.row(text: String): MessageAdapter.VH {
        var vh: MessageAdapter.VH? = null
        // The list lays out the row after its diff comes back.
        waitUntil("the row \"$text\"") {
            val i = current.indexOfFirst { it.content == text }
            // Scrolling to the index first makes the list bind that row, so
            // findViewHolderForAdapterPosition can return it. The check repeats until a holder
            // exists.
            binding.messages.scrollToPosition(i); idle()
            vh = binding.messages.findViewHolderForAdapterPosition(i) as MessageAdapter.VH?
            vh != null
        }
        // The wait only returns after the condition held, and that condition is vh being non-null.
        return vh!!
    }
    /**
     * Long-pressing the bubble opens the message's action dialog, and clickText then selects an
     * entry by its visible label, for example "Reply" or "Delete for me".
     */
    private fun ChatActivity.act(text: String, action: String) { row(text).b.bubble.performLongClick(); idle(); clickText(lastDialog(), action); idle() }
    /**
     * Same as act, but for the thread's header menu, with entries such as "Block user", "Search"
     * and "Clear chat".
     */
    private fun ChatActivity.menu(item: String) { binding.menu.performClick(); idle(); clickText(lastDialog(), item); idle() }
    /**
     * Finds the first TextView below the list with exactly this text, then climbs its parents
     * until it reaches the list's direct child. That child is the item view that carries the row's
     * click listener. If no view matches, `first` throws NoSuchElementException.
     */
    private fun RecyclerView.row(text: String): View {
        var v = views(this).first { it is TextView && it.text.toString() == text }
        while (v.parent !== this) v = v.parent as View
        return v
    }
    /** Waits while the clock moves on a second at a time, for the screens' polling loops. */
    private fun pollUntil(what: String, cond: () -> Boolean) = waitUntil(what) { idle(1_000); cond() }
    /**
     * Presses the positive button of the most recent dialog, which confirms block, delete,
     * decline, clear and unblock.
     */
    private fun dialogOk() { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    /**
     * Clicks entry i of the latest list dialog. The assertions show the order: in the inbox delete
     * dialog 0 is "for me" and 1 is "for everyone"; in the report dialog 0 is "Spam".
     */
    private fun pickItem(i: Int) { (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, i.toLong()); idle() }
    /**
     * Returns null when no toast has been shown yet.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Both directions of one conversation, ordered by id, which follows insertion order. The query
     * has no hidden_for filter, so hidden rows are returned too, and that lets tests inspect
     * hidden_for.
     */
    private fun messages(a: User, b: User) =
        rows("messages?select=*&or=(and(sender_id.eq.${a.id},receiver_id.eq.${b.id}),and(sender_id.eq.${b.id},receiver_id.eq.${a.id}))&order=id")
    /**
     * Turns the array into a list of its objects, keeping their order.
     */
    private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }

    // ── Inbox ────────────────────────────────────────────────────────────

    @Test
    fun inboxShowsCacheFirstThenPollsTheServerAndFlushesTheOutbox() {
        // Bola has an accepted request and one message; Chidi only appears later, to show that the
        // polling loop picks him up.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade"); val chidi = newUser("Chidi Eze")
        msg(bola, me, "see you at practice"); request(bola, me)
        signIn(me)
        // This profile's id belongs to no server user, so the server's list cannot contain it. Its
        // disappearance shows that the cached list was replaced rather than merged.
        val cached = ChatRepository.Profile("c0ffee", "Cached Friend", "CF", null, null, null)
        runBlocking { ChatCache.saveConversations(app, listOf(ChatRepository.Conversation(cached, "from the cache", 1L, false, 0, false))) }
        Outbox.add(app, bola.id, "queued hello", null)
        val main = main("chat"); val tab = main.supportFragmentManager.findFragmentByTag("chat")!!.requireView()
        val list = tab.findViewById<RecyclerView>(R.id.list)!!
        waitUntil("the cached row") { texts(list).contains("Cached Friend") }
        // Both conditions are needed: the server's rows have arrived and the cached row is gone.
        waitUntil("the server's rows") { texts(list).contains("Bola Ade") && !texts(list).contains("Cached Friend") }
        assertTrue(texts(list).contains("You: queued hello"))
        assertEquals("queued hello", messages(me, bola).objs().last().getString("content"))
        assertTrue(Outbox.all(app).isEmpty())
        // After loading, the cache holds exactly the server's list, here only Bola's conversation.
        assertEquals("Bola Ade", runBlocking { ChatCache.loadConversations(app) }.single().user.name)
        // A request arriving later shows on the next poll, with its unread count.
        msg(chidi, me, "hi, new here"); request(chidi, me, "pending")
        // A pending request is previewed with the "Chat request: " prefix instead of the plain
        // message text.
        pollUntil("the polled request") { texts(list).contains("Chat request: hi, new here") }
        // The badge counts Chidi's one unread message.
        assertTrue(texts(list.row("Chidi Eze")).contains("1"))
        list.row("Chidi Eze").performClick()
        // Tapping a row starts ChatActivity with the other user's id and name as extras, the same
        // extras `thread` builds.
        val open = nextStarted(main)!!
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        assertEquals(chidi.id, open.getStringExtra("id")); assertEquals("Chidi Eze", open.getStringExtra("name"))
    }

    @Test
    fun inboxSearchFiltersNamesAndFindsMessagesOpeningTheHitInSearch() {
        // Two accepted chats: Bola's message comes from Bola, and the maths note is Ada's own
        // message to Chidi.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade"); val chidi = newUser("Chidi Eze")
        msg(bola, me, "see you at practice"); request(bola, me)
        msg(me, chidi, "the maths homework"); request(me, chidi)
        signIn(me)
        val main = main("chat"); val tab = main.supportFragmentManager.findFragmentByTag("chat")!!.requireView()
        val list = tab.findViewById<RecyclerView>(R.id.list)!!
        val search = tab.findViewById<EditText>(R.id.search)!!
        waitUntil("both chats") { texts(list).containsAll(listOf("Bola Ade", "Chidi Eze")) }
        // Name filtering is local. The list is checked right after idle without waiting for the
        // server.
        search.setText("bo"); idle()
        assertTrue(texts(list).contains("Bola Ade")); assertFalse(texts(list).contains("Chidi Eze"))
        // "maths" matches no name. The clock moves on 300 ms, and then the test waits for the
        // server's message search to return the hit.
        search.setText("maths"); idle(300)
        waitUntil("the message hit") { texts(list).contains("the maths homework") }
        // Only chat rows end in these surnames, so this shows Bola's name row is filtered out
        // while the hit still names Chidi.
        assertEquals(listOf("Chidi Eze"), texts(list).filter { it.endsWith(" Ade") || it.endsWith(" Eze") })
        list.row("the maths homework").performClick()
        val open = nextStarted(main)!!
        // Opening a hit passes the query as the "search" extra. The thread fills its search bar
        // with it and lands on the single match, "1/1".
        assertEquals(chidi.id, open.getStringExtra("id")); assertEquals("maths", open.getStringExtra("search"))
        val a = start<ChatActivity>(open)
        waitUntil("the prefilled search") { a.binding.searchCount.text.toString() == "1/1" }
        assertEquals("maths", a.binding.searchInput.text.toString())
    }

    @Test
    fun inboxSelectionDeletesForMeOrForEveryoneAndBlocks() {
        // Each of the three chats is used for one action: delete for me, delete for everyone, and
        // block.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade"); val chidi = newUser("Chidi Eze"); val dayo = newUser("Dayo Bello")
        msg(bola, me, "old news"); msg(me, bola, "my reply"); request(bola, me)
        // Chidi's chat holds an old note of mine from two hours ago, a note from Chidi and a fresh
        // note of mine. Delete for everyone may only remove mine from the last hour, so just "a
        // fresh note" goes (see 164).
        msg(me, chidi, "an old note", ago = 2 * 3_600_000L); msg(chidi, me, "their note"); msg(me, chidi, "a fresh note"); request(me, chidi)
        msg(dayo, me, "buy my course"); request(dayo, me)
        signIn(me)
        val main = main("chat"); val tab = main.supportFragmentManager.findFragmentByTag("chat")!!.requireView()
        val list = tab.findViewById<RecyclerView>(R.id.list)!!
        waitUntil("the chats") { texts(list).containsAll(listOf("Bola Ade", "Chidi Eze", "Dayo Bello")) }
        list.row("Bola Ade").performLongClick(); idle()
        assertEquals("1 selected", tab.findViewById<TextView>(R.id.selCount)!!.text.toString())
        // Entry 0, delete for me, keeps Bola's rows on the server but adds my id to each one's
        // hidden_for.
        tab.findViewById<View>(R.id.selDelete)!!.performClick(); idle(); pickItem(0)
        waitUntil("Bola's chat gone") { !texts(list).contains("Bola Ade") }
        assertTrue(messages(me, bola).objs().all { it.getJSONArray("hidden_for").toString().contains(me.id) })
        list.row("Chidi Eze").performLongClick(); idle()
        // Entry 1 removes the fresh note for both people and only hides the rest for me. The toast
        // explains the one-hour limit.
        tab.findViewById<View>(R.id.selDelete)!!.performClick(); idle(); pickItem(1)
        waitUntil("Chidi's chat gone") { !texts(list).contains("Chidi Eze") }
        assertEquals(listOf("an old note", "their note"), messages(me, chidi).objs().map { it.getString("content") })
        assertEquals("Done. Only messages from the last hour are removed for the other person.", toast())
        list.row("Dayo Bello").performLongClick(); idle()
        // Blocking asks for confirmation before inserting the blocks row.
        tab.findViewById<View>(R.id.selBlock)!!.performClick(); idle(); dialogOk()
        waitUntil("the block") { rows("blocks?blocker_id=eq.${me.id}&blocked_id=eq.${dayo.id}").length() == 1 }
        // After the action completes, the selection bar is hidden again.
        waitUntil("the selection bar closed") { tab.findViewById<View>(R.id.selectBar)!!.visibility == View.GONE }
    }

    // ── New chat ─────────────────────────────────────────────────────────

    @Test
    fun newChatFindsPeopleAndOpensTheirThread() {
        // The suffix is System.nanoTime() % 1_000_000, up to six digits. It makes it unlikely that
        // another user has the same name, so the search finds one row.
        val me = newUser("Ada Obi"); val name = "Kemi N${System.nanoTime() % 1_000_000}"; val kemi = newUser(name)
        signIn(me)
        val main = main("chat"); val tab = main.supportFragmentManager.findFragmentByTag("chat")!!.requireView()
        tab.findViewById<View>(R.id.newChat)!!.performClick()
        val nc = start<NewChatActivity>(nextStarted(main))
        val hint = nc.findViewById<TextView>(R.id.hint)!!
        // One letter shows the hint instead of searching. The 400 ms lets the typed query take
        // effect.
        nc.findViewById<EditText>(R.id.search)!!.setText("K"); idle(400)
        assertEquals("Type at least 2 letters to find someone", hint.text.toString())
        // The lower-cased query still finds the capitalised name, so the people search ignores
        // case.
        nc.findViewById<EditText>(R.id.search)!!.setText(name.lowercase()); idle(400)
        val list = nc.findViewById<RecyclerView>(R.id.list)!!
        waitUntil("the person") { texts(list).contains(name) }
        list.row(name).performClick()
        val open = nextStarted(nc)!!
        // Picking a person also finishes NewChatActivity, so back does not return to the search.
        assertEquals(kemi.id, open.getStringExtra("id")); assertTrue(nc.isFinishing)
        val a = start<ChatActivity>(open)
        // With no request row between the two users, the thread explains that the first message
        // becomes a request.
        waitUntil("the new chat") { a.state() == "Your first message sends a chat request." }
        assertEquals(name, a.binding.name.text.toString())
    }

    // ── The thread ───────────────────────────────────────────────────────

    @Test
    fun threadSendsRepliesEditsDeletesAndReacts() {
        // Bola's accepted request lets both sides write freely. His two messages are targets for
        // reply, delete and swipe.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade")
        msg(bola, me, "hello there"); msg(bola, me, "are you coming?"); request(bola, me)
        signIn(me)
        val a = thread(bola); a.loaded("hello there")
        a.send("hi Bola")
        waitUntil("sent") { a.contents().contains("hi Bola") }
        a.act("hello there", "Reply")
        assertEquals("Replying to Bola Ade", a.binding.contextTitle.text.toString())
        a.send("a reply")
        waitUntil("the reply") { a.contents().contains("a reply") }
        // A reply stores the quoted message as "@<sender name>: <text>" in reply_to_content.
        assertEquals("@Bola Ade: hello there", messages(me, bola).objs().last().getString("reply_to_content"))
        a.act("hi Bola", "Edit")
        a.send("hi Bola!")
        waitUntil("the edit") { a.contents().contains("hi Bola!") }
        // The edited message keeps its row and gains a label starting with "edited".
        assertTrue(texts(a.row("hi Bola!").b.root).any { it.startsWith("edited") })
        // Bola hid it for himself after my list was loaded: his hide stays beside mine.
        rest("PATCH", "messages?id=eq.${messages(me, bola).objs().first().getString("id")}", JSONObject().put("hidden_for", JSONArray().put(bola.id)).toString())
        a.act("hello there", "Delete for me"); dialogOk()
        waitUntil("the row gone") { !a.contents().contains("hello there") }
        assertEquals("[\"${bola.id}\",\"${me.id}\"]", messages(me, bola).objs().first().getJSONArray("hidden_for").toString())
        // "a reply" is my own message and is minutes old, so the dialog offers delete for
        // everyone. The row disappears from the server as well.
        a.act("a reply", "Delete for everyone"); dialogOk()
        waitUntil("the row gone for everyone") { !a.contents().contains("a reply") }
        assertFalse(messages(me, bola).objs().any { it.getString("content") == "a reply" })
        // The dialog lists reaction emoji next to the actions. Choosing one inserts a
        // message_reactions row and shows "❤️ 1" on the bubble.
        a.act("hi Bola!", "❤️")
        waitUntil("the reaction") { texts(a.row("hi Bola!").b.root).contains("❤️ 1") }
        assertEquals(1, rows("message_reactions?user_id=eq.${me.id}&emoji=eq.❤️").length())
        // A swipe on their message starts a reply too.
        swipe(a, "are you coming?")
        assertEquals("Replying to Bola Ade", a.binding.contextTitle.text.toString())
        assertEquals("are you coming?", a.binding.contextText.text.toString())
    }

    /** Drags the row sideways past the reply threshold and lets go, as a finger would. */
    private fun swipe(a: ChatActivity, text: String) {
        // The row's root view, whose top is measured inside the RecyclerView. The touch events are
        // sent to the list in that same coordinate space.
        val v = a.row(text).b.root
        val rv = a.binding.messages
        // The touch runs along the row's vertical middle, starting 20 px from the left edge.
        val y = v.top + v.height / 2f; val x = 20f
        // Distances are scaled by density so the drag is 100 dp on any screen: ten moves of 10 dp
        // each.
        val d = a.resources.displayMetrics.density
        // Every event shares this down time; each event's own time is the current uptime.
        val t0 = android.os.SystemClock.uptimeMillis()
        fun ev(action: Int, dx: Float) = android.view.MotionEvent.obtain(t0, android.os.SystemClock.uptimeMillis(), action, x + dx, y, 0)
        // The bitmap is at least 1×1 because createBitmap rejects a zero width or height. Drawing
        // the list after each move lets anything that reacts during drawing see the drag, as it
        // would on screen.
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(rv.width.coerceAtLeast(1), rv.height.coerceAtLeast(1), android.graphics.Bitmap.Config.ARGB_8888))
        rv.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_DOWN, 0f))
        // 16 ms between moves is about one frame, which gives the gesture a speed like a finger's.
        for (step in 1..10) { idle(16); rv.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_MOVE, step * 10 * d)); rv.draw(canvas) }
        // Lifting at the full 100 dp ends the swipe past the reply threshold.
        rv.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_UP, 100 * d))
        // A second passes so the row can settle back and the reply context can be set.
        idle(1_000)
    }

    @Test
    fun threadCopiesForwardsAndReports() {
        // Chidi's name is made unique the same way as in the new-chat test, so the forward search
        // finds only him.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade"); val name = "Chidi F${System.nanoTime() % 1_000_000}"; val chidi = newUser(name)
        msg(bola, me, "rude words"); request(bola, me)
        signIn(me)
        val a = thread(bola); a.loaded("rude words")
        a.act("rude words", "Copy")
        // Copy puts the message text into the first item of the primary clip.
        assertEquals("rude words", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // Report on a message asks for a reason. Entry 0 is stored as "Spam" with report_type
        // "message".
        a.act("rude words", "Report"); pickItem(0)
        waitUntil("the message report") { rows("reports?reporter_id=eq.${me.id}&report_type=eq.message").length() == 1 }
        assertEquals("Spam", rows("reports?reporter_id=eq.${me.id}").getJSONObject(0).getString("reason"))
        // Report user from the header menu stores a report_type "user" row with Bola as
        // reported_id.
        a.menu("Report user"); pickItem(1)
        waitUntil("the user report") { rows("reports?reporter_id=eq.${me.id}&report_type=eq.user&reported_id=eq.${bola.id}").length() == 1 }
        // Forward opens NewChatActivity to pick the recipient, and picking one opens that thread,
        // where the message is sent.
        a.act("rude words", "Forward")
        val nc = start<NewChatActivity>(nextStarted(a))
        nc.findViewById<EditText>(R.id.search)!!.setText(name); idle(400)
        val list = nc.findViewById<RecyclerView>(R.id.list)!!
        waitUntil("the person") { texts(list).contains(name) }
        list.row(name).performClick()
        val b = start<ChatActivity>(nextStarted(nc))
        waitUntil("the forwarded message") { b.contents().contains("rude words") }
        val sent = messages(me, chidi).getJSONObject(0)
        // The copy keeps a forwarded flag and the original author, and the bubble shows
        // "Forwarded".
        assertTrue(sent.getBoolean("is_forwarded")); assertEquals(bola.id, sent.getString("original_sender"))
        assertTrue(texts(b.row("rude words").b.root).contains("Forwarded"))
    }

    @Test
    fun threadBlocksAndUnblocks() {
        // A single message with an accepted request, so the composer starts out visible.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade")
        msg(bola, me, "hey"); request(bola, me)
        signIn(me)
        val a = thread(bola); a.loaded("hey")
        a.menu("Block user"); dialogOk()
        waitUntil("blocked") { a.state() == "You blocked this user." }
        assertEquals(1, rows("blocks?blocker_id=eq.${me.id}&blocked_id=eq.${bola.id}").length())
        // After blocking, the composer is hidden on my side.
        assertEquals(View.GONE, a.binding.inputRow.visibility)
        // Signing in as Bola in the same test shows the other side: a different notice and no
        // composer either.
        signIn(bola)
        val b = thread(me)
        waitUntil("their side") { b.state() == "You can't message this user." }
        assertEquals(View.GONE, b.binding.inputRow.visibility)
        // Back as me, because the unblock below deletes my blocks row.
        signIn(me)
        // The notice row's action button unblocks after a confirmation.
        a.binding.noticeAction.performClick(); idle(); dialogOk()
        waitUntil("unblocked") { a.binding.inputRow.visibility == View.VISIBLE }
        assertEquals("Unblocked", toast())
        assertEquals(0, rows("blocks?blocker_id=eq.${me.id}").length())
    }

    @Test
    fun chatRequestLetsTwoMessagesThroughUntilAcceptedOrDeclined() {
        // No request exists between Ada and Kemi at the start. Chidi is later used for a declined
        // request.
        val me = newUser("Ada Obi"); val kemi = newUser("Kemi Lawal"); val chidi = newUser("Chidi Eze")
        signIn(me)
        val a = thread(kemi)
        waitUntil("a new chat") { a.state() == "Your first message sends a chat request." }
        a.send("hi Kemi")
        // The first message creates a pending request. The notice states the limit of two messages
        // before Kemi accepts.
        waitUntil("the request") { a.state() == "Request sent. You can send up to 2 messages until Kemi Lawal accepts." }
        assertEquals("pending", rows("chat_requests?sender_id=eq.${me.id}").getJSONObject(0).getString("status"))
        a.send("are you there?")
        waitUntil("the second") { a.contents().contains("are you there?") }
        // The third message is refused with a toast. The text stays in the composer and only two
        // rows reach the server (307).
        a.send("hello??")
        waitUntil("the refusal") { toast() == "Wait for your chat request to be accepted before sending more." }
        assertEquals("hello??", a.binding.input.text.toString())
        assertEquals(2, messages(me, kemi).length())
        signIn(kemi)
        // Kemi sees a banner instead of the composer until she accepts.
        val b = thread(me); b.loaded("hi Kemi")
        waitUntil("the banner") { b.binding.requestBanner.visibility == View.VISIBLE }
        assertEquals("Ada Obi wants to chat with you. Accept to reply.", b.binding.requestText.text.toString())
        assertEquals(View.GONE, b.binding.inputRow.visibility)
        // Accepting updates the request row to "accepted" and brings the composer back.
        b.binding.acceptBtn.performClick()
        waitUntil("accepted") { b.binding.inputRow.visibility == View.VISIBLE && b.binding.requestBanner.visibility == View.GONE }
        assertEquals("accepted", rows("chat_requests?sender_id=eq.${me.id}").getJSONObject(0).getString("status"))
        // A declined request removes the requester's messages from view and closes the chat.
        msg(chidi, kemi, "buy my course"); request(chidi, kemi, "pending")
        val c = thread(chidi); c.loaded("buy my course")
        waitUntil("the banner") { c.binding.requestBanner.visibility == View.VISIBLE }
        c.binding.declineBtn.performClick(); idle(); dialogOk()
        // Declining empties the thread's list and shows the declined notice.
        waitUntil("declined") { c.state() == "This chat request was declined." && c.current.isEmpty() }
        assertEquals("declined", rows("chat_requests?sender_id=eq.${chidi.id}").getJSONObject(0).getString("status"))
        signIn(chidi)
        // runCatching keeps the exception thrown by sendMessage. Its message is the same sentence
        // the notice shows.
        val refused = runCatching { runBlocking { ChatRepository.sendMessage(app, kemi.id, "again?") } }.exceptionOrNull()
        assertEquals("This chat request was declined.", refused?.message)
    }

    @Test
    fun inChatSearchStepsThroughMatchesAndTheChatClears() {
        // Two of the three messages contain "lunch" in different cases.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade")
        msg(bola, me, "Lunch at noon?"); msg(me, bola, "sure"); msg(bola, me, "lunch was great"); request(bola, me)
        signIn(me)
        val a = thread(bola); a.loaded("lunch was great")
        a.menu("Search")
        assertEquals(View.VISIBLE, a.binding.searchBar.visibility)
        // "LUNCH" matches both messages, so the search ignores case. It starts on the newest
        // match, 2/2.
        a.binding.searchInput.setText("LUNCH"); idle()
        assertEquals("2/2", a.binding.searchCount.text.toString())
        a.binding.searchUp.performClick(); idle()
        assertEquals("1/2", a.binding.searchCount.text.toString())
        // Going up from the first match wraps around to the last, so the count returns to 2/2.
        a.binding.searchUp.performClick(); idle()
        assertEquals("2/2", a.binding.searchCount.text.toString())
        a.binding.searchInput.setText("dinner"); idle()
        // With no match the count reads 0/0.
        assertEquals("0/0", a.binding.searchCount.text.toString())
        a.binding.searchClose.performClick(); idle()
        assertEquals(View.GONE, a.binding.searchBar.visibility)
        // Clearing the chat hides every message from me only.
        a.menu("Clear chat"); dialogOk()
        waitUntil("the cleared chat") { a.current.isEmpty() && a.binding.empty.visibility == View.VISIBLE }
        assertTrue(messages(me, bola).objs().all { it.getJSONArray("hidden_for").toString() == "[\"${me.id}\"]" })
    }

    @Test
    fun threadRefreshesByRealtimeAndPollingAndShowsPresence() {
        // A last_seen of now makes Bola show as "Online" in the header.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade", fields = JSONObject().put("last_seen", java.time.Instant.now().toString()))
        val first = msg(bola, me, "first"); request(bola, me)
        signIn(me)
        val a = thread(bola); a.loaded("first")
        waitUntil("presence") { a.binding.status.text.toString() == "Online" }
        // Opening the thread marks Bola's message as seen on the server.
        waitUntil("seen") { rows("messages?id=eq.${first.getLong("id")}").getJSONObject(0).getBoolean("seen") }
        Thread.sleep(500)
        msg(bola, me, "pushed live")
        waitUntil("the realtime row") { a.contents().contains("pushed live") }
        // A reaction has no realtime listener here: the 15 s poll brings it.
        rest("POST", "message_reactions", JSONObject().put("message_id", first.getLong("id")).put("user_id", bola.id).put("emoji", "👍").toString())
        // Every check moves the clock on a second, so the thread's 15 s poll eventually runs and
        // brings "👍 1".
        pollUntil("the polled reaction") { texts(a.row("first").b.root).contains("👍 1") }
    }

    // ── Attachments and the outbox ───────────────────────────────────────

    /** Serves picked files as a document provider would. */
    class Files : ContentProvider() {
        /**
         * The map is static and shared by every test. Registering the same name again replaces its
         * type and size.
         */
        companion object {
            val sizes = HashMap<String, Pair<String, Long>>()
            /**
             * The authority matches the one each attachment test passes to setupContentProvider,
             * so the resolver routes these URIs here.
             */
            fun uri(name: String, mime: String, size: Long = 2048): Uri { sizes[name] = mime to size; return Uri.parse("content://velrotra.test.files/$name") }
        }
        override fun onCreate() = true
        /**
         * An unregistered name gives a null type.
         */
        override fun getType(uri: Uri) = sizes[uri.lastPathSegment]?.first
        /**
         * The projection and selection are ignored. One row carries the display name and size the
         * app reads for its limit checks, and an unregistered name gives a null size.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, sizes[uri.lastPathSegment]?.second)) }
        /**
         * The app only reads picked files, so writes do nothing.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    }

    /** A document the picker offers: its name, type and size from [Files], its bytes from the resolver. */
    private fun file(name: String, mime: String, size: Long = 2048): Uri = Files.uri(name, mime, size).also { u ->
        shadowOf(app.contentResolver).registerInputStreamSupplier(u) { java.io.ByteArrayInputStream(ByteArray(size.toInt())) }
    }

    /** The system picker answers with [uris]. */
    private fun ChatActivity.pick(vararg uris: Uri) {
        // The attach button is expected to start ACTION_OPEN_DOCUMENT for a result, which the
        // assertion below checks.
        binding.attachBtn.performClick()
        val req = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        // The first URI creates the ClipData and the rest are added as items, the form a
        // multi-select picker returns.
        val clip = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
        // Delivering RESULT_OK with that clip data makes the activity add the files to its tray.
        shadowOf(this).receiveResult(req.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        idle()
    }

    @Test
    fun attachmentsUploadWithProgressAndSendAsOneMessage() {
        // Each attachment test registers the provider under the authority that Files.uri builds.
        Robolectric.setupContentProvider(Files::class.java, "velrotra.test.files")
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade")
        msg(bola, me, "send the notes"); request(bola, me)
        signIn(me)
        val a = thread(bola); a.loaded("send the notes")
        // Three types in one pick: an image, a 4096-byte video and a PDF.
        a.pick(file("photo.jpg", "image/jpeg"), file("clip.mp4", "video/mp4", 4096), file("notes.pdf", "application/pdf"))
        assertEquals(3, a.binding.trayItems.childCount)
        a.send("the notes")
        // Each check samples the bar. It must be seen visible at 100 at least once before it
        // hides, otherwise the assertion at 415 fails.
        var sawFull = false
        waitUntil("the files sent") {
            sawFull = sawFull || (a.binding.uploadBar.visibility == View.VISIBLE && a.binding.uploadBar.progress == 100)
            a.contents().contains("the notes") && a.binding.uploadBar.visibility == View.GONE
        }
        assertTrue("the bar reached 100 on the main thread", sawFull)
        assertEquals(0, a.binding.trayItems.childCount)
        val row = messages(me, bola).objs().last()
        // Several files go out as one message with file_type "multi", and Media.parse returns the
        // items in pick order.
        assertEquals("multi", row.getString("file_type"))
        val items = Media.parse("multi", row.getString("file_url"))
        assertEquals(listOf("image", "video", "pdf"), items.map { it.type })
        // Downloading the uploaded video shows its full 4096 bytes arrived.
        assertEquals(4096, java.net.URL(items[1].url).readBytes().size)
        // The bubble shows the first item and counts the other two.
        assertEquals("+2 more", a.row("the notes").b.mediaCount.text.toString())
        // A single PDF opens in a viewer app.
        a.pick(file("timetable.pdf", "application/pdf"))
        // Send with an empty composer still sends the tray, here a single PDF with empty content.
        a.binding.send.performClick(); idle()
        waitUntil("the pdf") { a.current.lastOrNull()?.fileType == "pdf" }
        // The PDF message has no text, so the empty-content lookup finds its row.
        val pdf = a.row("").b
        assertEquals("PDF document", pdf.pdfName.text.toString())
        pdf.pdfCard.performClick()
        val view = nextStarted(a)!!
        // Tapping the card asks a viewer app to open the stored file URL.
        assertEquals(Intent.ACTION_VIEW, view.action); assertEquals(a.current.last().fileUrl, view.dataString)
    }

    @Test
    fun attachmentTrayTakesTenPhotosVideosOrPdfsUpTo50Mb() {
        Robolectric.setupContentProvider(Files::class.java, "velrotra.test.files")
        // No message or request is needed, because only the tray is tested.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade")
        signIn(me)
        val a = thread(bola)
        val images = (1..10).map { file("p$it.jpg", "image/jpeg") }
        // The MP3 is not an allowed type and the video is one byte over CloudUpload.MAX_BYTES.
        // Both are skipped, and the ten images fill the tray.
        a.pick(file("song.mp3", "audio/mpeg"), file("big.mp4", "video/mp4", CloudUpload.MAX_BYTES + 1), *images.toTypedArray())
        assertEquals(10, a.picked.size)
        assertEquals("2 file(s) skipped. Photos, videos and PDFs up to 50MB, max 10 at a time.", toast())
        // A full tray refuses even a valid image.
        a.pick(file("p11.jpg", "image/jpeg"))
        assertEquals(10, a.picked.size)
        assertEquals("1 file(s) skipped. Photos, videos and PDFs up to 50MB, max 10 at a time.", toast())
        // Each tray item has its own remove button, and removing one leaves nine.
        a.binding.trayItems.getChildAt(0).findViewById<View>(R.id.remove)!!.performClick(); idle()
        assertEquals(9, a.binding.trayItems.childCount)
    }

    @Test
    fun offlineTextsWaitInTheOutboxUntilTheConnectionReturns() {
        // One seeded message, so the server count can show that nothing else arrives while
        // offline.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade")
        msg(bola, me, "you there?"); request(bola, me)
        signIn(me)
        // The network is turned off before the thread opens, so the offline banner shows from the
        // start.
        network(false)
        val a = thread(bola); a.loaded("you there?")
        assertTrue(texts(a.window.decorView).contains("You're offline, connect to the internet"))
        a.send("on my way")
        a.send("drop this one")
        // Both texts appear as pending rows and the server still has only the seeded message.
        assertEquals(listOf(true, true), a.current.takeLast(2).map { it.pending })
        assertEquals(1, messages(me, bola).length())
        // Long-pressing a pending row asks to discard it. Confirming removes it from the outbox.
        a.row("drop this one").b.bubble.performLongClick(); idle(); dialogOk()
        assertEquals(listOf("on my way"), Outbox.all(app).map { it.content })
        network(true)
        // The capability change alone is not announced, so each registered callback is told the
        // network is available, which triggers the flush.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        // The queued text ends up last and no longer pending. "drop this one" is never sent.
        waitUntil("the queued text sent") { a.contents().last() == "on my way" && !a.current.last().pending }
        assertFalse(texts(a.window.decorView).contains("You're offline, connect to the internet"))
        assertEquals(listOf("you there?", "on my way"), messages(me, bola).objs().map { it.getString("content") })
        assertTrue(Outbox.all(app).isEmpty())
    }

    // ── Voice notes ──────────────────────────────────────────────────────

    private fun ChatActivity.recorder() =
        (ChatActivity::class.java.getDeclaredField("recorder\$delegate").apply { isAccessible = true }.get(this) as Lazy<*>).value as VoiceNoteRecorder

    /** The microphone writes the recording to the recorder's file, as the device would. */
    private fun ChatActivity.recordFor(ms: Long) {
        (VoiceNoteRecorder::class.java.getDeclaredField("file").apply { isAccessible = true }.get(recorder()) as File).writeBytes(ByteArray(3000) { 7 })
        // Real time passes, not the test clock. The recorder's length is measured against
        // System.currentTimeMillis, as the startedAt change in the five-minute test shows.
        Thread.sleep(ms)
    }

    @Test
    fun voiceNoteRecordsAfterTheMicIsAllowedThenUploadsSendsAndPlays() {
        // A seeded message and an accepted request, so the composer and mic are available.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade")
        msg(bola, me, "voice me"); request(bola, me)
        signIn(me)
        val a = thread(bola); a.loaded("voice me")
        // The first tap asks for RECORD_AUDIO instead of recording.
        a.binding.micBtn.performClick(); idle()
        val ask = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant is both recorded in the app shadow and delivered to the activity's callback,
        // which opens the record bar.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)); idle()
        assertEquals(View.VISIBLE, a.binding.recordBar.visibility)
        // 1_200 ms of wall time plus a 200 ms tick shows 0:01.
        a.recordFor(1_200); idle(200)
        assertEquals("0:01", a.binding.recordTimer.text.toString())
        a.binding.recordSend.performClick(); idle()
        waitUntil("the voice note") { a.current.lastOrNull()?.fileType == "audio" }
        val row = messages(me, bola).objs().last()
        // The stored duration is whole seconds, and the upload holds the 3000 bytes recordFor
        // wrote.
        assertEquals(1, row.getInt("file_duration"))
        assertEquals(3000, java.net.URL(row.getString("file_url")).readBytes().size)
        // Playing it: the player is the device's, given the clip's length.
        val url = row.getString("file_url")
        // The player learns the clip is 4_000 ms long with no preparation delay. That is
        // deliberately different from the stored 1 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(4_000, 0))
        val b = a.row("").b
        // Before playback the row shows the stored duration, not the player's.
        assertEquals("0:01", b.audioTime.text.toString())
        b.audioBtn.performClick(); idle()
        assertTrue(VoiceNotePlayer.playing)
        val seek = shadowOf(b.audioProgress).onSeekBarChangeListener
        // The assertion implies the bar spans 0 to 1000: 500 of 1000 on a 4000 ms clip seeks to
        // 2000 ms.
        seek.onStartTrackingTouch(b.audioProgress); b.audioProgress.progress = 500; seek.onStopTrackingTouch(b.audioProgress); idle()
        assertEquals(2_000, VoiceNotePlayer.positionMs())
        // A second tap on the same row's button pauses playback.
        a.row("").b.audioBtn.performClick(); idle()
        assertFalse(VoiceNotePlayer.playing)
    }

    @Test
    fun voiceNotesStopAtFiveMinutesAndDropShortOrRefusedRecordings() {
        // Same setup as the recording test, but this one covers the refusal, the minimum length
        // and the five-minute cap.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade")
        msg(bola, me, "voice me"); request(bola, me)
        signIn(me)
        val a = thread(bola); a.loaded("voice me")
        a.binding.micBtn.performClick(); idle()
        val ask = shadowOf(a).lastRequestedPermission
        // A denied permission shows a toast and leaves the record bar hidden.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)); idle()
        assertEquals("Allow the microphone to record voice notes", toast())
        assertEquals(View.GONE, a.binding.recordBar.visibility)
        // With the permission granted at the app level, the next tap records straight away.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a.binding.micBtn.performClick(); idle()
        // Sending at once gives a recording too short to keep, so it is dropped with a toast.
        a.binding.recordSend.performClick(); idle()
        assertEquals("Hold on a little longer to record a voice note", toast())
        // Five minutes of real recording: the recorder's start is set back instead of waiting.
        a.binding.micBtn.performClick(); idle()
        // Bytes are written without waiting, and then the start is moved back 300_000 ms, which is
        // five minutes.
        a.recordFor(0)
        VoiceNoteRecorder::class.java.getDeclaredField("startedAt").apply { isAccessible = true }
            .setLong(a.recorder(), System.currentTimeMillis() - 300_000)
        // The next 200 ms tick sees the cap, stops recording and sends a note with a 300 s
        // duration.
        idle(200)
        assertEquals(View.GONE, a.binding.recordBar.visibility)
        waitUntil("the capped note") { a.current.lastOrNull()?.fileType == "audio" }
        assertEquals(300, messages(me, bola).objs().last().getInt("file_duration"))
    }

    // ── Rules ────────────────────────────────────────────────────────────

    @Test
    fun deleteForEveryoneOnlyWithinTheHourAndOnlyOwnMessages() {
        // "old words" is mine but two hours old; "their words" is recent but Bola's. Neither may
        // be deleted for everyone.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade")
        val old = msg(me, bola, "old words", ago = 2 * 3_600_000L); msg(bola, me, "their words"); request(bola, me)
        signIn(me)
        val a = thread(bola); a.loaded("old words", "their words")
        a.row("old words").b.bubble.performLongClick(); idle()
        // My old message offers only delete for me.
        assertFalse(texts(lastDialog()).contains("Delete for everyone"))
        assertTrue(texts(lastDialog()).contains("Delete for me"))
        ShadowDialog.getLatestDialog().dismiss()
        a.row("their words").b.bubble.performLongClick(); idle()
        // Someone else's message offers no delete for everyone regardless of its age.
        assertFalse(texts(lastDialog()).contains("Delete for everyone"))
        ShadowDialog.getLatestDialog().dismiss()
        // The server keeps the window too.
        runBlocking { ChatRepository.deleteForEveryone(app, old.getLong("id").toString()) }
        // Even a direct repository call leaves both rows, so the one-hour rule is also enforced
        // away from the dialog.
        assertEquals(2, messages(me, bola).length())
    }

    @Test
    fun outboxSendsOldestFirstKeepsItemsOfflineAndDropsRefusedOnes() {
        // Bola's request is accepted and Kemi's declined, so one queued item will be refused.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade"); val kemi = newUser("Kemi Lawal")
        request(bola, me); request(kemi, me, "declined")
        signIn(me)
        Outbox.add(app, bola.id, "one", null)
        Outbox.add(app, kemi.id, "refused", null)
        // The reply reference is stored in the queue already formatted as "@<name>: <text>" (574).
        Outbox.add(app, bola.id, "two", ChatRepository.ReplyRef("9", "Bola Ade", "a question"))
        network(false)
        // Offline, flush sends nothing and keeps all three items.
        assertEquals(0, runBlocking { Outbox.flush(app) }.sent)
        assertEquals(3, Outbox.all(app).size)
        assertEquals("@Bola Ade: a question", Outbox.forChat(app, bola.id).last().replyToContent)
        network(true)
        val result = runBlocking { Outbox.flush(app) }
        // Online, the two texts for Bola are sent in the order they were queued. The one for Kemi
        // is dropped, and its error message is returned instead of retried.
        assertEquals(2, result.sent); assertEquals(listOf("This chat request was declined."), result.dropped)
        assertEquals(listOf("one", "two"), messages(me, bola).objs().map { it.getString("content") })
        // The second sent row keeps the queued reply text.
        assertEquals("@Bola Ade: a question", messages(me, bola).getJSONObject(1).getString("reply_to_content"))
        assertTrue(Outbox.all(app).isEmpty())
    }

    @Test
    fun searchesNeedTwoCharactersIgnoreFilterSyntaxAndHiddenMessages() {
        // One visible message containing brackets and a comma, plus one hidden for me that must
        // never be found.
        val me = newUser("Ada Obi"); val bola = newUser("Bola Ade")
        msg(bola, me, "meet (at) 5, ok?"); request(bola, me)
        val hidden = msg(bola, me, "secret meet")
        // hidden_for is set after creation, the same way a delete for me stores it.
        rest("PATCH", "messages?id=eq.${hidden.getLong("id")}", JSONObject().put("hidden_for", JSONArray().put(me.id)).toString())
        signIn(me)
        runBlocking {
            // A single character returns nothing, and so does "*(", which is filter syntax rather
            // than text.
            assertTrue(ChatRepository.searchAllMessages(app, "m").isEmpty())
            assertTrue(ChatRepository.searchAllMessages(app, "*(").isEmpty())
            assertEquals(listOf("meet (at) 5, ok?"), ChatRepository.searchAllMessages(app, "meet").map { it.snippet })
            // Bracketed text matches literally. The hidden "secret meet" is missing from every
            // result.
            assertEquals(listOf("meet (at) 5, ok?"), ChatRepository.searchAllMessages(app, "(at)").map { it.snippet })
            assertEquals(listOf("Bola Ade"), ChatRepository.searchAllMessages(app, "MEET").map { it.profile.name })
            // Searching people never returns the signed-in user, even by their exact name.
            assertTrue(ChatRepository.searchProfiles(app, "Ada Obi").none { it.id == me.id })
        }
    }
}
