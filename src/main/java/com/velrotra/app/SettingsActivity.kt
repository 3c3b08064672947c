/*
 * Builds the settings screen as one vertical column inside a ScrollView. The screen has a header
 * with a back icon, an account card filled from SessionStore, two About rows that open
 * LegalActivity, and a sign-out button. The button goes through a confirm dialog to the
 * companion's signOut. signOut can be called from any Activity. It resets this account's in-memory
 * and stored state in a fixed order, then replaces the whole task with AuthActivity.
 */
package com.velrotra.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity

/**
 * Settings, opened from the own profile's gear: the signed-in account, the Terms of Use and
 * Privacy Policy, and signing out. Built in code.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val body = vbox().apply { setPadding(dp(20), dp(12), dp(20), dp(32)) }
        body.addView(hbox().apply {
            addView(iconButton(R.drawable.legal_ic_back, desc = "Back") { finish() })
            // Weight 1 with zero width lets the title take whatever width the back icon leaves.
            addView(label("Settings", 22f, bold = true), lp(0, WRAP, 1f).m(this@SettingsActivity, 14, 0, 0, 0))
        })

        // The cast needs sectionLabel to have already given the view LinearLayout params; a null
        // or other params type would throw here. The same holds for the About label below.
        body.addView(sectionLabel("Account").apply { (layoutParams as android.widget.LinearLayout.LayoutParams).topMargin = dp(22) })
        body.addView(vbox().apply {
            background = shape("#1A1528", 16, "#2E2547")
            setPadding(dp(16), dp(14), dp(16), dp(14))
            // A missing or blank stored name shows the fallback, so "" and "  " both display
            // "Velrotra user".
            addView(label(SessionStore.name(this@SettingsActivity).orEmpty().ifBlank { "Velrotra user" }, 16f, bold = true))
            // The email line is added only when a non-blank email is stored; otherwise the card
            // holds just the name.
            SessionStore.email(this@SettingsActivity)?.takeIf { it.isNotBlank() }?.let {
                addView(label(it, 13f, "#9C97B0"), lp(MATCH, WRAP).m(this@SettingsActivity, 0, 4, 0, 0))
            }
        }, lp(MATCH, WRAP))

        body.addView(sectionLabel("About").apply { (layoutParams as android.widget.LinearLayout.LayoutParams).topMargin = dp(22) })
        // Both About rows differ only in the document key handed to LegalActivity.open: "terms" or
        // "privacy".
        body.addView(row(R.drawable.ic_doc, "Terms of Use") { LegalActivity.open(this, "terms") })
        body.addView(row(R.drawable.ic_doc, "Privacy Policy") { LegalActivity.open(this, "privacy") })

        // The button never signs out directly; only the dialog's positive button does.
        body.addView(ghostButton("Sign out", "#FF5C8A") { confirmSignOut() }.apply {
            layoutParams = lp(MATCH, dp(48)).m(this@SettingsActivity, 0, 28, 0, 0)
        })
        setContentView(ScrollView(this).apply { setBackgroundColor(Color.parseColor("#14101F")); addView(body) })
    }

    /**
     * The whole card is the click target, not only its label. The label takes the width left after
     * the icon, and every row carries its own bottom margin for spacing.
     */
    private fun row(iconRes: Int, text: String, onClick: () -> Unit): View = hbox().apply {
        background = shape("#1A1528", 14, "#2E2547")
        setPadding(dp(16), dp(14), dp(16), dp(14))
        layoutParams = lp(MATCH, WRAP).m(this@SettingsActivity, 0, 0, 0, 8)
        addView(icon(iconRes, "#B388FF", 20))
        addView(label(text, 15f), lp(0, WRAP, 1f).m(this@SettingsActivity, 12, 0, 0, 0))
        isClickable = true
        setOnClickListener { onClick() }
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog and leaves everything as it was.
     */
    private fun confirmSignOut() {
        AlertDialog.Builder(this)
            .setMessage("Sign out of Velrotra?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Sign out") { _, _ -> signOut(this) }
            .show()
    }

    companion object {
        /**
         * Signs out and opens sign-in on a fresh task. The push token row goes first (its delete
         * needs the session), then the session, every profile, wallet, follow, feed and people cache and the
         * chat cache with its outbox, so the next account starts empty.
         */
        internal fun signOut(activity: Activity) {
            // onSignOut reads the stored FCM token and access token before it launches its
            // background delete. Clearing the session on the next line therefore can't pull the
            // token out from under that request. Reversed, onSignOut would find no access token
            // and return without deleting.
            PushSetup.onSignOut(activity)
            SessionStore.clear(activity)
            // Each session-scoped static is reset by plain assignment. Any new per-account cache
            // needs its own reset added here, or it will survive into the next sign-in.
            MyProfileFragment.cacheOwn = null; MyProfileFragment.cachePosts = null; MyProfileFragment.cacheMe = null
            MyProfileFragment.cacheVideos = null; MyProfileFragment.cacheStats = null
            WalletRepository.cacheWallet = null; WalletRepository.cacheTx = null
            FollowRepository.clear()
            PostsCache.posts = null; ProfileCache.clear()
            EveryoneFragment.memPeople = null; EveryoneFragment.memBadges = null
            EveryoneFragment.memLinks = null; EveryoneFragment.memIncoming = null
            ChatCache.clearAll(activity)
            // CLEAR_TASK with NEW_TASK removes every activity in the task, so Back from sign-in
            // can't return to this account's screens.
            activity.startActivity(Intent(activity, AuthActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            activity.finish()
        }
    }
}
