/*
 * Drives the Posts screens end to end against a live backend, using Robolectric to run activities
 * and fragments on the test thread. Each test seeds rows through rest, signs a member in, then
 * acts on real views (cards, dialogs, pickers) and checks both the screen and the server's tables.
 * The helpers build unique schools and members, find a post's card by scrolling the feed until its
 * view holder exists, and wait on toasts and dialogs. Picked files are served by the Files
 * provider together with the shadow content resolver. Server answers arrive asynchronously, so
 * assertions usually sit inside waitUntil or follow settle.
 */
package com.velrotra.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Posts tab's feed, pill, card actions, menu, create post, comments, likers, saved, media. */
class PostsTest : AppTestBase() {

    /**
     * Creates a school whose name carries System.nanoTime(), so names do not collide, and returns
     * the id from the first row of the returned array.
     */
    private fun school(): Long = JSONArray(rest("POST", "schools",
        JSONObject().put("name", "School ${System.nanoTime()}").toString())).getJSONObject(0).getLong("id")

    /**
     * With no school the member gets school "Not set" rather than a school_id; the default
     * JSONObject is built anew on each call, and any passed-in object is changed in place.
     */
    private fun member(name: String, school: Long?, extra: JSONObject = JSONObject()) =
        newUser(name, fields = extra.also { if (school != null) it.put("school_id", school) else it.put("school", "Not set") })

    /**
     * Returns the id as a string via toString(), which is why tests call toLong() when they write
     * it back into numeric columns.
     */
    private fun post(u: User, content: String, extra: JSONObject = JSONObject()): String =
        JSONArray(rest("POST", "posts", extra.put("user_id", u.id).put("content", content).toString()))
            .getJSONObject(0).get("id").toString()

    private fun feed(m: MainActivity = main()) = m.supportFragmentManager.findFragmentByTag("posts") as PostsFragment
    /**
     * The feed's RecyclerView, looked up on every access so it follows the fragment's current
     * view.
     */
    private val PostsFragment.list get() = requireView().findViewById<RecyclerView>(R.id.list)!!
    /**
     * The list the PostAdapter currently holds, which can differ from what is laid out on screen.
     */
    private val PostsFragment.shown get() = (list.adapter as PostAdapter).currentList

    /**
     * Done only when every id is in the adapter's list and the loading view is GONE, so a
     * half-painted feed does not count.
     */
    private fun PostsFragment.loaded(vararg ids: String) = waitUntil("the feed") {
        ids.all { id -> shown.any { it.id == id } } && requireView().findViewById<View>(R.id.loading)!!.visibility == View.GONE
    }

    /** The card of post [id], scrolled into view. */
    private fun PostsFragment.card(id: String): View {
        // Stays null until the target position has actually been laid out.
        var card: View? = null
        waitUntil("the card of post $id") {
            val pos = shown.indexOfFirst { it.id == id }
            // After scrolling, idle(50) lets layout run; findViewHolderForAdapterPosition returns
            // null until then, so the wait simply retries.
            if (pos >= 0) { list.scrollToPosition(pos); idle(50); card = list.findViewHolderForAdapterPosition(pos)?.itemView }
            card != null
        }
        return card!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.tap(id: Int) { findViewById<View>(id)!!.performClick(); idle() }
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Any IllegalStateException from the wait becomes an AssertionError that names both the
     * expected text and the last toast shown.
     */
    private fun waitToast(text: String) = try { waitUntil("toast \"$text\"") { toast() == text } }
        catch (e: IllegalStateException) { throw AssertionError("expected toast \"$text\", last: \"${toast()}\"") }
    /**
     * Casts the latest dialog, so it throws ClassCastException if the newest dialog is not an
     * AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun confirm() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    /** Lets answers that change nothing on screen arrive. */
    private fun settle() = repeat(40) { idle(); Thread.sleep(20) }

    /** A picked file, as the device's document provider serves it. */
    private fun file(name: String, mime: String, bytes: ByteArray, size: Long = bytes.size.toLong()): Uri {
        // Registers the provider under the test authority on every call so the resolver can answer
        // type and name queries.
        Robolectric.buildContentProvider(Files::class.java).create("com.velrotra.test.files")
        // The nanoTime path segment keeps each URI unique; the last segment is the file name that
        // query reports.
        val uri = Uri.parse("content://com.velrotra.test.files/${System.nanoTime()}/$name")
        // The stored size may differ from bytes.size, which lets a tiny file pose as a large one.
        Files.all[uri.toString()] = mime to size
        // File content comes from the shadow resolver's stream supplier, not from the provider.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return uri
    }

    class Files : ContentProvider() {
        /**
         * Maps a URI string to its MIME type and size; the map lives in the companion, so it is
         * shared by every instance and test and is never cleared.
         */
        companion object { val all = HashMap<String, Pair<String, Long>>() }
        override fun onCreate() = true
        /**
         * Unregistered URIs get a null type.
         */
        override fun getType(uri: Uri) = all[uri.toString()]?.first
        /**
         * Ignores projection, selection and sort order and returns one row of display name and
         * size; an unregistered URI throws on the !!.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, all[uri.toString()]!!.second)) }
        /**
         * Insert, delete and update are inert: this provider only serves metadata.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * Checks that a fresh disk cache paints a new screen without a fetch, and that a pull or a
     * reselect of the tab then brings newer posts.
     */
    @Test
    fun feedPaintsItsCacheFirstThenRefreshesOnPullAndReselect() {
        val sid = school()
        val me = member("Ada Obi", sid); val other = member("Bola Ade", sid)
        val first = post(other, "first post")
        signIn(me)
        var f = feed()
        f.loaded(first)
        assertEquals("first post", f.card(first).text(R.id.content))
        // Waits until the cache file exists and parses as a JSON object; the read throws while the
        // file is missing or partly written.
        waitUntil("the disk cache") { runCatching { JSONObject(File(app.filesDir, "posts_feed_cache.json").readText()) }.isSuccess }
        // A new process paints the saved feed at once: a fresh cache is not fetched again.
        val second = post(other, "second post")
        // Clearing PostsCache.posts leaves the disk file as the only copy the next screen can
        // paint from.
        PostsCache.posts = null
        val m = main()
        f = feed(m)
        f.loaded(first)
        // The second post was written before this screen opened; its absence shows that nothing
        // was fetched.
        assertFalse(f.shown.any { it.id == second })
        // Pull to refresh.
        pull(f.requireView().findViewById(R.id.refresh)!!)
        f.loaded(second)
        // Tapping the open Posts tab again at the top refreshes too.
        val third = post(other, "third post")
        m.select("posts")
        f.loaded(third)
    }

    /**
     * A like from a cache-painted feed must still reach the server.
     */
    @Test
    fun aFeedPaintedFromTheCacheTakesALikeWithoutARefresh() {
        val me = member("Ada Obi", null)
        val p = post(me, "cached post")
        signIn(me)
        feed().loaded(p)
        // A new screen paints the fresh cache and fetches no feed.
        val f = feed(main())
        f.loaded(p)
        // Reads the private field me by reflection and waits until it is filled, because the like
        // tap is expected to need the signed-in profile.
        waitUntil("the profile") { PostsFragment::class.java.getDeclaredField("me").apply { isAccessible = true }.get(f) != null }
        f.card(p).tap(R.id.likeBtn)
        waitUntil("the like") { rows("post_likes?post_id=eq.$p&user_id=eq.${me.id}").length() == 1 }
    }

    /**
     * Exercises the new-posts pill from two sources, realtime inserts and the timed poll, along
     * with dismissing it and tapping it.
     */
    @Test
    fun newPostsPillComesFromRealtimeAndThePollAndPutsThePostsOnTop() {
        val me = member("Ada Obi", null); val other = member("Bola Ade", null)
        val old = post(other, "old post")
        signIn(me)
        val f = feed()
        f.loaded(old)
        val pill = f.requireView().findViewById<View>(R.id.newPill)!!
        val pillText = { f.requireView().text(R.id.newPillText) }
        settle() // the realtime channel joins
        val a = post(other, "new A")
        waitUntil("the pill") { pill.visibility == View.VISIBLE && pillText() == "1 new post" }
        // Dismissed, it stays away until more posts arrive.
        pill.findViewById<View>(R.id.newPillClose)!!.performClick(); idle(300)
        assertEquals(View.GONE, pill.visibility)
        val b = post(other, "new B")
        // The count grows to 2 because the dismissed post is still unread when B arrives.
        waitUntil("the pill again") { pill.visibility == View.VISIBLE && pillText() == "2 new posts" }
        pill.performClick()
        // Tapping puts the new posts on top, newest first: B, which was inserted last, comes
        // before A.
        waitUntil("the new posts on top") { f.shown.take(2).map { it.id } == listOf(b, a) }
        idle(300)
        assertEquals(0, (f.list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertEquals(View.GONE, pill.visibility)
        // Without the realtime link, the 90 s poll finds new posts.
        (PostsFragment::class.java.getDeclaredField("realtimeSub").apply { isAccessible = true }.get(f) as SupabaseRealtime.Subscription).close()
        settle(); settle() // checks already under way finish first
        post(other, "new C")
        settle()
        // With no realtime link, post C must not show the pill before the poll runs.
        assertEquals(View.GONE, pill.visibility)
        // Advances the main looper 90,000 ms to reach the poll; each retry below adds another
        // second.
        idle(90_000)
        waitUntil("the polled pill") { idle(1_000); pill.visibility == View.VISIBLE && pillText() == "1 new post" }
    }

    /**
     * Covers the card's like, save and follow buttons, each checked against the server's rows and
     * the counts shown.
     */
    @Test
    fun likeSaveAndFollowFromACardMoveTheCountsAndAnAlreadyLikedAnswerKeepsTheLike() {
        val me = member("Ada Obi", null)
        val creator = member("Cara Eze", null, JSONObject().put("creator_mode", true))
        val p = post(creator, "creator post"); val q = post(creator, "another one")
        signIn(me)
        val f = feed()
        f.loaded(p, q)
        f.card(p).tap(R.id.likeBtn)
        waitUntil("the like") { rows("post_likes?post_id=eq.$p&user_id=eq.${me.id}").length() == 1 }
        waitUntil("the count") { f.card(p).text(R.id.likeBtn) == "1" }
        f.card(p).tap(R.id.saveBtn)
        waitToast("Saved")
        assertEquals(1, rows("saved_items?item_id=eq.$p&user_id=eq.${me.id}&item_type=eq.post").length())
        waitUntil("the save count") { f.card(p).text(R.id.saveBtn) == "1" }
        // Both posts share one creator, so following from p's card must relabel q's card too, and
        // it does so at once, before the server row exists.
        assertEquals("· Follow", f.card(q).text(R.id.follow))
        f.card(p).tap(R.id.follow)
        assertEquals("· Following", f.card(q).text(R.id.follow))
        waitUntil("the follow") { rows("creator_follows?creator_id=eq.${creator.id}&follower_id=eq.${me.id}").length() == 1 }
        f.card(p).tap(R.id.likeBtn)
        waitUntil("the unlike") { rows("post_likes?post_id=eq.$p").length() == 0 && f.card(p).text(R.id.likeBtn) == "0" }
        // Liked meanwhile on another device: the server answers "duplicate" and the like stays.
        rest("POST", "post_likes", JSONObject().put("post_id", q.toLong()).put("user_id", me.id).toString())
        // Clears earlier toasts so that the null check at the end really means no error toast was
        // shown.
        ShadowToast.reset()
        f.card(q).tap(R.id.likeBtn)
        settle()
        assertEquals("1", f.card(q).text(R.id.likeBtn))
        assertTrue(f.shown.first { it.id == q }.likedByMe)
        assertEquals(null, toast())
    }

    /**
     * A view of someone else's post is recorded once per session; the author's own post is never
     * recorded.
     */
    @Test
    fun aPostViewIsRecordedOnceASessionAndNeverOnOwnPosts() {
        val me = member("Ada Obi", null); val other = member("Bola Ade", null)
        val theirs = post(other, "their post"); val mine = post(me, "my post")
        signIn(me)
        val f = feed()
        f.loaded(theirs, mine)
        f.card(theirs); f.card(mine)
        waitUntil("the view") { rows("posts?select=view_count&id=eq.$theirs").getJSONObject(0).getInt("view_count") == 1 }
        // Keeps the view row's created_at; an unchanged timestamp later shows that no second view
        // was written.
        val at = rows("post_views?post_id=eq.$theirs").getJSONObject(0).getString("created_at")
        // Shown again (filtered away and back): not recorded again.
        clickText(f.requireView(), "My Posts")
        waitUntil("their post filtered away") { f.shown.none { it.id == theirs } }
        clickText(f.requireView(), "All"); f.loaded(theirs); f.card(theirs)
        settle()
        assertEquals(at, rows("post_views?post_id=eq.$theirs").getJSONObject(0).getString("created_at"))
        // Zero rows for the author's own post even though its card was shown.
        assertEquals(0, rows("post_views?post_id=eq.$mine").length())
    }

    /**
     * Runs the card menu's repost, report and delete, then each server refusal that a repost can
     * meet.
     */
    @Test
    fun postMenuRepostsReportsAndDeletesAndShowsTheServersRefusals() {
        val sid = school()
        val me = member("Ada Obi", sid); val other = member("Bola Ade", sid)
        val p = post(other, "worth sharing")
        signIn(me)
        val f = feed()
        f.loaded(p)
        // Opens a card's menu, taps the action by its label in the last dialog and lets the main
        // looper run.
        fun menu(id: String, action: String) { f.card(id).tap(R.id.menu); clickText(lastDialog(), action); idle() }
        menu(p, "Repost"); confirm()
        waitToast("Reposted successfully")
        // A repost is a new post whose content is the header line, a blank line, then the original
        // text.
        waitUntil("the repost on top") { f.shown.first().content == "🔁 Reposted from Bola Ade\n\nworth sharing" }
        val repost = f.shown.first().id
        assertEquals("🔁 Reposted from Bola Ade", f.card(repost).text(R.id.repostHeader))
        assertEquals(1, rows("posts?select=repost_count&id=eq.$p").getJSONObject(0).getInt("repost_count"))
        menu(p, "Report post")
        // Picks the fifth item (position 4) of the reasons list; the assertion below expects it to
        // be stored as "Spam".
        dialog().listView.performItemClick(null, 4, 4); idle()
        waitToast("Report submitted. Thank you!")
        assertEquals("Spam", rows("reports?message_id=eq.$p&reporter_id=eq.${me.id}").getJSONObject(0).getString("reason"))
        menu(repost, "Delete post"); confirm()
        waitToast("Post deleted")
        waitUntil("the card gone") { f.shown.none { it.id == repost } }
        assertEquals(0, rows("posts?id=eq.$repost").length())
        // Refusals: restricted by an admin (seen first), restricted by the server's row security,
        // too many posts.
        val restricted = "Posting has been temporarily disabled by an admin."
        // The admin flag is set before the tap, so the refusal comes from reading the profile.
        rest("PATCH", "users?id=eq.${me.id}", JSONObject().put("posting_restricted", true).toString())
        menu(p, "Repost"); confirm()
        waitToast(restricted)
        rest("PATCH", "users?id=eq.${me.id}", JSONObject().put("posting_restricted", false).toString())
        ShadowToast.reset()
        menu(p, "Repost")
        val confirmDialog = dialog()
        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the tap runs: the profile is read as unrestricted and its answer waits on the main
        // thread; restricted meanwhile, the insert is refused by row security (42501).
        while (confirmDialog.isShowing) shadowOf(android.os.Looper.getMainLooper()).runOneTask()
        // The wait lets the profile request finish while its answer is still queued on the main
        // looper; only then is the restriction set.
        Thread.sleep(500)
        rest("PATCH", "users?id=eq.${me.id}", JSONObject().put("posting_restricted", true).toString())
        waitToast(restricted)
        rest("PATCH", "users?id=eq.${me.id}", JSONObject().put("posting_restricted", false).toString())
        // Inserts 30 posts in one batch to trip the posting-rate limit.
        rest("POST", "posts", JSONArray((1..30).map { JSONObject().put("user_id", me.id).put("content", "spam $it") }).toString())
        menu(p, "Repost"); confirm()
        waitToast("You're posting too fast. Please wait a few minutes and try again.")
        // Still 30 posts: the refused repost added none.
        assertEquals(30, rows("posts?select=id&user_id=eq.${me.id}").length())
    }

    /**
     * Creates a post with a photo, a one-row timetable, school visibility and the anonymous switch
     * on, then follows it back to the feed.
     */
    @Test
    fun createPostUploadsMediaWritesTheTimetableAndReturnsThePostToTheTop() {
        val sid = school()
        val me = member("Ada Obi", sid)
        signIn(me)
        val m = main()
        val f = feed(m)
        waitUntil("the feed") { f.requireView().findViewById<View>(R.id.loading)!!.visibility == View.GONE }
        f.requireView().tap(R.id.createBtn)
        // Keeps the intent the feed launched for a result, so the result can be delivered back to
        // it later.
        val open = shadowOf(m).nextStartedActivityForResult.intent
        val c = start<CreatePostActivity>(open)
        val visibility = c.findViewById<android.widget.Spinner>(R.id.visibility)!!
        // The spinner adapter is set only after the pickers load, and selecting a visibility
        // before then would fail.
        waitUntil("the pickers") { visibility.adapter != null }
        c.findViewById<EditText>(R.id.content)!!.setText("Exam week")
        c.findViewById<View>(R.id.addMedia)!!.performClick()
        val photo = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        // Acts as the system picker, returning the provider-backed photo URI.
        shadowOf(c).receiveResult(shadowOf(c).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(file("photo.jpg", "image/jpeg", photo)))
        assertEquals(1, c.findViewById<android.view.ViewGroup>(R.id.mediaRow)!!.childCount)
        c.findViewById<View>(R.id.typeTimetable)!!.performClick()
        // In view order, the first EditText is the subject and the second is the time.
        val fields = views(c.findViewById(R.id.timetableEditor)!!).filterIsInstance<EditText>()
        fields[0].setText("Maths"); fields[1].setText("8:00")
        visibility.setSelection(1)   // 🏫 My School Only
        c.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.anonymous)!!.isChecked = true
        c.findViewById<View>(R.id.postBtn)!!.performClick()
        waitUntil("the post") { c.isFinishing }
        val result = shadowOf(c).resultIntent
        val id = result.getStringExtra("postId")!!
        val row = rows("posts?id=eq.$id").getJSONObject(0)
        assertEquals(listOf("Exam week", "school", "timetable", "true"),
            listOf(row.getString("content"), row.getString("visibility"), row.getString("type"), row.getString("is_anonymous")))
        val media = rows("post_media?post_id=eq.$id").getJSONObject(0)
        assertEquals("image", media.getString("media_type"))
        assertTrue(media.getString("media_url").startsWith(BuildConfig.CLOUDINARY_URL))
        // Downloads the uploaded file and compares its bytes with the eight that were picked.
        assertEquals(photo.toList(), okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(media.getString("media_url")).build())
            .execute().use { it.body!!.bytes().toList() })
        val tt = rows("timetables?post_id=eq.$id").getJSONObject(0)
        // Day and class hold values the test never typed; only the subject and time came from its
        // input.
        assertEquals(listOf("Monday", "Maths", "8:00", "SS 2"), listOf("day", "subject", "time", "class").map { tt.getString(it) })
        // Back in the feed: the new post on top, shown to its author as their anonymous post.
        shadowOf(m).receiveResult(open, Activity.RESULT_OK, result)
        waitUntil("the new post on top") { f.shown.firstOrNull()?.id == id }
        val card = f.card(id)
        // The author sees their own anonymous post labelled "Me" with an ANONYMOUS badge.
        assertEquals(listOf("Me", "ANONYMOUS"), listOf(card.text(R.id.name), card.text(R.id.badge)))
    }

    /**
     * Covers mentions, threaded replies with images and deletes in the comments screen, and the
     * comment count that returns to the feed.
     */
    @Test
    fun commentsThreadsRepliesImagesMentionsAndDeletesAndTheCountGoesBackToTheFeed() {
        val me = member("Ada Obi", null); val author = member("Bola Ade", null)
        // The number suffix makes the name unique; its first six characters, "Kemi Q", are what
        // gets typed after the @.
        val tagged = member("Kemi Q${System.nanoTime() % 1_000_000}", null)
        val p = post(author, "a post to talk about")
        signIn(me)
        val m = main()
        val f = feed(m)
        f.loaded(p)
        f.card(p).tap(R.id.commentBtn)
        val open = shadowOf(m).nextStartedActivityForResult.intent
        val c = start<CommentsActivity>(open)
        val list = c.findViewById<RecyclerView>(R.id.list)!!
        val input = c.findViewById<EditText>(R.id.input)!!
        // Scrolls to the row and lets layout run before taking its holder; the !! throws if the
        // row is still not laid out.
        fun row(i: Int): View { list.scrollToPosition(i); idle(50); return list.findViewHolderForAdapterPosition(i)!!.itemView }
        waitUntil("the comments") { c.findViewById<View>(R.id.empty)!!.visibility == View.VISIBLE }
        // Typing "@Kem..." offers the member; picking puts the name in the text.
        input.setText("Hi "); input.setSelection(3)
        input.text.append("@" + tagged.name.take(6))
        idle(250)
        waitUntil("the @ picker") { shadowOf(app).latestPopupWindow?.isShowing == true }
        val popup = shadowOf(app).latestPopupWindow.contentView
        // Picks the clickable LinearLayout in the popup whose texts include the member's full
        // name.
        views(popup).first { it is android.widget.LinearLayout && it.hasOnClickListeners() && tagged.name in texts(it) }.performClick()
        // Picking replaces the partial "@Kemi Q" with the full name plus one trailing space.
        assertEquals("Hi @${tagged.name} ", input.text.toString())
        input.text.append("look")
        c.findViewById<View>(R.id.send)!!.performClick()
        waitUntil("the comment") { list.adapter!!.itemCount == 1 }
        val first = rows("comments?post_id=eq.$p").getJSONObject(0)
        assertEquals("Hi @${tagged.name} look", first.getString("content"))
        // The mention notification must point at exactly this comment through ref_comment_id.
        waitUntil("the mention") { rows("notifications?user_id=eq.${tagged.id}&type=eq.mention&ref_comment_id=eq.${first.get("id")}").length() == 1 }
        assertEquals(listOf("Ada Obi", "Hi @${tagged.name} look"), listOf(row(0).text(R.id.author), row(0).text(R.id.text)))
        // A reply with a photo, in the thread.
        row(0).tap(R.id.reply)
        assertEquals("Replying to Ada Obi", c.findViewById<TextView>(R.id.replyText)!!.text.toString())
        input.setText("with a photo")
        c.findViewById<View>(R.id.attachBtn)!!.performClick()
        val photo = byteArrayOf(9, 8, 7, 6)
        shadowOf(c).receiveResult(shadowOf(c).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(file("reply.png", "image/png", photo)))
        assertEquals(View.VISIBLE, c.findViewById<View>(R.id.attachPreview)!!.visibility)
        c.findViewById<View>(R.id.send)!!.performClick()
        waitUntil("the reply") { list.adapter!!.itemCount == 2 }
        // The reply is the only comment with a non-null parent_id.
        val reply = rows("comments?post_id=eq.$p&parent_id=not.is.null").getJSONObject(0)
        assertEquals(first.get("id"), reply.get("parent_id"))
        assertTrue(reply.getString("image_url").startsWith(BuildConfig.CLOUDINARY_URL))
        // After a reply the parent row offers to hide its replies, so the thread is expanded.
        assertEquals("— Hide replies ▲", row(0).text(R.id.toggleReplies))
        assertEquals(View.VISIBLE, row(1).findViewById<View>(R.id.image)!!.visibility)
        // Delete the first comment (its reply goes with it), then write one more.
        row(0).tap(R.id.delete); confirm()
        waitToast("Comment deleted")
        // Zero rows left: deleting the parent removed its reply as well.
        assertEquals(0, rows("comments?post_id=eq.$p").length())
        input.setText("again")
        c.findViewById<View>(R.id.send)!!.performClick()
        waitUntil("the last comment") { list.adapter!!.itemCount == 1 && rows("comments?post_id=eq.$p").length() == 1 }
        // Back in the feed the card shows the new count.
        shadowOf(m).receiveResult(open, Activity.RESULT_OK, shadowOf(c).resultIntent)
        waitUntil("the count") { f.card(p).text(R.id.commentBtn) == "1" }
    }

    /**
     * The likers screen lists the likers, then on its viewers tab lists the viewers, and a viewer
     * row opens that profile.
     */
    @Test
    fun likersAndViewersOfAPost() {
        val me = member("Ada Obi", null); val a = member("Bola Ade", null); val b = member("Chidi Eze", null)
        val p = post(me, "my post")
        for (u in listOf(a, b)) rest("POST", "post_likes", JSONObject().put("post_id", p.toLong()).put("user_id", u.id).toString())
        // Records a view through the RPC using b's own access token, so the server credits b as
        // the viewer.
        call("POST", "/rest/v1/rpc/record_post_view", JSONObject().put("p_post_id", p.toLong()).toString(), b.session.accessToken)
        signIn(me)
        // As the profile's "Views & likes" opens it.
        val l = start<PostLikersActivity>(Intent(app, PostLikersActivity::class.java).putExtra("postId", p))
        val list = l.findViewById<RecyclerView>(R.id.list)!!
        waitUntil("the likers") { list.adapter!!.itemCount == 2 }
        idle(50)
        // Compared as a set because the order of likers is not fixed here.
        assertEquals(setOf("Bola Ade", "Chidi Eze"), (0 until 2).map { list.getChildAt(it).text(R.id.name) }.toSet())
        l.findViewById<View>(R.id.tabViewers)!!.performClick()
        waitUntil("the viewers") { list.adapter!!.itemCount == 1 }
        idle(50)
        assertEquals("Chidi Eze", list.getChildAt(0).text(R.id.name))
        idle(700) // ViewProfileActivity.open drops a second open within 600 ms
        list.getChildAt(0).performClick()
        assertEquals(ViewProfileActivity::class.java.name, nextStarted(l)!!.component!!.className)
    }

    /**
     * The saved screen shows a saved post's card, and unsaving it empties the list and shows the
     * empty box.
     */
    @Test
    fun savedPostsListsThemAndUnsavingDropsThem() {
        val me = member("Ada Obi", null); val other = member("Bola Ade", null)
        val p = post(other, "keep this")
        rest("POST", "saved_items", JSONObject().put("user_id", me.id).put("item_type", "post").put("item_id", p).toString())
        signIn(me)
        // As the profile's saved button opens it.
        val s = start<SavedActivity>(Intent(app, SavedActivity::class.java))
        val list = s.findViewById<RecyclerView>(R.id.list)!!
        // childCount 1 also makes sure the row has been laid out, not just handed to the adapter.
        waitUntil("the saved post") { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        val card = list.getChildAt(0)
        assertEquals(listOf("keep this", "Bola Ade", "1"), listOf(card.text(R.id.content), card.text(R.id.name), card.text(R.id.saveBtn)))
        card.tap(R.id.saveBtn)
        waitToast("Removed from saved")
        assertEquals(0, rows("saved_items?user_id=eq.${me.id}").length())
        waitUntil("the empty box") { s.findViewById<View>(R.id.emptyBox)!!.visibility == View.VISIBLE }
        assertEquals("No saved posts yet", s.findViewById<TextView>(R.id.emptyTitle)!!.text.toString())
    }

    /**
     * The media preview opens at the tapped item, pages to the others, and plays a video only
     * while its page is current.
     */
    @Test
    fun mediaPreviewPagesThroughAPostsImagesAndVideos() {
        val me = member("Ada Obi", null); val other = member("Bola Ade", null)
        val p = post(other, "trip")
        val base = BuildConfig.CLOUDINARY_URL + "/demo"
        // One image at position 0 and one video at position 1, both under the configured
        // Cloudinary base.
        rest("POST", "post_media", JSONArray().put(JSONObject().put("post_id", p.toLong()).put("media_url", "$base/image/upload/v1/a.jpg").put("media_type", "image").put("position", 0))
            .put(JSONObject().put("post_id", p.toLong()).put("media_url", "$base/video/upload/v1/b.mp4").put("media_type", "video").put("position", 1)).toString())
        signIn(me)
        val f = feed()
        f.loaded(p)
        // The grid's cells are the clickable FrameLayouts, one per media row.
        val cells = views(f.card(p).findViewById(R.id.mediaGrid)!!).filter { it is android.widget.FrameLayout && it.hasOnClickListeners() }
        assertEquals(2, cells.size)
        // Tapping the second cell opens the preview at index 1, hence "2 / 2".
        cells[1].performClick()
        val mp = start<MediaPreviewActivity>(nextStarted(f.requireActivity()))
        idle(100)
        val pager = mp.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.pager)!!
        val counter = mp.findViewById<TextView>(R.id.counter)!!
        assertEquals(listOf(1, "2 / 2"), listOf(pager.currentItem, counter.text.toString()))
        // ViewPager2's first child is its inner RecyclerView, which gives access to page view
        // holders.
        val pages = pager.getChildAt(0) as RecyclerView
        fun page(i: Int) = (pages.findViewHolderForAdapterPosition(i)!!.itemView)
        val video = page(1).findViewById<androidx.media3.ui.PlayerView>(R.id.pageVideo)!!
        assertEquals(View.VISIBLE, video.visibility)
        assertTrue(video.player!!.playWhenReady)
        pager.setCurrentItem(0, false); idle(100)
        assertEquals("1 / 2", counter.text.toString())
        assertEquals(View.VISIBLE, page(0).findViewById<View>(R.id.pageImage)!!.visibility)
        // Moving away from the video page leaves its player with playWhenReady false.
        assertFalse(video.player!!.playWhenReady)
        mp.findViewById<View>(R.id.close)!!.performClick()
        assertTrue(mp.isFinishing)
    }

    /**
     * Checks each filter chip and the search box against a fixed set of authors across two
     * schools, classes, departments and one accepted chat request.
     */
    @Test
    fun feedFiltersAndSearchMatchWhatTheyName() {
        val sid = school(); val sid2 = school()
        val me = member("Ada Obi", sid, JSONObject().put("department", "Science"))
        val mate = member("Bola Ade", sid, JSONObject().put("class", "SS 1").put("department", "Science"))
        val classmate = member("Chidi Eze", sid2, JSONObject().put("department", "Arts"))
        val friend = member("Dayo Bello", sid2, JSONObject().put("class", "JSS 1").put("department", "Arts"))
        // An accepted chat request from friend is what makes friend count under "My Friends".
        rest("POST", "chat_requests", JSONObject().put("sender_id", friend.id).put("receiver_id", me.id).put("status", "accepted").toString())
        val mine = post(me, "mine"); val mates = post(mate, "mate's"); val classmates = post(classmate, "classmate's")
        val friends = post(friend, "friend's"); val anon = post(friend, "secret crush", JSONObject().put("is_anonymous", true))
        val ours = setOf(mine, mates, classmates, friends, anon)
        signIn(me)
        val f = feed()
        f.loaded(*ours.toTypedArray())
        // Compares only this test's posts, so posts left by other tests do not matter.
        fun shows(vararg ids: String) = waitUntil("posts ${ids.toList()}") { f.shown.map { it.id }.filter { it in ours }.toSet() == ids.toSet() }
        fun chip(label: String, vararg ids: String) { clickText(f.requireView(), label); shows(*ids) }
        // A chip shows its posts from the top.
        f.list.scrollToPosition(4); idle(50)
        chip("My Class", mine, classmates)
        idle(50)
        assertEquals(0, (f.list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        chip("My Posts", mine)
        waitUntil("my post's views") { f.card(mine).findViewById<View>(R.id.viewsBtn)!!.visibility == View.VISIBLE }
        chip("My School", mine, mates)
        chip("My Class", mine, classmates)
        chip("My Field", mine, mates)
        clickText(f.requireView(), "My Friends")
        // Only checked loosely: friend's post is present and neither of the same-school posts is.
        waitUntil("friends") { f.shown.any { it.id == friends } && f.shown.none { it.id == mates || it.id == mine } }
        chip("All", *ours.toTypedArray())
        // Search: names and schools only of authors who show theirs, and the text itself.
        f.requireView().tap(R.id.searchBtn)
        val search = f.requireView().findViewById<EditText>(R.id.searchInput)!!
        assertEquals(View.VISIBLE, search.visibility)
        // "dayo" in lower case matches "Dayo Bello", so name search ignores case.
        search.setText("dayo"); shows(friends)
        // The anonymous post is found by its text.
        search.setText("CRUSH"); shows(anon)
        search.setText("no post says this")
        waitUntil("the empty text") { f.shown.isEmpty() }
        assertEquals("No posts match this filter", f.requireView().text(R.id.empty))
        // Closing the search clears its text and brings back the full list.
        f.requireView().tap(R.id.searchBtn)
        assertEquals("", search.text.toString())
        shows(*ours.toTypedArray())
    }

    /**
     * The pill leaves out the member's own posts and school-only posts from another school, and
     * its label stops at "50+".
     */
    @Test
    fun pillCountsOnlyOthersNewPostsICanSeeAndStopsAt50() {
        val sid = school(); val sid2 = school()
        val me = member("Ada Obi", sid); val other = member("Bola Ade", sid2)
        val old = post(other, "old post")
        signIn(me)
        val f = feed()
        f.loaded(old)
        val pill = f.requireView().findViewById<View>(R.id.newPill)!!
        settle()
        post(me, "my own new post")
        // School-only for sid2, while the signed-in member is in sid, so this post is not visible
        // to them.
        post(other, "for my school only", JSONObject().put("visibility", "school").put("school_id", sid2))
        settle()
        assertEquals(View.GONE, pill.visibility)
        // Exactly 50 visible new posts already show the capped "50+" label.
        rest("POST", "posts", JSONArray((1..50).map { JSONObject().put("user_id", other.id).put("content", "wave $it") }).toString())
        waitUntil("the capped pill") { pill.visibility == View.VISIBLE && f.requireView().text(R.id.newPillText) == "50+ new posts" }
    }

    /**
     * A like and a follow refused by the server are undone on screen, while a duplicate save is
     * kept with no toast.
     */
    @Test
    fun failedLikeAndFollowRollBackAndAnAlreadySavedPostStaysSaved() {
        val me = member("Ada Obi", null)
        val creator = member("Cara Eze", null, JSONObject().put("creator_mode", true))
        val p = post(creator, "creator post")
        signIn(me)
        val f = feed()
        f.loaded(p)
        // Saved meanwhile on another device: the "duplicate" answer leaves it saved, quietly.
        rest("POST", "saved_items", JSONObject().put("user_id", me.id).put("item_type", "post").put("item_id", p).toString())
        ShadowToast.reset()
        f.card(p).tap(R.id.saveBtn)
        settle()
        assertEquals("1", f.card(p).text(R.id.saveBtn))
        assertEquals(null, toast())
        // The creator's account is removed meanwhile: the like and the follow are refused and undone.
        rest("DELETE", "users?id=eq.${creator.id}")
        // performClick without idle, so the optimistic count can be seen before any answer
        // arrives.
        f.card(p).findViewById<View>(R.id.likeBtn)!!.performClick()
        // Shows the optimistic count (1) in the fragment's full list, before the server has
        // answered.
        assertEquals(1, f.all.first { it.id == p }.likeCount)
        waitUntil("the like undone") { f.all.first { it.id == p }.let { !it.likedByMe && it.likeCount == 0 } && f.card(p).text(R.id.likeBtn) == "0" }
        // The toast is expected to carry the server's foreign-key error text.
        assertTrue(toast()!!.contains("foreign key"))
        ShadowToast.reset()
        f.card(p).tap(R.id.follow)
        waitUntil("the follow undone") { toast() != null }
        assertTrue(toast()!!.contains("foreign key"))
        assertEquals("· Follow", f.card(p).text(R.id.follow))
    }

    /**
     * Checks the create screen's local input rules in order, then the server's refusals with the
     * school set.
     */
    @Test
    fun createPostChecksItsInputAndTheServersRefusals() {
        val me = member("Ada Obi", null)
        signIn(me)
        // The member has no school, which is why a valid post is refused with "School not set".
        val c = start<CreatePostActivity>()
        waitUntil("the pickers") { c.findViewById<android.widget.Spinner>(R.id.visibility)!!.adapter != null }
        val window = c.window.decorView
        window.tap(R.id.postBtn)
        assertEquals("Write something or add media", toast())
        window.tap(R.id.typeTimetable); window.tap(R.id.postBtn)
        assertEquals("Add at least one subject to the timetable", toast())
        window.tap(R.id.typeNormal)
        c.findViewById<EditText>(R.id.content)!!.setText("hello")
        window.tap(R.id.postBtn)
        waitToast("School not set")
        // Picked files: an unsupported type, one over 50 MB, then more than 10.
        fun pick(vararg uris: Uri) {
            window.tap(R.id.addMedia)
            val clip = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
            shadowOf(c).receiveResult(shadowOf(c).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        pick(file("notes.zip", "application/zip", byteArrayOf(1)))
        assertEquals("notes.zip: this file type isn't supported", toast())
        // 60 × 1024 × 1024 = 62,914,560 bytes, over the 50 MB limit, although only one byte is
        // served.
        pick(file("big.mp4", "video/mp4", byteArrayOf(1), size = 60L * 1024 * 1024))
        assertEquals("big.mp4 is larger than 50 MB", toast())
        // Eleven files are picked; ten are kept and the eleventh is refused with a toast.
        pick(*Array(11) { file("p$it.jpg", "image/jpeg", byteArrayOf(it.toByte())) })
        assertEquals("You can add up to 10 files", toast())
        assertEquals(10, c.findViewById<android.view.ViewGroup>(R.id.mediaRow)!!.childCount)
        window.tap(R.id.addMedia)
        // With ten files already added, the add button starts no picker.
        assertEquals(null, shadowOf(c).nextStartedActivityForResult)
        // The server's refusals, with the school set.
        rest("PATCH", "users?id=eq.${me.id}", JSONObject().put("school_id", school()).put("posting_restricted", true).toString())
        window.tap(R.id.postBtn)
        waitToast("Posting has been temporarily disabled by an admin.")
        rest("PATCH", "users?id=eq.${me.id}", JSONObject().put("posting_restricted", false).toString())
        rest("POST", "posts", JSONArray((1..30).map { JSONObject().put("user_id", me.id).put("content", "spam $it") }).toString())
        window.tap(R.id.postBtn)
        waitToast("You're posting too fast. Please wait a few minutes and try again.")
        // The screen stays open after a refusal, and no post was added.
        assertFalse(c.isFinishing)
        assertEquals(30, rows("posts?select=id&user_id=eq.${me.id}").length())
    }
}
