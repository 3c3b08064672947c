/*
 * Exercises the Videos tab end to end against the backend and the file host, using clips built in
 * memory, and then checks the ranking rule directly. The helpers at the top create data: clip
 * bytes, a hosted URL for them, and video, follow and comment rows. Other helpers drive the UI:
 * they scroll a card into place, step the clock while the player's own threads catch up, and send
 * taps. Player checks poll in real time because playback runs off the main looper. The upload
 * tests register a content provider and stream suppliers so a picked file can be read, or held
 * back partway through.
 */
package com.velrotra.app

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Videos tab's feed and playback, card actions, comments, upload, one video from
 *  a notification; then the ranking, watch-event and upload-state rules they rest on. */
class VideosTest : AppTestBase() {

    // ---- helpers ----

    /** A clip of [seconds] s as a device would hold it: MPEG-1 Layer III frames (128 kbit/s). */
    fun clip(seconds: Int): ByteArray = ByteArrayOutputStream().apply {
        // Integer division sets the frame count, and each frame is 4 header bytes plus 413 zeros,
        // 417 bytes. clip(4) writes 153 frames (63,801 bytes) and clip(2) writes 76 frames (31,692
        // bytes).
        repeat(seconds * 44100 / 1152) { write(byteArrayOf(-1, -5, -112, -64)); write(ByteArray(413)) }
    }.toByteArray()

    /** [bytes] put on the Cloudinary stand-in; its URL. */
    fun served(bytes: ByteArray): String {
        // A multipart form holding the upload preset and the clip as an mp3 file part.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("upload_preset", "All-files")
            .addFormDataPart("file", "clip.mp3", bytes.toRequestBody("audio/mpeg".toMediaType())).build()
        // The upload runs synchronously on the test thread. use closes the response, and the
        // secure_url field of its JSON body is returned; a missing body fails the call.
        OkHttpClient().newCall(Request.Builder().url(BuildConfig.CLOUDINARY_URL + "/v1_1/test/auto/upload").post(body).build())
            .execute().use { return JSONObject(it.body!!.string()).getString("secure_url") }
    }

    /**
     * Extra fields are added to the caller's JSONObject, which is changed in place. The insert's
     * reply is read as an array and the first row's id is returned.
     */
    fun video(owner: User, text: String, url: String, extra: JSONObject = JSONObject()): String =
        JSONArray(rest("POST", "videos", extra.put("user_id", owner.id).put("video_url", url).put("description", text).toString()))
            .getJSONObject(0).getString("id")

    fun follow(me: User, creator: User) =
        rest("POST", "creator_follows", JSONObject().put("follower_id", me.id).put("creator_id", creator.id).toString())

    fun comment(by: User, videoId: String, text: String, extra: JSONObject = JSONObject()): String =
        JSONArray(rest("POST", "video_comments", extra.put("video_id", videoId).put("user_id", by.id).put("content", text).toString()))
            .getJSONObject(0).getString("id")

    fun videosTab(m: MainActivity) = m.supportFragmentManager.findFragmentByTag("videos") as VideosFragment
    fun items(f: VideosFragment) = (f.binding!!.list.adapter as VideoAdapter).items

    /** Scrolls the feed to video [id]'s card, lets the player pick it, and returns it. */
    fun card(f: VideosFragment, id: String): VideoAdapter.VH {
        val list = f.binding!!.list
        // The card must be among the loaded items before its position can be found.
        waitUntil("the card of $id") { items(f).any { it.id == id } }
        val pos = items(f).indexOfFirst { it.id == id }
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(pos, 0)
        // Offset 0 puts the card at the top of the list. 300 ms of idling lets layout and the
        // player settle before the view holder is read; the cast fails if that position was not
        // laid out.
        idle(300)
        return list.findViewHolderForAdapterPosition(pos) as VideoAdapter.VH
    }

    /** Moves the clock in steps while the player's own threads catch up, until [cond] holds. */
    fun playUntil(what: String, cond: () -> Boolean) {
        // The limit is 30 s of wall-clock time, because the player advances on its own threads and
        // not only with the looper.
        val end = System.currentTimeMillis() + 30_000
        // Each round runs 100 ms of looper time and sleeps 10 ms of real time. Once the limit
        // passes, check throws with the name of what was awaited.
        while (!cond()) { check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }; idle(100); Thread.sleep(10) }
    }

    /**
     * optJSONObject gives null while no watch row exists, which callers treat as not yet true.
     */
    fun watch(videoId: String, u: User): JSONObject? = rows("video_watches?video_id=eq.$videoId&user_id=eq.${u.id}").optJSONObject(0)

    /** Taps [v] at the given offsets (ms) from now, as a finger would. */
    fun tap(v: View, vararg at: Long) {
        // All events share one base time, so taps at 0 and 100 arrive 100 ms apart. Each down is
        // followed 20 ms later by an up at the same point (5, 5).
        val t = SystemClock.uptimeMillis()
        for (d in at) {
            v.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            v.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 20, MotionEvent.ACTION_UP, 5f, 5f, 0))
        }
    }

    /** The device's network, up (Robolectric's shadow reports no capabilities by default). */
    fun online() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Casts to the androidx dialog, so it fits only screens that build that class, then idles so
     * the confirmed action starts.
     */
    fun confirm() { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    // ---- jobs ----

    @Test
    fun feedRanksForYouAndFiltersFollowing() {
        val me = newUser(); val ada = newUser("Ada Obi"); val bola = newUser("Bola Ade")
        val url = served(clip(4))
        // This video is backdated a minute, so the other creator's two videos are the freshest;
        // the ranking must still keep those two apart.
        val b1 = video(bola, "bola one", url, JSONObject().put("created_at", java.time.Instant.now().minusSeconds(60).toString()))
        val a1 = video(ada, "ada one", url); val a2 = video(ada, "ada two", url)
        follow(me, ada)
        signIn(me)
        val f = videosTab(main("videos"))
        waitUntil("the feed") { items(f).map { it.id }.containsAll(listOf(a1, a2, b1)) }
        val at = items(f).map { it.id }
        // Ada's two videos, the freshest, are not shown back to back: Bola's comes between.
        assertTrue(Math.abs(at.indexOf(a1) - at.indexOf(a2)) > 1)
        // Following leaves only the two videos of the followed creator.
        clickText(f.binding!!.root, "Following")
        idle(300)
        assertEquals(setOf(a1, a2), items(f).map { it.id }.toSet())
        val first = f.binding!!.list.findViewHolderForAdapterPosition(0) as VideoAdapter.VH
        // The top card shows the creator's name and a Following label.
        assertTrue(texts(first.itemView).containsAll(listOf("Ada Obi", "Following")))
        clickText(f.binding!!.root, "For You")
        idle(300)
        // Back on For You, the unfollowed creator's video returns.
        assertTrue(items(f).any { it.id == b1 })
    }

    @Test
    fun theCardOnScreenPlaysCountsAViewAndLogsWatchEvents() {
        val me = newUser(); val ada = newUser("Ada Obi")
        val url = served(clip(4))
        // Backdated a minute, so in Following the newer "skipped" video comes first, as asserted
        // below.
        val watched = video(ada, "watched", url, JSONObject().put("created_at", java.time.Instant.now().minusSeconds(60).toString()))
        val skipped = video(ada, "skipped", url)
        follow(me, ada)
        signIn(me)
        val f = videosTab(main("videos"))
        waitUntil("the feed") { items(f).isNotEmpty() }
        clickText(f.binding!!.root, "Following")
        idle(300)
        val list = f.binding!!.list
        fun at(pos: Int) = list.findViewHolderForAdapterPosition(pos) as VideoAdapter.VH
        assertEquals(listOf("skipped", "watched"), items(f).map { it.text })
        // Playback must pass 300 ms of the 4 s clip, 7.5%, so leaving the card next happens within
        // its first quarter.
        playUntil("the first card playing") { at(0).b.playerView.player?.let { it.isPlaying && it.currentPosition > 300 } == true }
        // Scrolling on: the next card takes the one player; leaving in the first quarter is a skip.
        list.scrollBy(0, at(0).itemView.height)
        idle(300)
        // The player now on the second card is kept; the later pause, volume and replay checks use
        // this same object.
        val p = at(1).b.playerView.player!!
        // At least one replay means the clip looped, yet views must still be 1.
        playUntil("the views and watch events") { watch(watched, me)?.let { it.optInt("replays") >= 1 && it.optInt("views") == 1 } == true }
        assertTrue(watch(skipped, me)!!.getBoolean("skipped"))
        val w = watch(watched, me)!!
        // Watching through sets every mark: 50%, 75% and completed.
        assertTrue(w.getBoolean("reached_50") && w.getBoolean("reached_75") && w.getBoolean("completed"))
        assertEquals(1, rows("videos?id=eq.$watched").getJSONObject(0).getInt("view_count"))
        // The server's view_count and the card's label both show 1.
        assertEquals("1", at(1).b.viewCount.text.toString())
        // Back up early in a later loop: no skip for a video watched through.
        playUntil("an early point of a loop") { p.currentPosition < 900 }
        // Scrolling back up leaves the watched-through video early in a loop.
        list.scrollBy(0, -at(1).itemView.height)
        idle(300)
        // Tap pauses, double tap likes, mute silences.
        val card = at(0)
        playUntil("the first card again") { card.b.playerView.player?.isPlaying == true }
        // A single tap pauses: playWhenReady goes false and the play icon shows.
        tap(card.b.playerWrap, 0); idle(400)
        assertFalse(p.playWhenReady)
        assertEquals(View.VISIBLE, card.b.playIcon.visibility)
        // Two taps 100 ms apart count as a double tap and like the card's video, the skipped one.
        tap(card.b.playerWrap, 0, 100); idle(400)
        waitUntil("the like") { rows("video_likes?video_id=eq.$skipped&user_id=eq.${me.id}").length() == 1 }
        assertEquals("1", card.b.likeCount.text.toString())
        card.b.mute.performClick(); idle()
        assertEquals(0f, p.volume)
        // The mute button's drawable must come from the volume-off resource.
        assertEquals(R.drawable.ic_v_volume_off, shadowOf(card.b.mute.drawable).createdFromResId)
        // Leaving a video that was watched through logged no skip.
        assertFalse(watch(watched, me)!!.getBoolean("skipped"))
    }

    @Test
    fun likeSaveFollowShareAndReportFromACard() {
        val me = newUser(); val ada = newUser("Ada Obi")
        val id = video(ada, "card actions", served(clip(4)))
        signIn(me)
        val m = main("videos")
        val f = videosTab(m)
        val c = card(f, id)
        c.b.likeBtn.performClick(); idle()
        assertEquals("1", c.b.likeCount.text.toString())
        // Saving shows only a toast; it is checked with the other actions in the wait below.
        c.b.saveBtn.performClick()
        c.b.follow.performClick(); idle()
        assertEquals("Following", c.b.follow.text.toString())
        // Like, save and follow each write their row on their own schedule, so all are polled
        // together with the Saved toast.
        waitUntil("the like, save and follow") {
            rows("video_likes?video_id=eq.$id&user_id=eq.${me.id}").length() == 1 &&
                rows("saved_items?user_id=eq.${me.id}&item_type=eq.video&item_id=eq.$id").length() == 1 &&
                rows("creator_follows?follower_id=eq.${me.id}&creator_id=eq.${ada.id}").length() == 1 && ShadowToast.showedToast("Saved")
        }
        c.b.shareBtn.performClick(); idle()
        // Sharing goes out through a chooser intent. The count rises on the card at once and on
        // the server later.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(m)!!.action)
        assertEquals("1", c.b.shareCount.text.toString())
        waitUntil("the share") { rows("videos?id=eq.$id").getJSONObject(0).getInt("share_count") == 1 }
        c.b.more.performClick(); idle()
        // The report item asks for confirmation first. The report row must name the target type,
        // the video id and the video's owner.
        clickText(lastDialog(), "Report video"); idle()
        confirm()
        waitUntil("the report") { ShadowToast.showedToast("Video reported. Thank you.") }
        val r = rows("reports?reporter_id=eq.${me.id}").getJSONObject(0)
        assertEquals(listOf("video", id, ada.id), listOf(r.getString("target_type"), r.getString("target_id"), r.getString("reported_user_id")))
    }

    @Test
    fun deleteOwnVideoAndRollBackAFailedLike() {
        val me = newUser(); val ada = newUser("Ada Obi")
        val url = served(clip(4))
        val mine = video(me, "my own", url)
        val gone = video(ada, "gone soon", url)
        signIn(me)
        val f = videosTab(main("videos"))
        val c = card(f, gone)
        // The server no longer has it: the like rolls back with a message.
        rest("DELETE", "videos?id=eq.$gone")
        // The video was deleted on the server after its card was shown, so the like fails.
        c.b.likeBtn.performClick()
        // The optimistic count returns to 0 and exactly one toast appears.
        waitUntil("the rollback and its message") { c.b.likeCount.text.toString() == "0" && ShadowToast.shownToastCount() == 1 }
        val own = card(f, mine)
        own.b.more.performClick(); idle()
        // Delete is offered for the viewer's own video. After confirming, the row is gone on the
        // server and the item leaves the feed.
        clickText(lastDialog(), "Delete video"); idle()
        confirm()
        waitUntil("the delete") { ShadowToast.showedToast("Video deleted") }
        assertEquals(0, rows("videos?id=eq.$mine").length())
        assertTrue(items(f).none { it.id == mine })
    }

    /**
     * The h1600dp qualifier gives a 1600dp-tall screen, so the list can lay out each comment row
     * that the test reaches by child index.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    fun commentsPanelLoadsPinnedFirstRepliesPostsDeletesAndCloses() {
        val me = newUser("Cai Eze"); val ada = newUser("Ada Obi"); val bola = newUser("Bola Ade")
        val id = video(ada, "talked about", served(clip(4)))
        val first = comment(bola, id, "first!")
        // A reply to the first comment, with that comment's author as the reply target.
        comment(ada, id, "thanks", JSONObject().put("parent_id", first).put("reply_to_user_id", bola.id))
        comment(ada, id, "pinned note", JSONObject().put("pinned", true))
        signIn(me)
        val f = videosTab(main("videos"))
        val b = f.binding!!
        card(f, id).b.commentBtn.performClick()
        idle(600)
        assertEquals(View.VISIBLE, b.commentsPanel.visibility)
        // Texts of the rows' text views, in list order. The count in the title includes replies.
        fun shown() = views(b.commentList).filter { it.id == R.id.text }.map { (it as TextView).text.toString() }
        waitUntil("the comments") { b.commentsTitle.text.toString() == "Comments (3)" }
        // Pinned comments come first, then top-level comments, each followed by its replies.
        assertEquals(listOf("pinned note", "first!", "thanks"), shown())
        // Reply to Bola.
        val row = b.commentList.getChildAt(1)
        // Child 1 is the first comment's row. Replying there stores that comment as parent and its
        // author as reply target.
        row.findViewById<View>(R.id.reply)!!.performClick()
        assertEquals("Replying to Bola Ade", b.replyLabel.text.toString())
        b.commentInput.setText("me too"); b.commentSend.performClick()
        // The new reply lands after the existing one.
        waitUntil("the reply") { shown() == listOf("pinned note", "first!", "thanks", "me too") }
        val reply = rows("video_comments?video_id=eq.$id&content=eq.me%20too").getJSONObject(0)
        assertEquals(listOf(first, bola.id), listOf(reply.getString("parent_id"), reply.getString("reply_to_user_id")))
        assertEquals(View.GONE, b.replyBar.visibility)
        // Post, then delete own.
        b.commentInput.setText("hello there"); b.commentSend.performClick()
        // Sent without a reply target, the new comment is stored with no parent_id.
        waitUntil("the comment") { shown().contains("hello there") }
        assertTrue(rows("video_comments?video_id=eq.$id&content=eq.hello%20there").getJSONObject(0).isNull("parent_id"))
        // The row index equals the text's index in shown(), which holds while every row is laid
        // out. A long press on one's own comment asks to delete it.
        b.commentList.getChildAt(shown().indexOf("hello there")).performLongClick()
        confirm()
        waitUntil("the delete") { !shown().contains("hello there") }
        assertEquals(0, rows("video_comments?video_id=eq.$id&content=eq.hello%20there").length())
        // 3 loaded, plus the reply, plus one posted and then deleted, gives 4.
        assertEquals("Comments (4)", b.commentsTitle.text.toString())
        b.commentsClose.performClick()
        // A full second lets the panel finish closing before it is checked gone.
        idle(1_000)
        assertEquals(View.GONE, b.commentsPanel.visibility)
    }

    /** A picked file's name, size and type, as a document provider gives them (its bytes: [pick]). */
    class Files : ContentProvider() {
        override fun onCreate() = true
        fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        /**
         * Returns one row with the display name and size of the cache file named by the URI's last
         * segment.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file(uri).name, file(uri).length())) }
        /**
         * Every URI reports video/mp4, whatever bytes the file holds.
         */
        override fun getType(uri: Uri) = "video/mp4"
        /**
         * The provider never writes: insert returns null, and delete and update change nothing.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** [name] on the device with [bytes], picked through UploadVideoActivity's picker. */
    fun pick(up: UploadVideoActivity, name: String, bytes: ByteArray): Uri {
        // The bytes sit in the cache dir, so both the provider's query and the stream supplier can
        // read them.
        File(app.cacheDir, name).writeBytes(bytes)
        val uri = Uri.parse("content://velrotra.test.files/$name")
        // The shadow resolver opens this URI through the supplier, which reads the file anew each
        // time.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { File(app.cacheDir, name).inputStream() }
        // The first pick from the empty area, a later one through "Change".
        up.findViewById<View>(R.id.pickArea)!!.performClick()
        up.findViewById<View>(R.id.change)!!.performClick()
        // generateSequence pulls started-for-result intents until one opens a document. first
        // throws if the queue ends before that.
        val req = generateSequence { shadowOf(up).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        // Answers that request with the file's URI, as the document picker would.
        shadowOf(up).receiveResult(req.intent, android.app.Activity.RESULT_OK, Intent().setData(uri))
        idle()
        return uri
    }

    @Test
    fun uploadPublishesNotifiesAndShowsTheStripThenTheFeed() {
        // The provider's authority matches the URIs that pick builds.
        Robolectric.setupContentProvider(Files::class.java, "velrotra.test.files")
        online()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val me = newUser()
        signIn(me)
        val m = main("videos")
        val f = videosTab(m)
        f.binding!!.btnUpload.performClick()
        val up = start<UploadVideoActivity>(nextStarted(m))
        pick(up, "holiday.mp4", clip(4))
        assertTrue(texts(up.window.decorView).any { it.startsWith("holiday.mp4") })
        up.findViewById<TextView>(R.id.caption)!!.text = "my #holiday"
        up.findViewById<View>(R.id.post)!!.performClick()
        // Posting closes the upload screen at once, while progress continues in the Videos tab's
        // strip.
        assertTrue(up.isFinishing)
        val b = f.binding!!
        waitUntil("the upload") { b.uploadTitle.text.toString() == "Your video is live" }
        assertTrue(ShadowToast.showedToast("Your video is live"))
        val row = rows("videos?user_id=eq.${me.id}").getJSONObject(0)
        assertEquals("my #holiday", row.getString("description"))
        assertTrue(row.getString("video_url").startsWith(BuildConfig.CLOUDINARY_URL))
        waitUntil("the new video in the feed") { items(f).any { it.id == row.getString("id") } }
        // The upload-complete notification, looked up by the id it is posted with.
        val n = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(7301)
        assertEquals("Your video is live", n.extras.getString("android.title"))
        val open = shadowOf(n.contentIntent).savedIntent
        // Its tap intent opens the shell on the videos tab.
        assertEquals("videos", start<MainActivity>(open).current)
        idle(4_000)
        // Four more seconds later, the finished strip has hidden itself.
        assertEquals(View.GONE, b.uploadStrip.visibility)
    }

    @Test
    fun oneVideoFromANotificationOpensWithItsComments() {
        val me = newUser(); val bola = newUser("Bola Ade")
        val url = served(clip(4))
        video(me, "another of mine", url)
        val id = video(me, "commented on", url)
        comment(bola, id, "nice one")
        signIn(me)
        // Loads this user's notifications and takes the one for the comment.
        val n = runBlocking { NotificationsRepository.load(app) }.first { it.type == "video_comment" }
        assertTrue(NotifRoutes.open(app, n))
        // The viewer is built from the intent that routing started.
        val c = Robolectric.buildActivity(VideoViewerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val viewer = c.get()
        // The viewer hosts a VideosFragment tagged video_single, holding only that video with its
        // comments panel open.
        val f = viewer.supportFragmentManager.findFragmentByTag("video_single") as VideosFragment
        waitUntil("the comments") { f.binding!!.commentsTitle.text.toString() == "Comments (1)" }
        assertEquals(listOf("commented on"), items(f).map { it.text })
        assertEquals(View.VISIBLE, f.binding!!.commentsPanel.visibility)
        assertTrue(texts(f.binding!!.commentList).any { it == "nice one" })
        // Recreated (e.g. turned), the screen puts the restored video back in its player.
        val again = c.recreate().get().supportFragmentManager.findFragmentByTag("video_single") as VideosFragment
        // The restored fragment must be attached again and hold only that video.
        waitUntil("the restored video in the player") { again.view?.parent != null && items(again).map { it.text } == listOf("commented on") }
    }

    // ---- rules ----

    @Test
    fun rankingMixesCreatorsAndWeighsEngagementFollowsAndWatchedThrough() {
        val now = System.currentTimeMillis()
        // Likes is the seventh argument. Every other field is the same for all videos, so likes,
        // following and completed alone decide the order.
        fun v(id: String, user: String, likes: Int, following: Boolean = false, completed: Boolean = false) = VideosRepository.Video(
            id, user, "u", null, "", now, likes, 0, 0, 0, 0, 0.0, "n", "N", null, false, false, false, following, false, completed)
        val ranked = VideosRepository.rank(listOf(v("a1", "A", 30), v("a2", "A", 20), v("a3", "A", 10), v("b1", "B", 5),
            v("c1", "C", 40, completed = true), v("d1", "D", 0, following = true)))
        // No two A videos sit side by side while another creator remains. d1, followed but with no
        // likes, comes second; c1, with the most likes but watched through, comes fourth.
        assertEquals(listOf("a1", "d1", "a2", "c1", "a3", "b1"), ranked.map { it.id })
        // With one creator left, the rest still follow one another.
        assertEquals(listOf("a1", "a2"), VideosRepository.rank(listOf(v("a2", "A", 1), v("a1", "A", 2))).map { it.id })
    }

    @Test
    fun uploadRefusesASecondStaysCancelledAndRetriesAFailure() {
        Robolectric.setupContentProvider(Files::class.java, "velrotra.test.files")
        online()
        val me = newUser()
        signIn(me)
        val b = videosTab(main("videos")).binding!!
        // Two upload screens exist at once, so the second can try to post while the first runs.
        val one = start<UploadVideoActivity>(); val two = start<UploadVideoActivity>()
        val bytes = clip(2)
        val uri = pick(one, "one.mp4", bytes)
        pick(two, "two.mp4", bytes)
        // The first upload reads half its file, then waits.
        val gate = java.util.concurrent.CountDownLatch(1)
        // Replaces the first file's supplier with a stream that blocks on the gate after 20,000 of
        // the 31,692 bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
            object : java.io.InputStream() {
                var i = 0
                /**
                 * and 0xff turns a signed byte into 0..255, so a byte of -1 is not read as end of
                 * stream. After the last byte, read returns -1.
                 */
                override fun read(): Int { if (i == 20_000) gate.await(); return if (i < bytes.size) bytes[i++].toInt() and 0xff else -1 }
            }
        }
        one.findViewById<View>(R.id.post)!!.performClick()
        // While one runs, another is refused.
        two.findViewById<View>(R.id.post)!!.performClick()
        assertTrue(ShadowToast.showedToast("Another video is still uploading. Please wait for it to finish."))
        assertFalse(two.isFinishing)
        // The first upload is held at the gate, so its progress stays at a partial value.
        waitUntil("the progress") { b.uploadSub.text.startsWith("51%") }
        assertEquals("Uploading your video...", b.uploadTitle.text.toString())
        // Cancelled halfway: the rest of the file going out changes nothing.
        b.uploadAction.performClick()
        idle()
        assertEquals(View.GONE, b.uploadStrip.visibility)
        // Releasing the gate lets the rest of the file be read. A real second of sleep gives that
        // thread time, and still no strip and no row appear.
        gate.countDown()
        Thread.sleep(1_000); idle()
        assertEquals(View.GONE, b.uploadStrip.visibility)
        assertEquals(0, rows("videos?user_id=eq.${me.id}").length())
        // The file went away before the upload read it: Failed, with Retry.
        File(app.cacheDir, "two.mp4").delete()
        // With its file deleted, the second upload cannot read it and fails.
        two.findViewById<View>(R.id.post)!!.performClick()
        waitUntil("the failure") { b.uploadTitle.text.toString() == "Upload failed" }
        assertEquals("Retry", b.uploadAction.text.toString())
        File(app.cacheDir, "two.mp4").writeBytes(bytes)
        // The action now retries. The restored file uploads and exactly one row exists.
        b.uploadAction.performClick()
        waitUntil("the retried upload") { b.uploadTitle.text.toString() == "Your video is live" }
        assertEquals(1, rows("videos?user_id=eq.${me.id}").length())
        b.uploadAction.performClick()   // Dismiss
        idle()
        assertEquals(View.GONE, b.uploadStrip.visibility)
    }
}
