/*
 * Drives the app's shell under Robolectric on top of AppTestBase. Each test creates users, signs
 * one in and starts an activity, then checks screens, started intents, dialogs, notifications or
 * backend rows. Effects that pass through the backend arrive later, so rows and badges are polled
 * with waitUntil. Effects that stay on screen are checked after idling the main looper. The crash
 * test replaces the process-wide default uncaught-exception handler and clears it again at the
 * end.
 */
package com.velrotra.app

import android.app.Activity
import android.app.AlertDialog as PlatformAlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start with a session, the shell's tabs, settings and sign-out, the offline
 *  banner, push, the crash report and the link request. */
class ShellTest : AppTestBase() {

    @Test
    fun splashWithAStoredSessionOpensMain() {
        // A stored session lets the splash skip sign-in, unlike StartTest, where no session leads
        // to the sign-in screen.
        signIn(newUser())
        val splash = start<SplashActivity>()
        // Four seconds of looper time is more than the three StartTest needs for the splash to
        // start its next screen.
        idle(4_000)
        assertEquals(MainActivity::class.java.name, nextStarted(splash)!!.component!!.className)
    }

    @Test
    fun tabsAreShownAndHiddenAndTheVideosExtraOpensVideos() {
        signIn(newUser())
        // The controller is kept, not just the activity, so a new intent can later be delivered to
        // this same running instance.
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        val m = c.get()
        val posts = m.supportFragmentManager.findFragmentByTag("posts")!!
        m.select("chat")
        val chat = m.supportFragmentManager.findFragmentByTag("chat")!!
        // Switching tabs hides the old tab's fragment rather than removing it.
        assertTrue(posts.isHidden); assertFalse(chat.isHidden)
        // Back to posts: the same fragment comes back instead of a new one.
        m.select("posts")
        assertTrue(m.supportFragmentManager.findFragmentByTag("posts") === posts && !posts.isHidden && chat.isHidden)
        // An upload notification's "openTab=videos" reaches a running shell.
        c.newIntent(Intent(m, MainActivity::class.java).putExtra("openTab", "videos"))
        // newIntent reaches the activity that is already running. The next line checks a fresh
        // launch with the same extra.
        assertEquals("videos", m.current)
        assertEquals("videos", start<MainActivity>(Intent(app, MainActivity::class.java).putExtra("openTab", "videos")).current)
        // This asserts that the nav row has exactly six children.
        assertEquals(5, m.findViewById<android.view.ViewGroup>(R.id.navRow)!!.childCount - 1)
    }

    @Test
    fun unreadBadgesCountChatsAndNotifications() {
        val me = newUser(); val other = newUser("Bola Ade")
        // One message to this user and one notification for them, created before sign-in, so each
        // badge should read 1.
        rest("POST", "messages", JSONObject().put("sender_id", other.id).put("receiver_id", me.id).put("content", "hi").toString())
        rest("POST", "notifications", JSONObject().put("user_id", me.id).put("type", "new_follower").put("title", "New follower").toString())
        signIn(me)
        val m = main("posts")
        fun badge(tab: Int) = (m.findViewById<android.view.ViewGroup>(R.id.navRow)!!.getChildAt(tab)).findViewById<android.widget.TextView>(R.id.badge)!!
        // Badge counts load asynchronously, so both badges must be shown before their text is
        // read.
        waitUntil("badges") { badge(4).isShown && badge(5).isShown }
        assertEquals("1", badge(4).text.toString())
        assertEquals("1", badge(5).text.toString())
    }

    @Test
    fun plusButtonReachesLiveClassesAndGroups() {
        signIn(newUser())
        val m = main()
        m.findViewById<View>(R.id.plusButton)!!.performClick()
        idle()
        // The plus button opens a dialog of choices, picked by their text; the button is pressed
        // again for the second choice.
        clickText(lastDialog(), "Groups")
        assertEquals(GroupsActivity::class.java.name, nextStarted(m)!!.component!!.className)
        m.findViewById<View>(R.id.plusButton)!!.performClick()
        idle()
        clickText(lastDialog(), "Live classes")
        assertEquals(LiveClassesActivity::class.java.name, nextStarted(m)!!.component!!.className)
    }

    @Test
    fun settingsSignsOutAndTheNextAccountStartsEmpty() {
        val u = newUser()
        signIn(u)
        // Something of this account on the device: a token and a queued chat message.
        val token = "device-${System.nanoTime()}"
        // nanoTime makes the token unique, so filtering push_tokens by it finds only this test's
        // row, which sign-out must later remove.
        Robolectric.setupService(VelrotraMessagingService::class.java).onNewToken(token)
        waitUntil("the token row") { rows("push_tokens?token=eq.$token").length() == 1 }
        // A queued outbox entry is local data that sign-out must clear.
        Outbox.add(app, u.id, "queued", null)
        assertEquals(1, Outbox.count(app))
        val s = start<SettingsActivity>()
        assertTrue(texts(s.window.decorView).contains(u.email))
        // Both caches are set to non-null empty lists, so the null checks after sign-out show that
        // sign-out reset them.
        PostsCache.posts = emptyList(); EveryoneFragment.memPeople = emptyList()
        clickText(s.window.decorView, "Sign out")
        (ShadowDialog.getLatestDialog() as PlatformAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val next = nextStarted(s)!!
        assertEquals(AuthActivity::class.java.name, next.component!!.className)
        // With CLEAR_TASK, back from the sign-in screen cannot return to the signed-out settings
        // or shell.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(SessionStore.hasSession(app))
        assertEquals(0, Outbox.count(app))
        assertEquals(null, PostsCache.posts)
        assertEquals(null, EveryoneFragment.memPeople)
        // The token row is removed on the server after the local clean-up, so it is polled.
        waitUntil("the token row gone") { rows("push_tokens?token=eq.$token").length() == 0 }
    }

    @Test
    fun offlineBannerShowsWhileTheNetworkIsGone() {
        signIn(newUser())
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The network and its info are saved before being cleared, so they can be restored later.
        val network = cm.activeNetwork
        val info = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val m = main("chat")
        val banner = m.window.decorView.findViewWithTag<View>("net_banner")!!
        assertEquals(View.VISIBLE, banner.visibility)
        shadowOf(cm).setActiveNetworkInfo(info)
        // Each registered network callback is told that the saved network is available again; the
        // banner hides once the looper runs.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network!!) }
        idle()
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun pushTokenIsSavedAndAPushIsShownOpeningNotifications() {
        val u = newUser()
        signIn(u)
        // Notification permission is granted so the pushed message can be posted.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(VelrotraMessagingService::class.java)
        val token = "device-${System.nanoTime()}"
        service.onNewToken(token)
        waitUntil("the token row") { rows("push_tokens?select=user_id&token=eq.$token").length() == 1 }
        assertEquals(u.id, rows("push_tokens?select=user_id&token=eq.$token").getJSONObject(0).getString("user_id"))
        service.onMessageReceived(RemoteMessage.Builder("server").addData("title", "Bola liked your post")
            .addData("body", "Nice one").addData("type", "post_like").build())
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val n = nm.allNotifications.single()
        assertEquals("Bola liked your post", n.extras.getString("android.title"))
        // The tap opens two screens in order, the shell beneath the notifications list.
        val opened = shadowOf(n.contentIntent).savedIntents.map { it.component?.className }
        assertEquals(listOf(MainActivity::class.java.name, NotificationsActivity::class.java.name), opened)
    }

    @Test
    fun aCrashIsShownOnceOnTheNextLaunch() {
        signIn(newUser())
        // A do-nothing handler goes in first, so the handler in place when install runs cannot
        // stop the test.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CrashLog.install(app)
        // The installed handler is called directly instead of throwing, so the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        start<MainActivity>()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as PlatformAlertDialog
        assertEquals("The app crashed last time", shadowOf(dialog).title.toString())
        assertTrue(shadowOf(dialog).message.contains("IllegalStateException: boom"))
        dialog.dismiss()
        start<MainActivity>()
        idle()
        // The latest dialog is still the dismissed one, so the second launch showed nothing.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        // The default handler is shared by every thread of the process, so it is cleared before
        // the next test.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    @Test
    fun linkRequestAnswersChatifyWithASignInTokenOrAnError() {
        // The caller package is set before setup, so it is known when the activity first runs.
        fun ask(caller: String): Activity {
            val c = Robolectric.buildActivity(LinkChatifyActivity::class.java, Intent(app, LinkChatifyActivity::class.java))
            shadowOf(c.get()).setCallingActivity(ComponentName(caller, "$caller.Main"))
            return c.setup().get()
        }
        // Before any sign-in the request is cancelled with an error text.
        val noSession = ask("com.chatify.app")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noSession).resultCode)
        assertEquals("Open Velrotra and sign in first, then try again.", shadowOf(noSession).resultIntent.getStringExtra("error"))
        val u = newUser()
        signIn(u)
        // A caller from any other package gets an error even with a session.
        assertEquals("Only Chatify can use this.", shadowOf(ask("com.other.app")).resultIntent.getStringExtra("error"))
        val a = ask("com.chatify.app")
        // The answer needs a server round trip; finishing means the result has been set.
        waitUntil("the link") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val hash = shadowOf(a).resultIntent.getStringExtra("token_hash")!!
        // The calling app signs in as this user with the hash.
        val session = JSONObject(call("POST", "/auth/v1/verify", JSONObject().put("type", "magiclink").put("token_hash", hash).toString(), BuildConfig.SUPABASE_ANON_KEY))
        // The hash is verified at the auth endpoint as a magic-link token and must yield a session
        // for this same user.
        assertEquals(u.id, session.getJSONObject("user").getString("id"))
    }
}
