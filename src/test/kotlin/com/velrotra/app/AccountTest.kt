/*
 * Robolectric tests that drive AuthActivity, ForgotPasswordActivity and LegalActivity through
 * their view ids. They check results on screen, in the next started intent, in SessionStore and in
 * server rows read back through the base class. Requests run off the main thread, so assertions
 * after a network step wait with waitUntil. Local validation is asserted right after the tap. Each
 * sign-up uses a fresh email, and the sign-in tests create users through newUser.
 */
package com.velrotra.app

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sign up, sign in, forgot password, session refresh and expiry, legal documents. */
class AccountTest : AppTestBase() {

    private fun auth() = start<AuthActivity>()
    /**
     * The !! makes a wrong id fail with a NullPointerException rather than an assertion message.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!
    private fun Activity.type(id: Int, s: String) = text(id).setText(s)
    /**
     * performClick runs the click listener synchronously, so purely local checks are visible
     * immediately.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id)!!.performClick()

    /** Opens the date-of-birth wheel, which fills its default (16 years ago), optionally picks a year. */
    private fun AuthActivity.pickDob(yearsAgo: Int? = null) {
        // Opening the wheel sheet alone fills the default date; picking a year is optional.
        tap(R.id.suDob)
        val sheet = ShadowDialog.getLatestDialog()
        if (yearsAgo != null) {
            val wheels = ArrayList<WheelView>()
            // Collects WheelViews depth-first, in layout order; the third one found receives the
            // year pick.
            fun walk(v: View) { if (v is WheelView) wheels.add(v); (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).forEach { walk(g.getChildAt(it)) } } }
            walk(sheet.window!!.decorView)
            // The callback is invoked directly rather than by scrolling; yearsAgo = 10 passes
            // index 90.
            wheels[2].onSelected!!.invoke(100 - yearsAgo)
        }
        sheet.dismiss()
        idle()
    }

    /**
     * Switches to the sign-up tab first, since the sign-up fields belong to that tab.
     */
    private fun AuthActivity.fillStep1(email: String, dobYearsAgo: Int? = null, password: String = "secret123") {
        tap(R.id.tabUp)
        type(R.id.suFirstName, "Ada"); type(R.id.suSurname, "Obi")
        pickDob(dobYearsAgo)
        type(R.id.suEmail, email); type(R.id.suPassword, password)
        // The same button id advances from step 1 to step 2 and later submits step 2.
        tap(R.id.suButtonRoot)
    }

    @Test
    fun signUpInTwoStepsCreatesAccountRowAndSession() {
        val a = auth()
        // nanoTime keeps the email unique per run, so the sign-up never collides with an earlier
        // account.
        val email = "new${System.nanoTime()}@test.example"
        a.fillStep1(email)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.suStep2)!!.visibility)
        a.tap(R.id.suTypeTertiary)
        a.tap(R.id.suClass)
        // The class picker is an AlertDialog list. Item 0 reads "100 Level", and clicking position
        // 1 stores "200 Level", as checked below.
        val classes = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        assertEquals("100 Level", classes.adapter.getItem(0))
        classes.performItemClick(null, 1, 1)
        a.type(R.id.suSchool, "University of Lagos")
        a.tap(R.id.suAgree)
        a.tap(R.id.suButtonRoot)
        // Sign-up is asynchronous, so the test polls until MainActivity has been started.
        waitUntil("Main") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, nextStarted(a)!!.component!!.className)
        // The row shows the mapping: the name joined from both fields, initials from their first
        // letters ("AO"), and the tertiary type saved as "university".
        val row = rows("users?select=*&email=eq.$email").getJSONObject(0)
        assertEquals("Ada Obi", row.getString("name"))
        assertEquals("200 Level", row.getString("class"))
        assertEquals("university", row.getString("school_type"))
        assertEquals("NGN", row.getString("preferred_currency"))
        assertEquals("AO", row.getString("initials"))
        // The typed school name is stored as a schools row and referenced by school_id.
        assertEquals("University of Lagos", rows("schools?select=name&id=eq.${row.getLong("school_id")}").getJSONObject(0).getString("name"))
        assertEquals(row.getString("id"), SessionStore.userId(app))
    }

    @Test
    fun signUpChecksAgeEmailPasswordAndTerms() {
        val a = auth()
        // A birth date 10 years back fails the age check before any request is made.
        a.fillStep1("young@test.example", dobYearsAgo = 10)
        assertEquals("You must be at least 13 years old to use Velrotra", a.text(R.id.suStatusText).text.toString())
        // A valid age is restored so the next rule can be reached. The order of the checks is age,
        // email, password, then terms.
        a.pickDob(20)
        a.type(R.id.suEmail, "not-an-email"); a.tap(R.id.suButtonRoot)
        assertEquals("Please enter a valid email address", a.text(R.id.suStatusText).text.toString())
        a.type(R.id.suEmail, "fine@test.example"); a.type(R.id.suPassword, "12345"); a.tap(R.id.suButtonRoot)
        assertEquals("Password must be at least 6 characters", a.text(R.id.suStatusText).text.toString())
        a.type(R.id.suPassword, "123456"); a.tap(R.id.suButtonRoot)
        // The first tap moves to step 2, and the second submits it with terms unaccepted. Step 2's
        // other fields are left empty, yet the terms message is the one shown.
        a.tap(R.id.suButtonRoot)
        assertEquals("Please accept the Terms of Use and Privacy Policy to continue", a.text(R.id.suStatusText).text.toString())
        // The back button leaves step 2 for step 1.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.suStep1)!!.visibility)
    }

    @Test
    fun signUpKeepsThePickedDateOfBirthWhenTheScreenIsRecreated() {
        // A controller is needed so recreate() can rebuild the activity as a configuration change
        // would.
        val c = Robolectric.buildActivity(AuthActivity::class.java).setup()
        c.get().tap(R.id.tabUp); c.get().pickDob()
        // No date is picked after recreation; reaching step 2 proves the earlier pick survived.
        val a = c.recreate().get()
        a.tap(R.id.tabUp)
        a.type(R.id.suFirstName, "Ada"); a.type(R.id.suSurname, "Obi")
        a.type(R.id.suEmail, "turned@test.example"); a.type(R.id.suPassword, "secret123")
        a.tap(R.id.suButtonRoot)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.suStep2)!!.visibility)
    }

    @Test
    fun signInStoresSessionStampsLastSeenAndOpensMain() {
        val u = newUser()
        val a = auth()
        a.type(R.id.siEmail, u.email); a.type(R.id.siPassword, u.password)
        a.tap(R.id.siButtonRoot)
        waitUntil("Main") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, nextStarted(a)!!.component!!.className)
        assertEquals(u.id, SessionStore.userId(app))
        assertEquals("Ada Obi", SessionStore.name(app))
        // Sign-in must stamp last_seen on the user's row.
        assertTrue(!rows("users?select=last_seen&id=eq.${u.id}").getJSONObject(0).isNull("last_seen"))
    }

    @Test
    fun signInRefusesEmptyFieldsBadPasswordMissingAndDisabledProfiles() {
        val a = auth()
        fun attempt(email: String, password: String): String {
            a.type(R.id.siEmail, email); a.type(R.id.siPassword, password)
            a.tap(R.id.siButtonRoot)
            // Waits for the button to be enabled again before reading the status.
            waitUntil("the status") { a.findViewById<View>(R.id.siButtonRoot)!!.isEnabled }
            return a.text(R.id.siStatusText).text.toString()
        }
        // Empty fields are rejected locally, before any request.
        assertEquals("Please fill in all fields", attempt("", ""))
        val u = newUser()
        assertEquals("Invalid login credentials", attempt(u.email, "wrong-password"))
        // row = false gives an auth account with no users row.
        val noRow = newUser(row = false)
        assertEquals("Your account no longer exists.", attempt(noRow.email, noRow.password))
        val disabled = newUser(fields = JSONObject())
        // The disabled flag is set straight on the row, so only the sign-in check is under test.
        rest("PATCH", "users?id=eq.${disabled.id}", JSONObject().put("disabled", true).toString())
        assertEquals("Your account has been disabled. Please contact support.", attempt(disabled.email, disabled.password))
        // None of the refusals may start an activity or leave a stored session.
        assertEquals(null, shadowOf(a).peekNextStartedActivity())
        assertEquals(false, SessionStore.hasSession(app))
    }

    @Test
    fun forgotPasswordResetsItAndSignInShowsTheEmail() {
        val u = newUser()
        val auth = auth()
        auth.type(R.id.siEmail, u.email)
        auth.tap(R.id.siForgot)
        val started = nextStarted(auth)!!
        // The email typed on sign-in travels to the forgot-password screen as the "email" extra.
        assertEquals(u.email, started.getStringExtra("email"))
        val f = start<ForgotPasswordActivity>(started)
        f.tap(R.id.fpButtonRoot)
        waitUntil("the code step") { f.findViewById<View>(R.id.fpStepCode)!!.visibility == View.VISIBLE }
        // The recovery code is read from the captured mail's "token" field.
        val code = mail(u.email).getJSONObject(0).getString("token")
        f.type(R.id.fpCode, code); f.type(R.id.fpNewPassword, "brandnew1"); f.type(R.id.fpConfirmPassword, "brandnew2")
        f.tap(R.id.fpButtonRoot)
        // The mismatch is caught locally, so it is asserted without waiting.
        assertEquals("Passwords don't match", f.text(R.id.fpStatusText).text.toString())
        // The old password is refused; the same code then sets another.
        f.type(R.id.fpNewPassword, u.password); f.type(R.id.fpConfirmPassword, u.password)
        f.tap(R.id.fpButtonRoot)
        waitUntil("the refusal") { f.text(R.id.fpStatusText).text.toString() == "New password should be different from the old password." }
        f.type(R.id.fpNewPassword, "brandnew1"); f.type(R.id.fpConfirmPassword, "brandnew1")
        f.tap(R.id.fpButtonRoot)
        waitUntil("the reset") { f.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(f).resultCode)
        val result = shadowOf(f).resultIntent
        assertEquals(u.email, result.getStringExtra("email"))
        // A real sign-in with the new password proves the reset reached the server.
        assertEquals(u.id, runBlocking { SupabaseClient.signIn(u.email, "brandnew1") }.userId)
        // Back on sign in: the email is filled and the password cleared.
        auth.type(R.id.siPassword, "old")
        shadowOf(auth).receiveResult(started, Activity.RESULT_OK, result)
        assertEquals(u.email, auth.text(R.id.siEmail).text.toString())
        assertEquals("", auth.text(R.id.siPassword).text.toString())
        assertEquals("Password updated. Sign in with your new password.", auth.text(R.id.siStatusText).text.toString())
    }

    @Test
    fun sessionRefreshesBeforeExpiryAndAnExpiredOneGoesBackToSignIn() {
        val u = newUser()
        // An access token whose expiry can't be read is refreshed with the stored refresh token.
        SessionStore.save(app, SupabaseClient.AuthSession("unreadable", u.session.refreshToken, u.id, u.email), u.name)
        val fresh = runBlocking { SessionStore.freshAccessToken(app) }
        assertNotEquals("unreadable", fresh)
        assertEquals(fresh, SessionStore.accessToken(app))
        // The second call returns the same token, so the refreshed one is stored and reused.
        assertEquals(fresh, runBlocking { SessionStore.freshAccessToken(app) })
        // The old refresh token was rotated away: the session can't be refreshed any more.
        SessionStore.save(app, SupabaseClient.AuthSession("unreadable", u.session.refreshToken, u.id, u.email), u.name)
        try {
            runBlocking { SessionStore.freshAccessToken(app) }
            fail("expected SESSION_EXPIRED")
        } catch (e: SupabaseClient.AuthException) {
            assertEquals("SESSION_EXPIRED", e.message)
            // Any activity can host handleSessionExpired; LegalActivity is just a cheap one to
            // start.
            val screen = start<LegalActivity>()
            assertTrue(Ui.handleSessionExpired(screen, e))
            assertEquals(AuthActivity::class.java.name, nextStarted(screen)!!.component!!.className)
            assertTrue(screen.isFinishing)
            assertEquals(false, SessionStore.hasSession(app))
        }
        // Only an AuthException counts: a plain Exception with the same message returns false.
        assertEquals(false, Ui.handleSessionExpired(start<LegalActivity>(), Exception("SESSION_EXPIRED")))
    }

    @Test
    fun termsLinkOpensTheTermsDocument() {
        val a = auth()
        a.tap(R.id.tabUp)
        val text = a.text(R.id.suLegalText).text as Spanned
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java)
        // The legal text holds exactly two clickable spans; the one starting at "Terms of Use" is
        // clicked.
        assertEquals(2, spans.size)
        spans.first { text.getSpanStart(it) == text.indexOf("Terms of Use") }.onClick(a.text(R.id.suLegalText))
        val intent: Intent = nextStarted(a)!!
        val legal = start<LegalActivity>(intent)
        val all = ArrayList<String>()
        // Gathers every TextView's text on the legal screen so the document parts can be looked
        // up.
        fun walk(v: View) { if (v is TextView) all.add(v.text.toString()); (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).forEach { walk(g.getChildAt(it)) } } }
        walk(legal.window.decorView)
        // The title, the last-updated line and the final section's title show that the whole terms
        // document is displayed.
        assertTrue(all.contains(LegalContent.terms.title))
        assertTrue(all.contains("Last updated ${LegalContent.UPDATED}"))
        assertTrue(all.contains(LegalContent.terms.sections.last().title))
    }
}
