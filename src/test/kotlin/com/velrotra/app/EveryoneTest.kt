/*
 * Robolectric tests that drive the Everyone tab of MainActivity and check it against data seeded
 * with rest and read back with rows. Each test creates users in a school name unique to the run,
 * adds chat requests, messages or badges, signs in, and finds the EveryoneFragment by its
 * "everyone" tag. Assertions read the EveryoneAdapter's submitted list of ERow values, and helpers
 * scroll a user's row into view before reading its texts or tapping it. Loads are asynchronous, so
 * waitUntil polls throughout. serverWaits holds the session's refresh Mutex to freeze what the tab
 * shows before any server answer. freshProcess clears the fragment's companion caches so each test
 * starts from the disk cache and the server.
 */
package com.velrotra.app

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.Coil
import coil.ImageLoader
import java.io.File
import java.time.Instant
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Everyone tab's people cards, card actions, say hi and the schools directory. */
class EveryoneTest : AppTestBase() {

    /** A new process: nothing of the tab in memory (the fragment's companion copies persist in the JVM). */
    @Before fun freshProcess() {
        // All four caches are reset before every test. The first test relies on this: with no
        // people in memory, it can see the placeholder rows while the server is held.
        EveryoneFragment.memPeople = null; EveryoneFragment.memBadges = null
        EveryoneFragment.memLinks = null; EveryoneFragment.memIncoming = null
    }

    /**
     * nanoTime makes each school name unique, so people from other tests or runs never share it.
     * "My school" ranking and the campus filter then count only this test's users.
     */
    private fun school() = "School ${System.nanoTime()}"
    /**
     * The school key is put into the given JSONObject itself, so a caller's extra gains it. The
     * default builds a new object on each call.
     */
    private fun person(name: String, school: String, extra: JSONObject = JSONObject()) = newUser(name, fields = extra.put("school", school))
    /**
     * Posts one chat_requests row from one user to the other. Status is pending unless a test
     * passes "accepted" or "declined" to model other states.
     */
    private fun request(from: User, to: User, status: String = "pending") = rest("POST", "chat_requests",
        JSONObject().put("sender_id", from.id).put("receiver_id", to.id).put("status", status).toString())

    /**
     * With no argument, this opens a new MainActivity on the everyone tab at each call. Tests that
     * later read nextStarted keep their activity and pass it in.
     */
    private fun tab(m: MainActivity = main("everyone")) = m.supportFragmentManager.findFragmentByTag("everyone") as EveryoneFragment
    private val EveryoneFragment.list get() = requireView().findViewById<RecyclerView>(R.id.list)!!
    /**
     * This is the list last submitted to the adapter, so it holds every row, including ones not
     * laid out on screen.
     */
    private val EveryoneFragment.rows get() = (list.adapter as EveryoneAdapter).currentList
    /**
     * Keeps the adapter's order, which the ranking test compares as a whole.
     */
    private fun EveryoneFragment.cardIds() = rows.filterIsInstance<ERow.UserCard>().map { it.p.id }
    /**
     * Null when the user has no card: filtered out, banned, or not loaded yet.
     */
    private fun EveryoneFragment.cardRow(u: User) = rows.filterIsInstance<ERow.UserCard>().firstOrNull { it.p.id == u.id }
    /**
     * Polls until every given user has a card; the label names them if the wait fails.
     */
    private fun EveryoneFragment.shows(vararg us: User) = waitUntil("cards of ${us.map { it.name }}") { us.all { cardRow(it) != null } }

    /** The row at [pos], scrolled into view. */
    private fun EveryoneFragment.view(pos: Int): View {
        // indexOfFirst gives -1 for a missing row. The check turns that into a clear failure
        // instead of a bad scroll.
        check(pos >= 0) { "row not shown" }
        // The row is scrolled to and the loop idled first. Without this, the holder of an
        // off-screen row is not bound and the lookup below returns null.
        list.scrollToPosition(pos); idle(50)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }
    private fun EveryoneFragment.card(u: User) = view(rows.indexOfFirst { it is ERow.UserCard && it.p.id == u.id })
    /**
     * Request rows are matched by their sender, since each incoming request is keyed by who sent
     * it.
     */
    private fun EveryoneFragment.request(u: User) = view(rows.indexOfFirst { it is ERow.Req && it.inc.sender.id == u.id })
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Idles after the click so work the click posts has run before the next assertion.
     */
    private fun View.tap(id: Int) { findViewById<View>(id)!!.performClick(); idle() }
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * 40 rounds of idling plus a 20 ms sleep, roughly 800 ms, so background loads finish before
     * the test changes server data.
     */
    private fun settle() = repeat(40) { idle(); Thread.sleep(20) }

    /** Runs [block] while no server call can start: every call first waits for the session's token. */
    private fun <T> serverWaits(block: () -> T): T {
        // Reads the private refreshLock by reflection; get(null) reads it as a static field.
        val lock = SessionStore::class.java.getDeclaredField("refreshLock").apply { isAccessible = true }.get(null) as Mutex
        // Locked before the block runs, so server calls queue behind it. The finally unlocks even
        // when an assertion inside fails; otherwise later calls would keep waiting.
        runBlocking { lock.lock() }
        try { return block() } finally { lock.unlock() }
    }

    @Test
    fun peopleCardsPaintTheCacheFirstThenLoadRequestsAndBadgesAndRefreshByPullAndRealtime() {
        val s = school()
        val me = person("Ada Obi", s); val bola = person("Bola Ade", s); val chidi = person("Chidi Eze", s)
        // The POST answers with an array of inserted rows; element 0 is the new badge type, whose
        // id the next line uses.
        val badge = JSONArray(rest("POST", "badge_types", JSONObject().put("label", "Helper ${System.nanoTime()}").put("icon", "⭐").toString()))
            .getJSONObject(0)
        rest("POST", "user_badges", JSONObject().put("user_id", bola.id).put("badge_type_id", badge.getLong("id")).toString())
        // Gives me exactly one pending incoming request.
        request(chidi, me)
        signIn(me)
        // Until the server answers, the tab shows placeholder cards under the hero.
        var f = serverWaits { tab().also { assertEquals(listOf(ERow.Hero) + List(6) { ERow.Skeleton(it) }, it.rows) } }
        f.shows(bola, chidi)
        waitUntil("the request") { f.rows.take(3).map { it.javaClass } == listOf(ERow.Hero::class.java, ERow.ReqHeader::class.java, ERow.Req::class.java) }
        // The header carries the number of incoming requests: 1 here.
        assertEquals(ERow.ReqHeader(1), f.rows[1])
        // Chidi shares my school, so his request's context line says so.
        assertEquals(listOf("Chidi Eze", "📍 From your school"), f.request(chidi).let { listOf(it.text(R.id.name), it.text(R.id.ctxLine)) })
        // A grid of two: hero and requests span it, cards take one column each.
        val grid = f.list.layoutManager as GridLayoutManager
        assertEquals(2, grid.spanCount)
        // Positions 0 to 3 are hero, request header, request and first card, which give spans 2,
        // 2, 2 and 1.
        assertEquals(listOf(2, 2, 2, 1), (0..3).map { grid.spanSizeLookup.getSpanSize(it) })
        waitUntil("the badge") { f.cardRow(bola)!!.p.badges.isNotEmpty() }
        val card = f.card(bola)
        // The badge line joins the type's icon and label; an unconnected card offers Connect.
        assertEquals(listOf("Bola Ade", "⭐ ${badge.getString("label")}", "＋  Connect"), listOf(card.text(R.id.name), card.text(R.id.badges), card.text(R.id.btn)))
        // The people are saved; a new process paints them before the server answers.
        waitUntil("the disk cache") { File(app.cacheDir, "everyone_${me.id}.json").let { it.exists() && it.readText().contains(bola.id) } }
        // Bola is banned on the server, and only the in-memory people are dropped.
        rest("PATCH", "users?id=eq.${bola.id}", JSONObject().put("banned", true).toString())
        EveryoneFragment.memPeople = null
        // The new tab must show Bola from the disk cache while the server is held. Once the load
        // arrives, he goes because banned users are left out.
        f = serverWaits { tab().also { it.shows(bola) } }
        waitUntil("the load") { f.cardRow(bola) == null && f.cardRow(chidi) != null }
        // Pull to refresh brings a newcomer.
        settle()
        val dayo = person("Dayo Ojo", s)
        val refresh = f.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)!!
        pull(refresh)
        f.shows(dayo)
        waitUntil("the spinner to stop") { !refresh.isRefreshing }
        // A new request arrives over realtime.
        request(dayo, me)
        // A request inserted on the server reaches the tab without a reload: the header count goes
        // from 1 to 2 and Dayo's request row appears.
        waitUntil("the realtime request") { f.rows[1] == ERow.ReqHeader(2) && f.rows.any { it is ERow.Req && it.inc.sender.id == dayo.id } }
        // A search that finds no one shows the empty state.
        f.requireView().tap(R.id.searchBtn)
        f.requireView().findViewById<EditText>(R.id.searchInput)!!.setText("nobody by this name")
        // A search that matches no one ends the list with the Empty row.
        waitUntil("the empty state") { f.rows.last() == ERow.Empty }
        assertTrue("No one here yet" in texts(f.view(f.rows.size - 1)))
    }

    @Test
    fun cardActionsConnectAcceptDeclineMessageProfileAndAvatar() {
        val s = school()
        val me = person("Ada Obi", s); val eve = person("Eve Uzo", s); val hana = person("Hana Ali", s)
        // Fola's photo lives under the app's storage URL; the preview intent must carry that name.
        val fola = person("Fola Ayo", s, JSONObject().put("avatar_url", "${BuildConfig.SUPABASE_URL}/storage/fola.jpg"))
        // allow_profile_view false makes Gbenga's photo private, as the toast later shows.
        val gbenga = person("Gbenga Ola", s, JSONObject().put("avatar_url", "${BuildConfig.SUPABASE_URL}/storage/g.jpg").put("allow_profile_view", false))
        request(fola, me); request(gbenga, me)
        // A message from Hana means her card's button later opens the chat directly.
        rest("POST", "messages", JSONObject().put("sender_id", hana.id).put("receiver_id", me.id).put("content", "hey").toString())
        signIn(me)
        val m = main("everyone")
        val f = tab(m)
        f.shows(eve, hana, fola, gbenga)
        waitUntil("the requests") { f.rows.count { it is ERow.Req } == 2 }
        // Connect sends a pending request and the card says so.
        f.card(eve).tap(R.id.btn)
        // Connect inserts a pending request from me; the button label becomes Requested.
        waitUntil("Requested") { f.card(eve).text(R.id.btn) == "Requested" }
        assertEquals("pending", rows("chat_requests?sender_id=eq.${me.id}&receiver_id=eq.${eve.id}").getJSONObject(0).getString("status"))
        // A request's avatar opens the photo, unless its owner keeps it private.
        f.request(fola).tap(R.id.avatarWrap)
        // The preview is MediaPreviewActivity, with the photo URL inside its items extra.
        waitUntil("the preview") { nextStarted(m)?.let { it.component?.className == MediaPreviewActivity::class.java.name && it.getStringExtra("items")!!.contains("fola.jpg") } == true }
        f.request(gbenga).tap(R.id.avatarWrap)
        waitUntil("the private toast") { toast() == "Gbenga Ola's photo is private" }
        // A private photo shows a toast and starts nothing.
        assertEquals(null, nextStarted(m))
        // Accept and decline.
        f.request(fola).tap(R.id.accept)
        waitUntil("the accept") { toast() == "You're now connected with Fola Ayo" }
        assertEquals("accepted", rows("chat_requests?sender_id=eq.${fola.id}&receiver_id=eq.${me.id}").getJSONObject(0).getString("status"))
        // Accepting turns Fola's card button into Message.
        assertEquals("💬  Message", f.card(fola).text(R.id.btn))
        f.request(gbenga).tap(R.id.decline)
        waitUntil("the decline") { f.rows.none { it is ERow.Req || it is ERow.ReqHeader } }
        // Declining deletes the request row instead of marking it declined.
        assertEquals(0, rows("chat_requests?sender_id=eq.${gbenga.id}&receiver_id=eq.${me.id}").length())
        // A connection with messages opens the chat; a card opens the profile.
        f.card(hana).tap(R.id.btn)
        val chat = nextStarted(m)!!
        // The chat is opened for Hana's id through the id extra.
        assertEquals(ChatActivity::class.java.name to hana.id, chat.component!!.className to chat.getStringExtra("id"))
        idle(1000)
        // A tap on the card itself, not its button, opens the profile with the userId extra.
        f.card(eve).performClick(); idle()
        val profile = nextStarted(m)!!
        assertEquals(ViewProfileActivity::class.java.name to eve.id, profile.component!!.className to profile.getStringExtra("userId"))
    }

    @Test
    fun sayHiToANewConnectionSendsAPromptOrSkipsToTheChat() {
        val s = school()
        val me = person("Ada Obi", s); val jide = person("Jide Bello", s)
        // An accepted request with no messages yet: the card's status becomes 2.
        request(jide, me, "accepted")
        signIn(me)
        val m = main("everyone")
        val f = tab(m)
        f.shows(jide)
        waitUntil("the connection") { f.cardRow(jide)!!.status == 2 }
        f.card(jide).tap(R.id.btn)
        // With no message exchanged, Message asks first with the say-hi sheet.
        assertTrue("Say hi to Jide Bello" in texts(lastDialog()))
        clickText(lastDialog(), "Skip"); idle()
        assertEquals(jide.id, nextStarted(m)!!.getStringExtra("id"))
        // Skip opens the chat but sends nothing.
        assertEquals(0, rows("messages?sender_id=eq.${me.id}&receiver_id=eq.${jide.id}").length())
        // Still no message, so Message opens the sheet again; a prompt fills the box and is sent.
        f.card(jide).tap(R.id.btn)
        val sheet = lastDialog()
        // Tapping a suggested prompt copies it into the sheet's input.
        clickText(sheet, "Hi! Which class are you in?")
        assertEquals("Hi! Which class are you in?", sheet.findViewById<EditText>(R.id.input)!!.text.toString())
        clickText(sheet, "Send")
        waitUntil("the chat") { nextStarted(m)?.getStringExtra("id") == jide.id }
        assertEquals("Hi! Which class are you in?", rows("messages?sender_id=eq.${me.id}&receiver_id=eq.${jide.id}").getJSONObject(0).getString("content"))
        // Now chatted: Message goes straight to the chat.
        f.card(jide).tap(R.id.btn)
        assertEquals(jide.id, nextStarted(m)!!.getStringExtra("id"))
    }

    @Test
    fun schoolsDirectoryListsSchoolsByMembersWithPlaceImageAndColour() {
        // big gets two members and a place, small one member and no schools row, and ghost a
        // schools row with no members.
        val big = school(); val small = school(); val ghost = school()
        rest("POST", "schools", JSONObject().put("name", big).put("city", "Lagos").put("country", "Nigeria").toString())
        rest("POST", "schools", JSONObject().put("name", ghost).toString())
        val me = person("Ada Obi", big); person("Bola Ade", big); person("Chidi Eze", small)
        // The photos' host is outside: the test answers for it.
        val asked = ArrayList<String>()
        // Coil is given an OkHttp client whose interceptor records each URL and answers 404 with
        // an empty body, so no photo request leaves the test.
        Coil.setImageLoader(ImageLoader.Builder(app).okHttpClient(OkHttpClient.Builder().addInterceptor { chain ->
            synchronized(asked) { asked.add(chain.request().url.toString()) }
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(404).message("none").body("".toResponseBody()).build()
        }.build()).build())
        try {
            signIn(me)
            val f = tab()
            f.requireView().tap(R.id.schoolsBtn)
            val sheet = lastDialog()
            waitUntil("the schools") { small in texts(sheet) }
            val shown = texts(sheet)
            // More members rank higher, so big is listed before small.
            assertTrue(shown.indexOf(big) < shown.indexOf(small))
            // The two texts after a name are its "city, country" line and the member count.
            assertEquals(listOf("Lagos, Nigeria", "2 members"), shown.subList(shown.indexOf(big) + 1, shown.indexOf(big) + 3))
            // One member takes the singular.
            assertEquals("1 member", shown[shown.indexOf(small) + 1])
            // A school with a row but no members is not listed.
            assertFalse(ghost in shown)
            // Each school's colour and initials under its photo.
            val row = views(sheet).first { it is TextView && it.text == big }.parent.parent as View
            val pic = views(row).first { it is FrameLayout }
            // The photo frame's background is a GradientDrawable filled with SchoolsData.color for
            // that name.
            assertEquals(SchoolsData.color(big), (pic.background as GradientDrawable).color!!.defaultColor)
            assertTrue(SchoolsData.initial(big) in texts(pic))
            // The photo URL for size 200 must have been asked for, even though it answered 404.
            waitUntil("the photo request") { synchronized(asked) { SchoolsData.image(big, 200) in asked } }
        } finally { Coil.reset() }
    }

    @Test
    fun peopleAreRankedMySchoolFirstThenNewestTaggedByKindAndFilteredByCampusAndSearch() {
        val s = school(); val elsewhere = school(); val dept = "Chem ${System.nanoTime()}"
        fun other(name: String, extra: JSONObject = JSONObject()) = person(name, elsewhere, extra)
        val me = person("Ada Obi", s)
        // Created 30 days ago, so Lara's card is not marked new.
        val lara = person("Lara Odu", s, JSONObject().put("created_at", Instant.now().minusSeconds(30 * 86_400).toString()))
        val musa = other("Musa Bala"); val nneka = person("Nneka Ibe", s)
        val team = other("Velrotra Team", JSONObject().put("is_system_account", true))
        val grad = other("Tobi Graduate", JSONObject().put("school_type", "graduated"))
        val uni = other("Uche Uni", JSONObject().put("school_type", "university").put("department", dept))
        // A plain admin gets no card; the test account admin below does.
        val admin = other("Admin Person", JSONObject().put("is_admin", true))
        val tester = other("Test Admin", JSONObject().put("is_admin", true).put("is_test_account", true))
        val banned = other("Banned Person", JSONObject().put("banned", true))
        signIn(me)
        val f = tab()
        // Me, the admin and the banned user are absent from this wait.
        f.shows(lara, musa, nneka, team, grad, uni, tester)
        // My school's two people lead the list, newest first.
        waitUntil("the own profile") { f.rows.filterIsInstance<ERow.UserCard>().take(2).map { it.p.id } == listOf(nneka.id, lara.id) }
        // Other tests' users also have cards, so comparisons keep only this test's ids.
        val mine = listOf(me, lara, musa, nneka, team, grad, uni, admin, tester, banned).map { it.id }
        val cards = f.rows.filterIsInstance<ERow.UserCard>()
        // Others follow in reverse creation order. They were created musa, team, grad, uni, admin,
        // tester, banned; admin and banned are dropped, which leaves tester, uni, grad, team,
        // musa.
        assertEquals(listOf(nneka, lara, tester, uni, grad, team, musa).map { it.id }, cards.map { it.p.id }.filter { it in mine })
        val by = cards.associateBy { it.p.id }
        // No school_type reads as Secondary, and the system account as Official.
        assertEquals(listOf("Secondary", "Secondary", "Secondary", "University", "Graduated", "Official", "Secondary"),
            listOf(nneka, lara, tester, uni, grad, team, musa).map { by[it.id]!!.tag.label })
        // Nneka was just created and is new; Lara is 30 days old and is not.
        assertEquals(listOf(true, false), listOf(by[nneka.id]!!.isNew, by[lara.id]!!.isNew))
        val official = f.card(team)
        // The official account's card has no action button.
        assertEquals(View.GONE, official.findViewById<View>(R.id.btn)!!.visibility)
        assertEquals("Official Velrotra Community Account", official.text(R.id.sub))
        // A graduate's subline is "Graduated", then a line with the school.
        assertEquals("Graduated\n$elsewhere", f.card(grad).text(R.id.sub))
        // My campus only, and back.
        val campus = f.requireView().findViewById<TextView>(R.id.campusBtn)!!
        campus.performClick()
        // The campus filter keeps only my school's cards.
        waitUntil("my campus") { f.cardIds() == listOf(nneka.id, lara.id) }
        assertEquals("🎓 My campus", campus.text.toString())
        campus.performClick()
        // More than 7 cards means other schools are back.
        waitUntil("everyone") { f.cardIds().size > 7 }
        assertEquals("🌍 Everyone", campus.text.toString())
        // Search matches names, schools, departments and classes.
        f.requireView().tap(R.id.searchBtn)
        // The department is searched in upper case, so the match ignores case.
        f.requireView().findViewById<EditText>(R.id.searchInput)!!.setText(dept.uppercase())
        waitUntil("the search") { f.cardIds() == listOf(uni.id) }
        // Closing the search shows everyone again.
        f.requireView().tap(R.id.searchClose)
        waitUntil("everyone again") { f.cardIds().size > 7 }
    }

    @Test
    fun requestStatesDecideTheButtonsAndTheRequestsAndAFirstMessagePassesTheGate() {
        val s = school()
        val me = person("Ada Obi", s)
        // Five people in my school, one for each state of a link from me or to me.
        val (sent, refused, theyAccepted, iAccepted, chatted) = listOf("Sent", "Refused", "They Accepted", "I Accepted", "Chatted").map { person("$it Person", s) }
        val (asks, declined, bannedAsker, late, dup) = listOf("Asks", "Declined", "Banned", "Late", "Dup").map { person("$it Person", s) }
        val gated = person("Gated Person", s)
        // Two pending or declined requests from me, and accepted requests in both directions.
        request(me, sent); request(me, refused, "declined"); request(theyAccepted, me, "accepted"); request(me, iAccepted, "accepted")
        rest("POST", "messages", JSONObject().put("sender_id", chatted.id).put("receiver_id", me.id).put("content", "hi").toString())
        // Requests to me: pending, declined, pending from a sender banned next, and a later
        // pending one.
        request(asks, me); request(declined, me, "declined"); request(bannedAsker, me); request(late, me)
        rest("PATCH", "users?id=eq.${bannedAsker.id}", JSONObject().put("banned", true).toString())
        // Accepted their way, then a newer request of mine declined: the card offers Message, the chat gate refuses.
        request(gated, me, "accepted"); request(me, gated, "declined")
        signIn(me)
        val f = tab()
        f.shows(sent, asks, dup, gated)
        waitUntil("the links") { f.cardRow(theyAccepted)!!.status == 2 && f.rows.count { it is ERow.Req } == 2 }
        // 1 is my own request, pending or refused. 2 is accepted either way, chatted, or Gated. 0
        // is a request to me, declined, or no link (dup).
        assertEquals(listOf(1, 1, 2, 2, 2, 0, 0, 0, 2), listOf(sent, refused, theyAccepted, iAccepted, chatted, asks, declined, dup, gated).map { f.cardRow(it)!!.status })
        // Pending requests to me, newest first; a banned sender's is left out.
        assertEquals(listOf(late.id, asks.id), f.rows.filterIsInstance<ERow.Req>().map { it.inc.sender.id })
        // A request already made elsewhere counts as sent.
        request(me, dup)
        f.card(dup).tap(R.id.btn)
        waitUntil("Requested") { f.card(dup).text(R.id.btn) == "Requested" }
        // Connect creates no second row: still exactly one request from me to Dup.
        assertEquals(1, rows("chat_requests?sender_id=eq.${me.id}&receiver_id=eq.${dup.id}").length())
        // Say hi goes through the chat-request gate: refused, nothing is sent and the sheet stays.
        ShadowToast.reset()
        f.card(gated).tap(R.id.btn)
        val sheet = lastDialog()
        clickText(sheet, "Hey! 👋 Nice to meet you.")
        clickText(sheet, "Send")
        waitUntil("the refusal") { toast() == "Couldn't send. Try again." }
        assertEquals(0, rows("messages?sender_id=eq.${me.id}&receiver_id=eq.${gated.id}").length())
        // After a refusal the sheet stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
