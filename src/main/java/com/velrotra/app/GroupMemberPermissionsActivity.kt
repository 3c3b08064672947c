/*
 * Lets an admin switch off individual member permissions and choose how long the restriction
 * lasts. onCreate needs group_id and user_id, then load fetches the group's members and renders
 * the entry for that user if it is active. render builds one toggle per GroupRights.MEMBER_PERMS
 * entry into perms, and the duration chips write forMs. save sends perms with an end time derived
 * from forMs, guarded by the loaded and saving flags.
 */
package com.velrotra.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** An admin restricts what a member may do, forever or for a while. */
class GroupMemberPermissionsActivity : RightsScreen() {

    private lateinit var groupId: String
    private lateinit var userId: String
    /**
     * Filled by render, changed by the toggles, and sent whole on save.
     */
    private val perms = LinkedHashMap<String, Boolean>()
    // How long a restriction lasts; 0 means until lifted.
    private var forMs = 0L
    /**
     * save does nothing until a member has been rendered.
     */
    private var loaded = false
    /**
     * Blocks a second save while one is in flight.
     */
    private var saving = false
    private lateinit var body: LinearLayout
    private lateinit var durations: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupId = intent.getStringExtra("group_id") ?: run { finish(); return }
        userId = intent.getStringExtra("user_id") ?: run { finish(); return }
        body = screen(saveHeader("Permissions") { save() })
        lifecycleScope.launch { load() }
    }

    private suspend fun load() {
        try {
            val m = GroupRepository.members(this, groupId).find { it.person.id == userId }
            // A missing or non-active member closes the screen.
            if (m == null || m.status != "active") {
                Ui.toast(this, "This person is no longer in the group")
                finish(); return
            }
            render(m)
            loaded = true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e, "Couldn't load permissions")
            finish()
        }
    }

    private fun render(m: GroupRepository.Member) {
        body.removeAllViews()
        val now = System.currentTimeMillis()
        val until = m.restrictedUntil
        // Restricted only if some permission is off and the end is 0 (until lifted) or still
        // ahead; a past end counts as no restriction.
        val restricted = m.memberPerms.values.any { !it } && (until == 0L || until > now)
        val subtitle = when {
            !restricted -> null
            // Reached only for a future end, since a past one makes restricted false.
            until > 0 -> "Restricted until ${GroupRights.until(until)}"
            else -> "Restricted until lifted"
        }
        body.addView(personCard(m.person, subtitle), lp(MATCH, WRAP))

        body.addView(sectionLabel("What can this member do?"))
        val card = cardBox()
        GroupRights.MEMBER_PERMS.forEachIndexed { i, (key, title) ->
            // A lapsed restriction counts as lifted, so every switch starts on.
            perms[key] = if (restricted) m.memberPerms[key] ?: true else true
            if (i > 0) card.addView(hairline())
            card.addView(toggleRow(title, perms[key] == true) { on -> perms[key] = on })
        }
        body.addView(card, lp(MATCH, WRAP))

        body.addView(sectionLabel("Restrict for"))
        durations = hbox()
        body.addView(durations, lp(MATCH, WRAP))
        paintDurations()
        body.addView(label("Only applies when something above is switched off.", 12f, "#9C97B0"),
            lp(MATCH, WRAP).m(this, 2, 8, 0, 0))
    }

    private fun paintDurations() {
        durations.removeAllViews()
        // Chips are matched to forMs by exact value, so only one is highlighted.
        val options = listOf(0L to "Until lifted", HOUR to "1 hour", DAY to "1 day", 7 * DAY to "1 week")
        for ((ms, text) in options) {
            val on = forMs == ms
            durations.addView(chip(text, if (on) "#8C36FF" else "#1F1B2E", if (on) "#FFFFFF" else "#9C97B0", 12f).apply {
                isClickable = true
                setOnClickListener { forMs = ms; paintDurations() }
            }, lp(WRAP, WRAP).m(this, 0, 0, 8, 0))
        }
    }

    private fun save() {
        if (!loaded || saving) return
        saving = true
        // With everything allowed there is nothing to time.
        val untilMs = if (perms.values.any { !it } && forMs > 0) System.currentTimeMillis() + forMs else 0L
        lifecycleScope.launch {
            try {
                GroupRepository.setMemberPermissions(this@GroupMemberPermissionsActivity, groupId, userId, perms, untilMs)
                Ui.toast(this@GroupMemberPermissionsActivity, "Permissions saved")
                finish()
            } catch (e: Exception) {
                fail(e, "Couldn't save permissions")
            } finally {
                saving = false
            }
        }
    }

    companion object {
        /**
         * 60 × 60 × 1000 ms; DAY is 86,400,000 and the week chip 604,800,000.
         */
        private const val HOUR = 3_600_000L
        private const val DAY = 24 * HOUR

        fun open(ctx: Context, groupId: String, userId: String) {
            ctx.startActivity(Intent(ctx, GroupMemberPermissionsActivity::class.java)
                .putExtra("group_id", groupId).putExtra("user_id", userId))
        }
    }
}
