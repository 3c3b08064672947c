/*
 * Robolectric tests that drive the profile screens against a live Supabase-style REST backend: the
 * signed-in user's own profile tab, another user's profile, rewards, notifications and the
 * follower lists. Each test seeds rows through rest(), signs a user in, opens a screen, then polls
 * with waitUntil until the UI and the stored rows agree. The image picker is answered by a small
 * in-process ContentProvider that serves files from the app's cache directory. The helpers row(),
 * profileFromFeed() and actionsOf() all scroll or wait until a row or state is actually bound,
 * because loads finish asynchronously. The process-wide caches are cleared before every test so no
 * test sees another's data.
 */
package com.velrotra.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Own profile tab, another user's profile, rewards, followers / following. */
class ProfilesTest : AppTestBase() {

    /** The profile tab's and follows' process-wide caches start empty, as after a sign-out. */
    @Before
    fun dropCaches() {
        // The profile tab keeps its own header, posts, videos and stats in static fields that
        // outlive an activity; left set, a test would paint the previous test's user before any
        // load.
        MyProfileFragment.cacheOwn = null; MyProfileFragment.cachePosts = null; MyProfileFragment.cacheMe = null
        // Videos and stats are cleared along with the rest, since the creator-stats and videos
        // tests check counts that a stale snapshot would already show.
        MyProfileFragment.cacheVideos = null; MyProfileFragment.cacheStats = null
        // Follow state is held in a shared repository that the follow buttons read; without
        // clearing it, "Following" could carry over between users.
        FollowRepository.clear()
    }

    /** A gallery that hands out the files of the app's cache directory, as the image picker's source. */
    class Gallery : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        /**
         * The MIME type comes only from the name: anything not ending in ".png" is reported as
         * text/plain, which is how the non-image error path is reached with notes.txt.
         */
        override fun getType(uri: Uri) = if (uri.toString().endsWith(".png")) "image/png" else "text/plain"
        /**
         * Returns one row with the display name and byte length, the two OpenableColumns a picker
         * result is usually sized and named by.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf<Any>(file(uri).name, file(uri).length())) }
        /**
         * The gallery is read-only; writes are accepted and ignored, inserting nothing and
         * changing zero rows.
         */
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    }

    /** Answers the image picker [from] opened with [f] from the gallery. */
    private fun answerPicker(from: Activity, f: File) {
        // The request intent must be captured before the result is delivered, because
        // receiveResult matches the result to that exact intent.
        val req = shadowOf(from).nextStartedActivityForResult!!.intent
        nextStarted(from)
        // Registers the gallery under the authority "test.gallery", the same authority the URI
        // below uses; a mismatch would make the resolver find no provider.
        Robolectric.setupContentProvider(Gallery::class.java, "test.gallery")
        val uri = Uri.parse("content://test.gallery/${f.name}")
        // A provider's file descriptors need JDK internals here; its bytes are served as a stream.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        // Delivers RESULT_OK with the content URI as data, as a real gallery would, so the
        // screen's own result handling uploads or rejects the file.
        shadowOf(from).receiveResult(req, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Exactly one MyProfileFragment is expected among the activity's fragments; single() fails the
     * test if the tab was added twice or not at all.
     */
    private fun MainActivity.profileTab() =
        supportFragmentManager.fragments.filterIsInstance<MyProfileFragment>().single()

    /**
     * Fails with a null-pointer error if the id is not in this view's tree, rather than silently
     * clicking nothing.
     */
    private fun View.tap(id: Int) = findViewById<View>(id)!!.performClick()

    /** The list's row at [pos], scrolled into view and laid out. */
    private fun row(list: RecyclerView, pos: Int): View {
        // Up to five tries of scroll, idle 20 and look up the bound holder; the return inside
        // repeat leaves row() as soon as the holder exists, since rows off screen or not yet laid
        // out have no holder.
        repeat(5) { list.scrollToPosition(pos); idle(20); list.findViewHolderForAdapterPosition(pos)?.let { return it.itemView } }
        // Reached only when five tries never bound a holder at that position, such as a position
        // past the end of the list.
        error("no row $pos")
    }

    /**
     * Inserts a video row for the user whose URL is the Supabase base plus the text with spaces as
     * %20, e.g. "My clip" gives ".../My%20clip.mp4", and returns the new row's id as a string from
     * the first element of the returned array.
     */
    private fun video(u: User, text: String): String = JSONArray(rest("POST", "videos", JSONObject().put("user_id", u.id)
        .put("video_url", BuildConfig.SUPABASE_URL + "/${text.replace(" ", "%20")}.mp4").put("description", text).toString())).getJSONObject(0).get("id").toString()

    /**
     * Same pattern as video(): the insert returns an array of created rows and the first row's id
     * becomes the caller's handle for later queries.
     */
    private fun post(u: User, text: String): String =
        JSONArray(rest("POST", "posts", JSONObject().put("user_id", u.id).put("content", text).toString())).getJSONObject(0).get("id").toString()

    /** Answers the image picker [from] opened with a PNG the gallery would give. */
    private fun pickImage(from: Activity, name: String) {
        // The image is written into the cache directory because that is where the Gallery provider
        // looks files up.
        val f = File(app.cacheDir, name)
        // A 4×4 ARGB bitmap compressed to PNG at quality 100 is enough to be a real image the app
        // can decode and upload.
        f.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        answerPicker(from, f)
    }

    /**
     * Reads the user's full row fresh from the server each call, so polls see columns such as
     * avatar_url change.
     */
    private fun userRow(u: User) = rows("users?select=*&id=eq.${u.id}").getJSONObject(0)

    /** Opens the profile of [name]'s post [text] from the feed, as a tap on the author's name does. */
    private fun profileFromFeed(name: String, text: String): ViewProfileActivity {
        // The profile is reached the way a user would: from the feed, by tapping the author's name
        // on the post.
        val m = main("posts")
        pull(m.findViewById(R.id.refresh)!!)  // a cached feed from before the post is fresh
        val list = m.findViewById<RecyclerView>(R.id.list)!!
        // A row matches only when both content and author name equal the given values, so another
        // user's post with the same text is not taken.
        fun match(r: View) = r.findViewById<TextView>(R.id.content)?.text?.toString() == text && r.findViewById<TextView>(R.id.name)?.text?.toString() == name
        var pos = -1
        // Every poll rescans all rows from 0 through row(), which scrolls each into view; pos
        // stays -1 until a match appears, and the last match found is reused below.
        waitUntil("the post in the feed") { pos = (0 until (list.adapter?.itemCount ?: 0)).firstOrNull { match(row(list, it)) } ?: -1; pos >= 0 }
        row(list, pos).tap(R.id.name)
        // The intent the tap started is launched as the activity under test and returned.
        return start(nextStarted(m)!!)
    }

    /**
     * Status defaults to "pending", an outstanding request; passing "accepted" seeds two users who
     * are already connected.
     */
    private fun request(from: User, to: User, status: String = "pending") =
        rest("POST", "chat_requests", JSONObject().put("sender_id", from.id).put("receiver_id", to.id).put("status", status).toString())

    /**
     * Content is fixed to "hello"; only the existence and direction of the message matter to the
     * relationship states.
     */
    private fun message(from: User, to: User) =
        rest("POST", "messages", JSONObject().put("sender_id", from.id).put("receiver_id", to.id).put("content", "hello").toString())

    /** [other]'s profile, loaded, with what its two action buttons show ("" when hidden). */
    private fun actionsOf(other: User): Pair<ViewProfileActivity, List<String>> {
        // Opens the profile directly by id instead of from the feed, so each peer in the
        // relationship test is checked in isolation.
        val v = start<ViewProfileActivity>(Intent(app, ViewProfileActivity::class.java).putExtra("userId", other.id))
        // A system account's profile never gets a relationship, so the wait also ends once such a
        // profile has loaded completely; otherwise it would time out on the official account.
        waitUntil("relationship") { idle(20); v.rel != null || v.profile?.isSystem == true && v.profile?.complete == true }
        idle(20)
        fun shown(id: Int) = v.findViewById<View>(id)!!.isShown
        // A hidden button is reported as "", so the official account, which shows neither, yields
        // ["", ""]; the secondary button's label is read from its separate title view.
        return v to listOf(if (shown(R.id.primaryBtn)) v.findViewById<TextView>(R.id.primaryBtn)!!.text.toString() else "",
            if (shown(R.id.secondaryBtn)) v.findViewById<TextView>(R.id.secondaryTitle)!!.text.toString() else "")
    }

    /**
     * Only the most recent toast is returned, so waits that check a toast must run after the
     * action that raises it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Presses the positive button of the latest AlertDialog, the confirm step of delete, repost
     * and comment-delete flows.
     */
    private fun alertOk() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun ownProfileHeaderButtonsAndCreatorStats() {
        val u = newUser("Ada Obi", fields = JSONObject().put("bio", "Maths lover")); signIn(u)
        val m = main("profile")
        val root = m.profileTab().requireView()
        // The bio is used as the sign that the header has loaded, since it only comes from the
        // server row.
        waitUntil("header") { "Maths lover" in texts(root) }
        val shown = texts(root)
        // A new secondary-school user sees their school, class and both school-change banners; the
        // messages in assertTrue name the missing text and all texts shown.
        listOf("Ada Obi", u.email, "🏫 Secondary", "Kings College", "SS 2", "🎓  Upgrade to University", "🎉  I've graduated").forEach { assertTrue("$it in $shown", it in shown) }
        // A user who is not a creator gets no follower stats in the header.
        assertTrue("Followers" !in shown)
        val code = rows("users?select=referral_code&id=eq.${u.id}").getJSONObject(0).getString("referral_code")
        assertTrue(code in shown)
        clickText(root, "Copy")
        // Copy puts exactly the stored referral code on the system clipboard as its first item.
        assertEquals(code, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertTrue("✓ Copied" in texts(root))

        // Turned creator (as the server would), with a follower who likes one of two videos:
        // a pull to refresh shows the stats.
        val fan = newUser("Fan One")
        // creator_mode is set directly on the row, as a server-side change, so the app only learns
        // of it on the next load.
        rest("PATCH", "users?id=eq.${u.id}", JSONObject().put("creator_mode", true).toString())
        rest("POST", "creator_follows", JSONObject().put("follower_id", fan.id).put("creator_id", u.id).toString())
        val clip = video(u, "Clip"); video(u, "Clip 2")
        rest("POST", "video_likes", JSONObject().put("video_id", clip.toLong()).put("user_id", fan.id).toString())
        // The profile tab's root view is itself the SwipeRefreshLayout; pulling it reloads header
        // and stats.
        pull(root as SwipeRefreshLayout)
        // Waits for both the stats to appear and the refresh spinner to stop, so the counts read
        // below are from the finished load.
        waitUntil("creator stats") { idle(20); "Followers" in texts(root) && !root.isRefreshing }
        // Fan follows Ada, Ada follows no one, Ada has Clip and Clip 2, and fan liked Clip only,
        // giving followers 1, following 0, videos 2, likes 1.
        assertEquals(listOf("1", "0", "2", "1"), listOf(R.id.statFollowers, R.id.statFollowing, R.id.statVideos, R.id.statLikes)
            .map { root.findViewById<TextView>(it)!!.text.toString() })
        // Once the user is a creator the school line is no longer shown in the header.
        assertTrue("Kings College" !in texts(root))

        // Each header button is paired with the activity class it must start; each tap's started
        // intent is taken off before the next tap.
        for ((id, screen) in listOf(R.id.walletBtn to WalletActivity::class, R.id.savedBtn to SavedActivity::class,
                R.id.notifBtn to NotificationsActivity::class, R.id.statFollowersBtn to PeopleListActivity::class,
                R.id.statFollowingBtn to PeopleListActivity::class, R.id.settingsBtn to SettingsActivity::class)) {
            root.tap(id)
            assertEquals(screen.java.name, nextStarted(m)!!.component!!.className)
        }
    }

    @Test
    fun ownPostsLikeSaveCommentsLikersDelete() {
        val u = newUser("Ada Obi"); signIn(u)
        val id = post(u, "First day at school")
        val m = main("profile")
        val list = m.profileTab().requireView().findViewById<RecyclerView>(R.id.list)!!
        // The post is expected at position 1 with two items in all, so position 0 is taken by a
        // row that is not a post.
        waitUntil("post") { list.adapter!!.itemCount == 2 && (row(list, 1).findViewById<TextView>(R.id.content)?.text?.toString() == "First day at school") }
        // Reselecting the tab scrolled down goes to the top; at the top it reloads.
        val second = post(u, "Second day")
        // Selecting the already-selected tab once with the list scrolled away must scroll it back
        // to position 0; the 500 ms idle lets the scroll finish.
        m.select("profile"); idle(500)
        assertEquals(0, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        // A second reselect, now at the top, triggers a reload that picks up "Second day".
        m.select("profile")
        val refresh = m.profileTab().requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)!!
        // After the reload there are three items and the first post, being older, has moved to
        // position 2.
        waitUntil("reloaded") { list.adapter!!.itemCount == 3 && !refresh.isRefreshing }
        // A lambda rather than a value, because rows are rebound after each action and the old
        // view may be recycled.
        val p = { row(list, 2) }
        p().tap(R.id.likeBtn)
        waitUntil("like stored") { rows("post_likes?post_id=eq.$id&user_id=eq.${u.id}").length() == 1 }
        // The like button's own label is its like count, so one stored like shows "1".
        assertEquals("1", p().findViewById<TextView>(R.id.likeBtn)!!.text.toString())
        p().tap(R.id.saveBtn)
        waitUntil("save stored") { rows("saved_items?item_id=eq.$id&user_id=eq.${u.id}").length() == 1 }
        assertEquals("1", p().findViewById<TextView>(R.id.saveBtn)!!.text.toString())
        p().tap(R.id.commentBtn)
        // The comment button opens a screen carrying the post id as the "postId" extra.
        assertEquals(id, nextStarted(m)!!.getStringExtra("postId"))
        p().tap(R.id.menu)
        clickText(lastDialog(), "👁️  Views & likes")
        assertEquals(PostLikersActivity::class.java.name, nextStarted(m)!!.component!!.className)
        p().tap(R.id.menu)
        clickText(lastDialog(), "🗑️  Delete post")
        alertOk()
        // Both the server row's removal and the confirming toast must be seen; either alone could
        // be from a failed delete.
        waitUntil("deleted") { rows("posts?id=eq.$id").length() == 0 && toast() == "Post deleted" }
        waitUntil("gone from the tab") { list.adapter!!.itemCount == 2 }
        // Only "Second day" remains in the tab's posts list after the first is deleted.
        assertEquals(second, m.profileTab().posts.single().id)
    }

    @Test
    fun ownVideosAutoplayLikeSaveShareCommentsDelete() {
        val u = newUser("Ada Obi"); signIn(u)
        // The URL video() stores for "My clip", used to check which media item the player
        // autoplays.
        val url = BuildConfig.SUPABASE_URL + "/My%20clip.mp4"
        val id = video(u, "My clip")
        val m = main("profile")
        val root = m.profileTab().requireView()
        val list = root.findViewById<RecyclerView>(R.id.list)!!
        // The Videos tab is only clicked once the fragment has loaded videos, so the row at
        // position 1 is the video and not a placeholder.
        waitUntil("videos loaded") { m.profileTab().videosLoaded }
        clickText(root, "Videos")
        val v = { row(list, 1) }
        // Scrolling the video row into view and letting layout settle is what starts autoplay.
        list.scrollToPosition(1); idle(); idle(300)
        // Autoplay is proven by the row's player having the stored video URL as its current media
        // item.
        waitUntil("autoplay") { v().findViewById<PlayerView>(R.id.playerView)!!.player?.currentMediaItem?.localConfiguration?.uri?.toString() == url }
        v().tap(R.id.likeBtn)
        waitUntil("like stored") { rows("video_likes?video_id=eq.$id&user_id=eq.${u.id}").length() == 1 }
        v().tap(R.id.saveBtn)
        // A saved video is stored in saved_items with item_type "video", the same table posts are
        // saved to.
        waitUntil("save stored") { rows("saved_items?item_id=eq.$id&item_type=eq.video").length() == 1 }
        v().tap(R.id.shareBtn)
        // Share opens the system chooser and, separately, increments share_count on the server.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(m)!!.action)
        waitUntil("share counted") { rows("videos?select=share_count&id=eq.$id").getJSONObject(0).getInt("share_count") == 1 }
        // Each of like, save and share has run once, so all three count labels read "1".
        assertEquals(listOf("1", "1", "1"), listOf(R.id.likeCount, R.id.saveCount, R.id.shareCount).map { v().findViewById<TextView>(it)!!.text.toString() })

        v().tap(R.id.commentBtn)
        val sheet = lastDialog()
        // A fresh video shows the empty-comments message in the bottom sheet before any comment is
        // sent.
        waitUntil("empty comments") { "No comments yet. Be the first!" in texts(sheet) }
        views(sheet).filterIsInstance<EditText>().single().setText("Nice one")
        clickText(sheet, "Send")
        // The sheet's title carries the comment count, so both the text and "Comments (1)" must
        // appear.
        waitUntil("comment shown") { "Nice one" in texts(sheet) && "Comments (1)" in texts(sheet) }
        assertEquals(1, rows("video_comments?video_id=eq.$id&user_id=eq.${u.id}").length())
        // Long-press is handled by an ancestor of the comment text, so the walk goes up through
        // parents to the first long-clickable view and long-presses it.
        views(sheet).first { it is TextView && it.text.toString() == "Nice one" }.let { c -> generateSequence(c) { it.parent as? View }.first { it.isLongClickable }.performLongClick() }
        alertOk()
        waitUntil("comment deleted") { rows("video_comments?video_id=eq.$id").length() == 0 && "Nice one" !in texts(sheet) }

        v().tap(R.id.more)
        clickText(lastDialog(), "Delete video")
        alertOk()
        waitUntil("video deleted") { rows("videos?id=eq.$id").length() == 0 }
        // With its only video deleted, row 1 becomes the empty-state message.
        assertTrue("You haven't posted any videos yet" in texts(row(list, 1)))
    }

    @Test
    fun avatarAndCoverChangeViewRemove() {
        val u = newUser("Ada Obi"); signIn(u)
        val m = main("profile")
        val root = m.profileTab().requireView()
        // The school name appears only once the header has loaded from the server.
        waitUntil("header") { "Kings College" in texts(root) }
        root.tap(R.id.avatarWrap)
        clickText(lastDialog(), "📸  Change profile picture")
        pickImage(m, "me.png")
        // avatar_url is null for a new user; a non-null value means the upload finished and the
        // row was updated.
        waitUntil("avatar saved") { !userRow(u).isNull("avatar_url") }
        val avatar = userRow(u).getString("avatar_url")
        // The stored URL is fetched back with the service key, relative to the Supabase base, and
        // must start with PNG header text, showing the picked bytes were uploaded.
        assertTrue(call("GET", avatar.removePrefix(BuildConfig.SUPABASE_URL), null, SERVICE_KEY).startsWith("\uFFFDPNG"))
        waitUntil("toast") { toast() == "Profile picture updated!" }
        root.tap(R.id.avatarWrap)
        clickText(lastDialog(), "👁️  View profile picture")
        // The viewer gets its images as a JSON string in "items"; JSON may escape "/" as "\/", so
        // it is unescaped before looking for the avatar URL.
        assertTrue(nextStarted(m)!!.getStringExtra("items")!!.replace("\\/", "/").contains(avatar))

        root.tap(R.id.coverWrap)
        // With no cover set, the cover menu offers no remove option.
        assertTrue("🗑️  Remove cover photo" !in texts(lastDialog()))
        clickText(lastDialog(), "📸  Change cover photo")
        pickImage(m, "cover.png")
        waitUntil("cover saved") { !userRow(u).isNull("cover_url") }
        // A set cover shows the image view and hides the empty-cover placeholder.
        waitUntil("cover shown") { root.findViewById<View>(R.id.coverImage)!!.isShown && !root.findViewById<View>(R.id.coverEmpty)!!.isShown }
        root.tap(R.id.coverWrap)
        clickText(lastDialog(), "🗑️  Remove cover photo")
        // Removing sets cover_url back to null and brings the placeholder back.
        waitUntil("cover removed") { userRow(u).isNull("cover_url") && root.findViewById<View>(R.id.coverEmpty)!!.isShown }
    }

    @Test
    fun upgradeToUniversityThenGraduate() {
        val u = newUser("Ada Obi"); signIn(u)
        // nanoTime makes the school name unique, so name queries below match only rows this test
        // created.
        val uni = "University ${System.nanoTime()}"
        val uniId = JSONArray(rest("POST", "schools", JSONObject().put("name", uni).toString())).getJSONObject(0).getLong("id")
        val m = main("profile")
        val root = m.profileTab().requireView()
        waitUntil("header") { "🏫 Secondary" in texts(root) }
        root.tap(R.id.upgradeBanner)
        var sheet = lastDialog()
        // The upgrade form checks its fields in order, school name, then level, then course, and
        // toasts the first one missing.
        clickText(sheet, "Upgrade")
        assertEquals("Enter your university name", toast())
        sheet.findViewById<EditText>(R.id.school)!!.setText(uni)
        clickText(sheet, "Upgrade")
        assertEquals("Select your level", toast())
        clickText(sheet, "200 Level")
        clickText(sheet, "Upgrade")
        assertEquals("Enter your course", toast())
        sheet.findViewById<EditText>(R.id.course)!!.setText("Law")
        clickText(sheet, "Upgrade")
        waitUntil("upgraded") { "🎓 University" in texts(root) }
        assertEquals("You're now a University student! 🎓", toast())
        // The user row now holds the new school type, name, level, course and the id of the school
        // row created above, compared as strings.
        userRow(u).let { r ->
            assertEquals(listOf("university", uni, "200 Level", "Law", uniId.toString()),
                listOf("school_type", "school", "class", "department", "school_id").map { r.get(it).toString() })
        }
        // A university student no longer sees the upgrade banner and gets a Course field in the
        // header.
        assertTrue("🎓  Upgrade to University" !in texts(root) && "Course" in texts(root))

        root.tap(R.id.graduateBanner)
        sheet = lastDialog()
        // The graduate form starts filled with the current school, and the course field is shown
        // for a university student.
        assertEquals(uni, sheet.findViewById<TextView>(R.id.school)!!.text.toString())
        assertTrue(sheet.findViewById<View>(R.id.course)!!.isShown)
        // Graduating from a school not listed yet adds it.
        sheet.findViewById<EditText>(R.id.school)!!.setText("$uni Alumni")
        // Clicking "Department" before choosing one makes the form ask for a department on the
        // next Graduate.
        clickText(sheet, "Department")
        clickText(sheet, "Graduate")
        assertEquals("Select your department", toast())
        clickText(sheet, "Science")
        clickText(sheet, "Graduate")
        waitUntil("graduated") { "🎉 Graduated" in texts(root) }
        // The query string encodes spaces as %20, so "University 123 Alumni" is looked up as
        // "University%20123%20Alumni".
        val added = rows("schools?name=eq.${uni.replace(" ", "%20")}%20Alumni").getJSONObject(0).getLong("id")
        // The user row points at the new alumni school by its freshly created id, with class set
        // to "Graduated".
        userRow(u).let { r -> assertEquals(listOf("graduated", "$uni Alumni", "Graduated", "Science", "$added"), listOf("school_type", "school", "class", "department", "school_id").map { r.get(it).toString() }) }
        assertTrue("Alumni 🎓" in texts(root) && "🎉  I've graduated" !in texts(root))
        // The original university keeps exactly one row; graduating added a school rather than
        // creating a duplicate of the old one.
        assertEquals(1, rows("schools?name=eq.${uni.replace(" ", "%20")}").length())
    }

    @Test
    fun otherProfilePaintsLoadsConnectsAndSendsOneMessage() {
        val b = newUser("Bola Ade", fields = JSONObject().put("bio", "Chemistry nerd").put("department", "Science"))
        val a = newUser("Ada Obi"); signIn(a)
        // A unique post text lets profileFromFeed find this post among any others in the feed.
        val text = "Lab day ${System.nanoTime()}"
        post(b, text)
        val v = profileFromFeed("Bola Ade", text)
        val root = v.findViewById<View>(android.R.id.content)!!
        assertTrue("Bola Ade" in texts(root))                       // painted from the post's author at once
        // The loaded profile adds bio, school, class and department, the Connect and one-message
        // buttons, and two stats that read 0 and 1.
        waitUntil("profile loaded") { idle(20); listOf("“Chemistry nerd”", "＋  Connect", "🎓  Kings College", "📖  SS 2 · Science", "0", "1", "Send one message").all { it in texts(root) } }

        clickText(root, "＋  Connect"); idle(20)
        // The button changes to Requested at once, before the request is confirmed by the toast
        // below.
        assertEquals("✓  Requested", v.findViewById<TextView>(R.id.primaryBtn)!!.text.toString())
        waitUntil("request stored") { toast() == "Request sent to Bola Ade!" }
        // Exactly one pending request row from a to b is stored.
        assertEquals(1, rows("chat_requests?sender_id=eq.${a.id}&receiver_id=eq.${b.id}&status=eq.pending").length())

        v.findViewById<View>(R.id.secondaryBtn)!!.performClick()
        val sheet = lastDialog()
        clickText(sheet, "Send")
        // Sending an empty message is refused with a toast and sends nothing.
        assertEquals("Write something first", toast())
        sheet.findViewById<EditText>(R.id.composeInput)!!.setText("Hi Bola!")
        clickText(sheet, "Send")
        // After sending, the secondary button shows "Message sent" and the toast confirms.
        waitUntil("message sent") { idle(20); "Message sent" in texts(root) && toast() == "Message sent!" }
        assertEquals("Hi Bola!", rows("messages?sender_id=eq.${a.id}&receiver_id=eq.${b.id}").getJSONObject(0).getString("content"))

        val list = v.findViewById<RecyclerView>(R.id.list)!!
        clickText(root, "About")
        assertTrue(listOf("Kings College", "Class", "SS 2", "Department", "Science").all { it in texts(row(list, 1)) })
        // row() left the list scrolled to row 1, so it is scrolled back to the top before the next
        // tab label is clicked.
        list.scrollToPosition(0); idle(20)
        clickText(root, "Rewards")
        // A new user's rewards tab shows a zero-day streak.
        assertTrue("0 Days Streak" in texts(row(list, 1)))

        // Opened again this session: the snapshot paints everything before the reload.
        v.finish()
        val again = start<ViewProfileActivity>(Intent(app, ViewProfileActivity::class.java).putExtra("userId", b.id))
        // The reopened screen shows bio, Requested and Message sent at once, from the snapshot of
        // the earlier visit, before any reload.
        assertTrue(listOf("“Chemistry nerd”", "✓  Requested", "Message sent").all { it in texts(again.findViewById(android.R.id.content)!!) })
        // The painted posts are exactly b's one post.
        assertEquals(listOf(text), again.postAdapter.currentList.map { it.content })
    }

    @Test
    fun otherProfilePostActions() {
        // b is a creator, so b's posts carry a follow button.
        val b = newUser("Bola Ade", fields = JSONObject().put("creator_mode", true))
        val school = JSONArray(rest("POST", "schools", JSONObject().put("name", "School ${System.nanoTime()}").toString())).getJSONObject(0).getLong("id")
        val a = newUser("Ada Obi", fields = JSONObject().put("school_id", school)); signIn(a)
        val text = "Exam tips ${System.nanoTime()}"
        val id = post(b, text)
        // One image attached to the post makes the media grid show a "Photo" tile.
        rest("POST", "post_media", JSONObject().put("post_id", id.toLong()).put("media_url", BuildConfig.SUPABASE_URL + "/tips.png").toString())
        val v = profileFromFeed("Bola Ade", text)
        val list = v.findViewById<RecyclerView>(R.id.list)!!
        val p = { row(list, 1) }
        waitUntil("their post") { idle(20); list.adapter!!.itemCount == 2 && p().findViewById<TextView>(R.id.content)?.text?.toString() == text }
        // Viewing the post on the profile records one post_views row for the viewer.
        waitUntil("seen") { rows("post_views?post_id=eq.$id&user_id=eq.${a.id}").length() == 1 }
        p().tap(R.id.likeBtn)
        p().tap(R.id.saveBtn)
        // The follow label is checked first so the tap below follows rather than unfollows.
        waitUntil("follow state") { idle(20); p().findViewById<TextView>(R.id.follow)!!.text.toString() == "· Follow" }
        p().tap(R.id.follow)
        waitUntil("like, save and follow stored") {
            rows("post_likes?post_id=eq.$id&user_id=eq.${a.id}").length() == 1 && rows("saved_items?item_id=eq.$id&user_id=eq.${a.id}").length() == 1 &&
                rows("creator_follows?follower_id=eq.${a.id}&creator_id=eq.${b.id}").length() == 1
        }
        idle(20)
        // A successful follow also updates the shared follow repository the rest of the app reads.
        assertTrue(FollowRepository.isFollowing(b.id))
        assertEquals(listOf("1", "1", "· Following"), listOf(R.id.likeBtn, R.id.saveBtn, R.id.follow).map { p().findViewById<TextView>(it)!!.text.toString() })
        p().tap(R.id.commentBtn)
        assertEquals(id, nextStarted(v)!!.getStringExtra("postId"))
        // The tap goes to the Photo image's parent, which handles the click and opens the preview.
        views(p().findViewById(R.id.mediaGrid)!!).first { it.contentDescription == "Photo" }.let { (it.parent as View).performClick() }
        assertEquals(MediaPreviewActivity::class.java.name, nextStarted(v)!!.component!!.className)

        p().tap(R.id.menu)
        // On another user's post the menu's delete action is hidden.
        assertTrue(lastDialog().findViewById<View>(R.id.actDelete)!!.visibility == View.GONE)
        lastDialog().findViewById<View>(R.id.actReport)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 4, 4)
        waitUntil("report stored") { rows("reports?reporter_id=eq.${a.id}&message_id=eq.$id&reason=eq.Spam").length() == 1 && toast() == "Report submitted. Thank you!" }

        p().tap(R.id.menu)
        lastDialog().findViewById<View>(R.id.actRepost)!!.performClick()
        alertOk()
        waitUntil("reposted") { toast() == "Reposted successfully" }
        val repost = rows("posts?user_id=eq.${a.id}").getJSONObject(0)
        // A repost is a new post by a whose content starts with the repost line, a blank line,
        // then the original text.
        assertTrue(repost.getString("content").startsWith("🔁 Reposted from Bola Ade\n\n$text"))
        // The original post's repost_count goes to 1.
        assertEquals(1, rows("posts?select=repost_count&id=eq.$id").getJSONObject(0).getInt("repost_count"))

        // My own profile, opened from my repost in the feed: the menu deletes it.
        v.finish()
        // The signed-in user's repost appears in the feed under the name "Me" with the original
        // text, and tapping the name opens a's own profile.
        val mine = profileFromFeed("Me", text)
        val myList = mine.findViewById<RecyclerView>(R.id.list)!!
        waitUntil("my repost") { idle(20); myList.adapter!!.itemCount == 2 && row(myList, 1).findViewById<View>(R.id.content) != null }
        row(myList, 1).tap(R.id.menu)
        lastDialog().findViewById<View>(R.id.actDelete)!!.performClick()
        alertOk()
        waitUntil("deleted") { idle(20); rows("posts?user_id=eq.${a.id}").length() == 0 && toast() == "Post deleted" }
        // With the repost deleted the profile's post count drops to 0.
        assertEquals("0", mine.findViewById<TextView>(R.id.postsNum)!!.text.toString())
    }

    @Test
    fun relationshipStatesShowWhatTheyMean() {
        val a = newUser("Ada Obi"); signIn(a)
        val peers = List(7) { newUser("Peer $it") }
        // Kotlin destructures a List only up to component5, so the sixth and seventh peers are
        // taken by index.
        val (none, requested, messaged, both, replied) = peers
        val incoming = peers[5]; val friends = peers[6]
        // Each peer is seeded with one relationship shape, from nothing, through requests and
        // messages either way, to an accepted request.
        request(a, requested)
        message(a, messaged)
        request(a, both); message(a, both)
        // Once the peer has replied, the one-message limit no longer applies and "Send one
        // message" returns.
        request(a, replied); message(a, replied); message(replied, a)
        request(incoming, a)
        // An accepted request from either side makes them friends, who get a plain Message button
        // and no secondary button.
        request(friends, a, "accepted")
        val official = newUser("Velrotra Team", fields = JSONObject().put("is_system_account", true))
        val expected = mapOf(
            none to listOf("＋  Connect", "Send one message"),
            requested to listOf("✓  Requested", "Send one message"),
            messaged to listOf("＋  Connect", "Message sent"),
            both to listOf("✓  Requested", "Message sent"),
            replied to listOf("✓  Requested", "Send one message"),
            incoming to listOf("＋  Connect", "Send one message"),
            friends to listOf("💬  Message", ""),
            official to listOf("", ""),
        )
        // The user's name is the assertion message, so a failure names the peer whose buttons were
        // wrong.
        for ((u, want) in expected) assertEquals(u.name, want, actionsOf(u).second)

        // Requested and message-sent buttons do nothing more; friends open the chat.
        val (vb, _) = actionsOf(both)
        // Tapping both buttons for a peer already requested and messaged must add no request and
        // open no compose sheet.
        vb.findViewById<View>(R.id.primaryBtn)!!.performClick(); vb.findViewById<View>(R.id.secondaryBtn)!!.performClick(); idle(100)
        assertEquals(1, rows("chat_requests?sender_id=eq.${a.id}&receiver_id=eq.${both.id}").length())
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
        val (vf, _) = actionsOf(friends)
        vf.findViewById<View>(R.id.primaryBtn)!!.performClick()
        // The friend's Message button opens the chat with the friend's id as the "id" extra.
        nextStarted(vf)!!.let { assertEquals(ChatActivity::class.java.name, it.component!!.className); assertEquals(friends.id, it.getStringExtra("id")) }
        val (vo, _) = actionsOf(official)
        // A system account's profile is labelled OFFICIAL.
        assertTrue("OFFICIAL" in texts(vo.findViewById(android.R.id.content)!!))
    }

    @Test
    fun rewardsFromTheirNotification() {
        // The user has a 31-day streak and one reward, night_owl, granted by the server.
        val u = newUser("Ada Obi", fields = JSONObject().put("streak_count", 31).put("unlocked_rewards", JSONArray().put("night_owl"))); signIn(u)
        rest("POST", "notifications", JSONObject().put("user_id", u.id).put("type", "reward_ready").put("title", "Your reward is ready").toString())
        val m = main("profile")
        m.profileTab().requireView().tap(R.id.notifBtn)
        val n = start<NotificationsActivity>(nextStarted(m))
        waitUntil("notification") { idle(20); views(n.window.decorView).any { it is TextView && it.isShown && it.text.toString() == "Your reward is ready" } }
        views(n.window.decorView).first { it is TextView && it.text.toString() == "Your reward is ready" }
            .let { t -> generateSequence(t) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() }
        val r = start<RewardsActivity>(nextStarted(n))
        val content = r.findViewById<LinearLayout>(R.id.content)!!
        waitUntil("rewards") { content.childCount > 0 }
        val shown = views(content).filterIsInstance<TextView>().map { it.text.toString() }
        // Next milestone 50 while On Fire is at 100 days: 31 + 69 = 100.
        listOf("31 Days Streak", "Keep it going!", "Next milestone: 50 Days", "69 more days until 🔥 On Fire").forEach { assertTrue("$it in $shown", it in shown) }
        // Milestones reached are ticked; rewards earned by rule (30-day streak) or granted (night_owl) are unlocked.
        val ticks = views(content).filterIsInstance<TextView>().filter { it.text == "✓" }.size
        // Four milestones at or below 31 days are ticked: the three passed by day 29 plus the
        // 30-day one.
        assertEquals(4, ticks)
        assertEquals(2, shown.count { it == "Unlocked!" })
        // One Unlocked! comes after Always Online, the 30-day rule, and Night Owl is shown
        // unlocked as granted.
        assertTrue(shown.indexOf("Unlocked!") > shown.indexOf("Always Online") && "Night Owl" in shown)
        // The 30-day description is replaced once earned, while the 100-day one still shows.
        assertTrue("Keep your streak alive for 30 days in a row." !in shown && "Reach a 100-day streak." in shown)
    }

    @Test
    fun followersAndFollowingLists() {
        val me = newUser("Ada Obi", fields = JSONObject().put("creator_mode", true)); signIn(me)
        val creator = newUser("Chi Creator", fields = JSONObject().put("creator_mode", true))
        val fan = newUser("Femi Fan")
        for (f in listOf(creator, fan)) rest("POST", "creator_follows", JSONObject().put("follower_id", f.id).put("creator_id", me.id).toString())
        val m = main("profile")
        val root = m.profileTab().requireView()
        waitUntil("stats") { idle(20); root.findViewById<TextView>(R.id.statFollowers)!!.text.toString() == "2" }
        root.tap(R.id.statFollowersBtn)
        val followers = start<PeopleListActivity>(nextStarted(m))
        val list = views(followers.window.decorView).filterIsInstance<RecyclerView>().single()
        waitUntil("followers") { idle(20); list.adapter!!.itemCount == 2 }
        // Looks through the two list rows for the one whose texts include the name, so the test
        // does not depend on order.
        val rowOf = { name: String -> (0 until 2).map { row(list, it) }.first { name in texts(it) } }
        // Chi Creator's row shows school and follower count, and one button labelled exactly
        // Follow.
        assertTrue("Kings College · 0 followers" in texts(rowOf("Chi Creator")))
        assertEquals(listOf("Follow"), texts(rowOf("Chi Creator")).filter { it.startsWith("Follow") })
        // Femi Fan is not a creator, so that row has no follow button at all.
        assertTrue(texts(rowOf("Femi Fan")).none { it.startsWith("Follow") })
        clickText(rowOf("Chi Creator"), "Follow")
        waitUntil("followed back") { rows("creator_follows?follower_id=eq.${me.id}&creator_id=eq.${creator.id}").length() == 1 }
        assertTrue("Following" in texts(rowOf("Chi Creator")))
        rowOf("Femi Fan").performClick()
        // Tapping a row opens that person's profile by "userId".
        assertEquals(fan.id, nextStarted(followers)!!.getStringExtra("userId"))

        followers.finish()
        root.tap(R.id.statFollowingBtn)
        val following = start<PeopleListActivity>(nextStarted(m))
        val list2 = views(following.window.decorView).filterIsInstance<RecyclerView>().single()
        // Ada follows only the creator she just followed back.
        waitUntil("following") { idle(20); list2.adapter!!.itemCount == 1 && "Chi Creator" in texts(row(list2, 0)) }
        assertTrue("Following" in texts(following.window.decorView))
    }

    @Test
    fun rewardsRules() {
        // A minimal profile parsed from just an id and name; each case copies it with the fields
        // under test.
        val base = ProfileRepository.parse(JSONObject().put("id", "x").put("name", "Ada"), "x")
        fun shown(streak: Int, friends: Int = 0, videos: Int = 0, unlocked: Set<String> = emptySet(), since: Long = 0): List<String> {
            val root = LinearLayout(app)
            // Rewards are built into a bare LinearLayout, with friends and videos counts passed
            // in, and its texts are read back.
            ProfileRewards.build(root, base.copy(streak = streak, unlocked = unlocked,
                createdAt = if (since > 0) java.time.Instant.ofEpochMilli(System.currentTimeMillis() - since).toString() else null), friends, videos, true)
            return views(root).filterIsInstance<TextView>().map { it.text.toString() }
        }
        // 366 days in ms is 31,622,400,000, beyond Int's range, so the Long literal keeps the
        // product from overflowing.
        val year = 366L * 24 * 3600 * 1000
        shown(0).let { t ->
            assertTrue(listOf("0 Days Streak", "Take an action today to start your streak!", "Next milestone: 3 Days", "30 more days until 🟢 Always Online").all { it in t })
            // At 0 days no milestone is ticked and nothing is unlocked.
            assertEquals(0 to 0, t.count { it == "✓" } to t.count { it == "Unlocked!" })
        }
        // A streak of 1 uses the singular "Day".
        assertTrue("1 Day Streak" in shown(1))
        // Each rule is missed by one: 29 days, 99 friends, 24 videos, three days short of the
        // year, so 3 milestones are ticked and nothing is unlocked.
        shown(29, friends = 99, videos = 24, since = year - 3 * 24 * 3600 * 1000).let { t ->
            assertEquals(listOf(3, 0), listOf(t.count { it == "✓" }, t.count { it == "Unlocked!" }))
            // With 29 days, 1 more day reaches Always Online at 30.
            assertTrue("1 more day until 🟢 Always Online" in t && "Next milestone: 30 Days" in t)
        }
        // Every rule met: streak milestones, 100 friends, 25 videos, a year on Velrotra.
        shown(365, friends = 100, videos = 25, since = year).let { t ->
            assertTrue("You've hit every streak milestone! 👑" in t && "Every streak reward unlocked — legendary! 👑" in t)
            // At 365 days with every other rule met all 7 milestones are ticked and 6 rewards
            // unlocked.
            assertEquals(listOf(7, 6), listOf(t.count { it == "✓" }, t.count { it == "Unlocked!" }))
        }
        // A granted reward counts whatever its rule says, and moves the next reward on.
        shown(10, unlocked = setOf("always_online", "on_fire", "study_buddy")).let { t ->
            assertEquals(3, t.count { it == "Unlocked!" })
            // Granting on_fire moves the next reward past it: at 10 days, Campus Legend is 365 −
            // 10 = 355 days away.
            assertTrue("355 more days until 👑 Campus Legend" in t)
        }
    }

    @Test
    fun errorPathsDisabledAccountBannedProfileNonImage() {
        val banned = newUser("Gone User", fields = JSONObject().put("banned", true))
        val u = newUser("Ada Obi"); signIn(u)
        val v = start<ViewProfileActivity>(Intent(app, ViewProfileActivity::class.java).putExtra("userId", banned.id))
        // A banned user's profile fails to load and the screen closes itself.
        waitUntil("closed") { v.isFinishing }
        assertEquals("Could not load profile", toast())

        val m = main("profile")
        val root = m.profileTab().requireView()
        waitUntil("header") { u.email in texts(root) }
        root.tap(R.id.avatarWrap)
        clickText(lastDialog(), "📸  Change profile picture")
        // The Gallery reports .txt files as text/plain, so the picker result is rejected before
        // any upload.
        answerPicker(m, File(app.cacheDir, "notes.txt").apply { writeText("not a picture") })
        assertEquals("Please choose an image", toast())
        // The rejected file leaves avatar_url unset.
        assertTrue(userRow(u).isNull("avatar_url"))

        // A disabled account is signed out on its next load.
        rest("PATCH", "users?id=eq.${u.id}", JSONObject().put("disabled", true).toString())
        // Reselecting the tab reloads the profile, which finds the account disabled and finishes
        // the main activity.
        m.select("profile")
        waitUntil("signed out") { m.isFinishing }
    }
}
