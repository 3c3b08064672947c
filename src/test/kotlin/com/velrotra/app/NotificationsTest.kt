/*
 * Robolectric tests drive the notifications page end to end against a backend. Rows are seeded
 * through REST calls, the user signs in, the main activity opens on its profile tab, and the page
 * is reached by clicking the bell. The private helpers create notifications, count unread rows,
 * upload an image and find cards by their visible title. Each test then taps through the page and
 * checks both what it shows and what rows remain on the server.
 */
package com.velrotra.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The notifications page from the profile header's bell, and the rules it rests on.
 *  A tall screen, so every card is laid out. */
@Config(qualifiers = "h1600dp")
class NotificationsTest : AppTestBase() {

    /**
     * Puts user_id, type and title into extra, which changes the object passed in, then posts it.
     * The reply is read as a JSON array, and the first row's id is returned as a string so a test
     * can query that row later.
     */
    private fun notify(to: User, type: String, title: String, extra: JSONObject = JSONObject()): String =
        JSONArray(rest("POST", "notifications", extra.put("user_id", to.id).put("type", type).put("title", title).toString()))
            .getJSONObject(0).get("id").toString()

    /**
     * Only the length of the returned array matters, so just the id column is selected.
     */
    private fun unread(u: User) = rows("notifications?select=id&user_id=eq.${u.id}&read=eq.false").length()

    /** A PNG on the stand-in's Cloudinary, as an upload would leave it. */
    private fun png(): String {
        // Encodes an 8×8 RGB image as PNG in memory, so the upload carries real image bytes the
        // app can later decode into a bitmap.
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out)
        // A multipart form with the upload_preset field and the PNG as the file part.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("upload_preset", "test")
            .addFormDataPart("file", "a.png", out.toByteArray().toRequestBody("image/png".toMediaType())).build()
        // Posts synchronously and returns secure_url from the JSON reply. `use` closes the
        // response, and a missing body throws at `!!`.
        OkHttpClient().newCall(Request.Builder().url(BuildConfig.CLOUDINARY_URL + "/v1_1/demo/image/upload").post(body).build())
            .execute().use { return JSONObject(it.body!!.string()).getString("secure_url") }
    }

    /** The page, opened as the profile header's bell opens it; [m] stays in front of it. */
    private fun openFromBell(m: MainActivity): NotificationsActivity {
        // The bell may exist only once the profile header has loaded, so the click waits for the
        // view.
        waitUntil("the bell") { m.findViewById<View>(R.id.notifBtn) != null }
        m.findViewById<View>(R.id.notifBtn)!!.performClick()
        // The bell starts an activity. The test checks that the intent targets
        // NotificationsActivity, then starts it itself, which leaves m behind it.
        val intent = nextStarted(m)!!
        assertEquals(NotificationsActivity::class.java.name, intent.component!!.className)
        return start(intent)
    }

    private val NotificationsActivity.root get() = window.decorView
    /**
     * True only if every given string is found among the texts collected under the window's root.
     */
    private fun NotificationsActivity.shows(vararg titles: String) = texts(root).let { t -> titles.all { it in t } }
    private fun NotificationsActivity.card(title: String): LinearLayout {
        // Starts at the first shown TextView whose text equals title exactly, then climbs parents
        // until it reaches a clickable LinearLayout, which is taken as the card. No match makes
        // first throw; climbing past the view tree fails on the cast.
        var v: View = views(root).first { it.isShown && it is TextView && it.text.toString() == title }
        while (!(v is LinearLayout && v.hasOnClickListeners())) v = v.parent as View
        return v
    }
    /**
     * idle() lets the click's effects settle before the next check.
     */
    private fun NotificationsActivity.click(text: String) { clickText(root, text); idle() }
    /**
     * Confirms the newest dialog by pressing its positive button. The cast assumes that dialog is
     * an AlertDialog.
     */
    private fun yes() { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    @Test
    fun bellOpensTheTabsMarksThemReadOnTheServerAndThePollBringsNewOnesUnread() {
        // Bola gets an uploaded avatar so the card shows a picture; Chi has none and falls back to
        // initials.
        val me = newUser(); val bola = newUser("Bola Ade", fields = JSONObject().put("avatar_url", png())); val chi = newUser("Chi Eze")
        // The stand-in's triggers write a like and a follow; a new post and a new member come from the server.
        val mine = JSONArray(rest("POST", "posts", JSONObject().put("user_id", me.id).put("content", "hello").toString())).getJSONObject(0).get("id")
        rest("POST", "post_likes", JSONObject().put("post_id", mine).put("user_id", bola.id).toString())
        rest("POST", "creator_follows", JSONObject().put("creator_id", me.id).put("follower_id", chi.id).toString())
        val theirs = JSONArray(rest("POST", "posts", JSONObject().put("user_id", bola.id).put("content", "exam tips").toString())).getJSONObject(0).get("id")
        rest("POST", "post_media", JSONObject().put("post_id", theirs).put("media_url", png()).put("media_type", "image").put("position", 0).toString())
        notify(me, "post", "New post from Bola", JSONObject().put("ref_post_id", theirs).put("preview", "exam tips"))
        notify(me, "user_joined", "Dayo joined your school")
        signIn(me)
        val m = main("profile")
        // The badge sits in the sixth child of navRow. Its expected "4" is the like, the follow,
        // the post notice and the join notice.
        val badge = m.findViewById<ViewGroup>(R.id.navRow)!!.getChildAt(5).findViewById<TextView>(R.id.badge)!!
        waitUntil("the badge") { badge.isShown && badge.text.toString() == "4" }

        val a = openFromBell(m)
        waitUntil("the list") { a.shows("Bola Ade liked your post", "Chi Eze started following you", "New post from Bola", "Dayo joined your school") }
        // Opening counts as reading them all, here and on the server, so the shell's badge goes.
        waitUntil("read on the server") { unread(me) == 0 }
        assertTrue(a.shows("All", "Posts", "New People"))
        // Time is let pass so the shell can refresh its count. The badge is then checked a second
        // at a time until it is hidden.
        idle(30_000)
        waitUntil("the badge gone") { idle(1_000); !badge.isShown }
        // The post's author on its avatar and its image on the right; the member without a picture by initials.
        val post = a.card("New post from Bola")
        // The card's fourth child holds the post image. It loads asynchronously, so the test waits
        // until it holds a decoded BitmapDrawable.
        waitUntil("the thumbnail") { (post.getChildAt(3) as ImageView).drawable is BitmapDrawable }
        // The card has exactly one AvatarView, and its image is visible because Bola has an
        // avatar_url.
        val avatar = views(post).filterIsInstance<AvatarView>().single()
        assertTrue(views(avatar).filterIsInstance<ImageView>().single().visibility == View.VISIBLE)
        // "CE" comes from the initials of "Chi Eze".
        assertTrue("CE" in texts(a.card("Chi Eze started following you")))

        // Posts keeps only the post-type card, and New People keeps only the join notice.
        a.click("Posts")
        assertTrue(a.shows("New post from Bola")); assertFalse(a.shows("Bola Ade liked your post") || a.shows("Dayo joined your school"))
        a.click("New People")
        assertTrue(a.shows("Dayo joined your school")); assertFalse(a.shows("New post from Bola"))
        a.click("All")

        // The 15 s poll shows a new one unread, counted on its tab, until it is tapped.
        val id = notify(me, "admin_broadcast", "Exams start Monday", JSONObject().put("preview", "Good luck to every student"))
        // The clock moves on while the loop's last load may still be under way.
        waitUntil("the polled one") { idle(1_000); a.shows("Exams start Monday") }
        // Once the new row arrives unread, the All tab label carries its count and the card shows
        // a relative time.
        assertTrue(a.shows("All  1", "• Just now"))
        assertEquals(1, unread(me))
        a.click("Exams start Monday")
        // No route opens a broadcast: the detail page does, and the server has it read.
        assertTrue(a.shows("Notification", "Good luck to every student"))
        assertFalse(a.shows("All  1"))
        waitUntil("marked read") { rows("notifications?id=eq.$id&read=eq.true").length() == 1 }
        // Back closes the detail view but leaves the page open.
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.shows("Notification"))
        assertFalse(a.isFinishing)
    }

    @Test
    fun deleteOneSelectAndDeleteAndClearAllRemoveThemOnTheServer() {
        val me = newUser()
        // Six rows: two of type post and four broadcasts.
        listOf("P1", "P2").forEach { notify(me, "post", it) }
        listOf("A", "B", "C", "D").forEach { notify(me, "admin_broadcast", it) }
        signIn(me)
        val a = openFromBell(main("profile"))
        waitUntil("the list") { a.shows("P1", "P2", "A", "B", "C", "D") }
        // Titles come back sorted by title, so comparisons with fixed lists don't depend on server
        // order. Capitals A–D sort before P.
        fun left() = rows("notifications?select=title&user_id=eq.${me.id}&order=title").let { r -> (0 until r.length()).map { r.getJSONObject(it).getString("title") } }

        // ✕ on one card.
        a.card("A").let { it.getChildAt(it.childCount - 1).performClick() }
        // The ✕ is the card's last child. It is clicked directly, so idle lets the removal and its
        // server call run.
        idle()
        assertFalse(a.shows("A"))
        waitUntil("A deleted") { left() == listOf("B", "C", "D", "P1", "P2") }

        // Select two, delete them.
        a.click("Select")
        // Clicking C twice selects and then unselects it, so only B and D stay selected, giving "2
        // selected".
        listOf("B", "C", "C", "D").forEach { a.click(it) }
        assertTrue(a.shows("2 selected"))
        a.click("Delete")
        assertEquals("Delete 2 notification(s)?", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString())
        yes()
        assertEquals("Deleted 2 notification(s)", ShadowToast.getTextOfLatestToast())
        // After the delete, the Select button is shown again and C is still listed.
        assertTrue(a.shows("C", "Select")); assertFalse(a.shows("B") || a.shows("D"))
        waitUntil("B and D deleted") { left() == listOf("C", "P1", "P2") }

        // Clear all clears what the tab shows: first the posts, then the rest.
        a.click("Posts")
        // On the Posts tab, Clear all removes only P1 and P2, so C survives on the server.
        a.click("Clear all")
        yes()
        // Each tab has its own empty-state text.
        assertTrue(a.shows("No post notifications"))
        waitUntil("posts cleared") { left() == listOf("C") }
        a.click("All")
        a.click("Clear all")
        yes()
        assertTrue(a.shows("No notifications yet"))
        waitUntil("all cleared") { left().isEmpty() }
        // With nothing shown, Clear all asks nothing.
        val last = ShadowDialog.getLatestDialog()
        a.click("Clear all")
        // Identity comparison shows that no new dialog was created.
        assertTrue(ShadowDialog.getLatestDialog() === last)
    }

    @Test
    fun aTapOpensItsTargetAndWhatNoRouteOpensShowsTheDetailPage() {
        val me = newUser(); val bola = newUser("Bola Ade")
        // A random UUID serves as the live class id and is matched later against the intent extra.
        val live = java.util.UUID.randomUUID().toString()
        notify(me, "wallet_credit", "You received ₦500")
        notify(me, "reward_approved", "Your reward is approved")
        notify(me, "video_like", "Bola liked your video", JSONObject().put("ref_video_id", 41).put("ref_user_id", bola.id))
        notify(me, "video_comment", "Bola commented on your video", JSONObject().put("ref_video_id", 42).put("ref_user_id", bola.id))
        notify(me, "video_share", "Bola shared a video", JSONObject().put("ref_user_id", bola.id))
        notify(me, "new_follower", "Bola follows you", JSONObject().put("ref_user_id", bola.id))
        notify(me, "live_invite", "Bola invited you to a live class", JSONObject().put("ref_live_class_id", live).put("ref_user_id", bola.id))
        notify(me, "live_started", "A class started", JSONObject().put("ref_user_id", bola.id))
        notify(me, "location_shared", "Bola shared a location", JSONObject().put("ref_user_id", bola.id))
        signIn(me)
        val a = openFromBell(main("profile"))
        waitUntil("the list") { a.shows("You received ₦500", "A class started") }
        // Pending started intents are drained first, so the one returned belongs to this click.
        // Null means nothing was started.
        fun tap(title: String): android.content.Intent? {
            while (nextStarted(a) != null) Unit
            a.click(title); return nextStarted(a)
        }
        // Expects no started intent but the detail page, then goes back to the list.
        fun detail(title: String) {
            assertEquals(null, tap(title))
            assertTrue(a.shows("Notification")); a.onBackPressedDispatcher.onBackPressed()
        }

        assertEquals(WalletActivity::class.java.name, tap("You received ₦500")!!.component!!.className)
        assertEquals(RewardsActivity::class.java.name, tap("Your reward is approved")!!.component!!.className)
        tap("Bola liked your video")!!.let {
            assertEquals(VideoViewerActivity::class.java.name, it.component!!.className)
            // Video 41 is a like, so the viewer opens without comments. The next check shows that
            // a comment notice opens them.
            assertEquals("41", it.getStringExtra("video_id")); assertFalse(it.getBooleanExtra("open_comments", true))
        }
        assertTrue(tap("Bola commented on your video")!!.getBooleanExtra("open_comments", false))
        tap("Bola follows you")!!.let {
            assertEquals(PeopleListActivity::class.java.name, it.component!!.className)
            // The follower route lists the signed-in user's own followers, so userId is me.id
            // rather than Bola's.
            assertEquals("followers", it.getStringExtra("mode")); assertEquals(me.id, it.getStringExtra("userId"))
        }
        tap("Bola invited you to a live class")!!.let {
            assertEquals(LiveRoomActivity::class.java.name, it.component!!.className)
            // The invitee joins the live class as a guest, so as_host is false.
            assertEquals(live, it.getStringExtra("class_id")); assertFalse(it.getBooleanExtra("as_host", true))
        }
        // Without the id their route needs, a video or a live class opens the detail page.
        detail("Bola shared a video")
        detail("A class started")
        // A shared location offers Locate, which is not built yet.
        assertEquals(null, tap("Bola shared a location"))
        a.click("Locate")
        assertEquals("The map is coming in a later update", ShadowToast.getTextOfLatestToast())
    }
}
