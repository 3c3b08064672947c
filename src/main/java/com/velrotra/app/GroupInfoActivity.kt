/*
 * Shows one group's profile screen, built in code on a black scrolling shell and rebuilt from
 * scratch whenever its data changes. onCreate builds the shell, then opens realtime subscriptions
 * on the group_members and groups tables; every event from them goes through scheduleReload, which
 * debounces into load. load fetches the group, the caller's membership and the member list from
 * GroupRepository, stores them in shared fields and calls render, which clears body and re-adds
 * every view. Which admin buttons and member-menu entries appear is decided on each render from
 * myRole, ownership and GroupRights checks. Actions go through act, which runs them in a coroutine
 * and reports the outcome with a toast or fail; onDestroy closes the subscriptions and drops any
 * pending reload.
 */
package com.velrotra.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Group profile screen: info card, admin actions, the member list
 *  with per-member options (tags, promote, remove), leave / delete controls. */
class GroupInfoActivity : GroupScreen() {
    internal lateinit var groupId: String
    /**
     * The signed-in user's id; compared with each member's person id to label "(You)", to block
     * opening a menu on your own row, and to find myMember.
     */
    private lateinit var me: String
    /**
     * Null until the first successful load; render returns early while it is null, and load only
     * reports errors while it is still null.
     */
    private var info: GroupRepository.GroupInfo? = null
    private var members: List<GroupRepository.Member> = emptyList()
    /**
     * The caller's role; load sets it to "member" unless the caller's membership status is
     * "active".
     */
    private var myRole = "member"
    private val ui = Handler(Looper.getMainLooper())
    /**
     * The one pending debounced reload, kept so it can be cancelled by the next scheduleReload or
     * by onDestroy.
     */
    private var reload: Runnable? = null
    /**
     * Realtime subscriptions opened in onCreate and closed in onDestroy.
     */
    private val subs = ArrayList<SupabaseRealtime.Subscription>()

    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing user id or group id ends the screen before any layout is built; the return
        // leaves onCreate.
        me = SessionStore.userId(this) ?: run { finish(); return }
        groupId = intent.getStringExtra("group_id") ?: run { finish(); return }
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK

        val root = vbox()
        root.setBackgroundColor(Color.BLACK)
        root.addView(header("Group info"))
        body = vbox().apply { setPadding(dp(18), dp(6), dp(18), dp(32)) }
        val scroll = NestedScrollView(this).apply {
            isFillViewport = true
            addView(body, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Height 0 with weight 1 makes the scroll area take all space left under the header.
        root.addView(scroll, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        lifecycleScope.launch {
            // A failed token fetch is swallowed as null, which skips realtime entirely; the screen
            // still loads through onResume.
            val token = try { SessionStore.freshAccessToken(this@GroupInfoActivity) } catch (e: Exception) { null }
            token?.let { tok ->
                SupabaseRealtime.connect(tok)
                // The callback ignores what changed, so any event on the table schedules a reload.
                subs.add(SupabaseRealtime.onTable("group_members") { scheduleReload() })
                subs.add(SupabaseRealtime.onTable("groups") { scheduleReload() })
            }
        }
    }

    /**
     * Refetches on every resume, including the first one after onCreate.
     */
    override fun onResume() { super.onResume(); lifecycleScope.launch { load() } }

    /**
     * Debounce: cancels the pending runnable and posts a new one 250 ms out. For example, three
     * events 100 ms apart cause a single load 250 ms after the last one.
     */
    internal fun scheduleReload() {
        reload?.let { ui.removeCallbacks(it) }
        reload = Runnable { lifecycleScope.launch { load() } }
        ui.postDelayed(reload!!, 250)
    }

    /**
     * Group and membership are fetched first; if either is null, the screen finishes without
     * fetching members.
     */
    internal suspend fun load() {
        try {
            val g = GroupRepository.group(this, groupId)
            val mine = GroupRepository.myMembership(this, groupId)
            if (g == null || mine == null) { finish(); return }
            info = g
            // mine is a (role, status) pair. For example, ("admin", "invited") gives "member", so
            // an unaccepted invite grants no admin controls.
            myRole = if (mine.second == "active") mine.first else "member"
            members = GroupRepository.members(this, groupId)
            render()
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported as a load
            // failure.
            if (e is CancellationException) throw e
            // Only a failed first load is shown; later refresh errors leave the last rendered
            // state in place.
            if (info == null) fail(e, "Couldn't load group info")
        }
    }

    private val isAdmin get() = myRole == "admin"
    private val myMember get() = members.find { it.person.id == me }
    private val isOwner get() = GroupRights.isOwner(info, me)
    /**
     * Besides the GroupRights check, grants every right to an admin-role caller who is missing
     * from the member list.
     */
    private fun has(right: String): Boolean =
        GroupRights.has(info, myMember, right) || (myMember == null && isAdmin)

    private fun render() {
        val g = info ?: return
        // Every render discards all views and rebuilds them, so no view state survives a reload.
        body.removeAllViews()
        // Identity card.
        body.addView(vbox().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(groupAvatar(g.avatarUrl, g.name, 104))
            addView(label(g.name, 22f, "#FFFFFF", true).apply { gravity = Gravity.CENTER },
                lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .m(this@GroupInfoActivity, 0, 14, 0, 6))
            // Only active members are counted. For example, 1 gives "1 member" and 3 gives "3
            // members".
            val activeCount = members.count { it.status == "active" }
            addView(label("${GroupUi.privacyLabel(g.privacy)} · $activeCount member${if (activeCount == 1) "" else "s"}",
                12.5f, "#B388FF", true).apply { gravity = Gravity.CENTER },
                lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            if (g.sendPermission == "admin") {
                addView(chip("Only admins can send", "#1F1B2E", "#9C97B0", 11f),
                    lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .m(this@GroupInfoActivity, 0, 10, 0, 0))
            }
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).m(this, 0, 8, 0, 6))

        if (!g.description.isNullOrBlank()) {
            body.addView(sectionLabel("About"))
            body.addView(label(g.description, 14.5f, "#D9D4EA").apply { setLineSpacing(0f, 1.2f) })
        }

        val canEdit = has("change_info"); val canInvite = has("invite_users")
        if (canEdit || canInvite) {
            body.addView(sectionLabel("Admin"))
            body.addView(hbox().apply {
                // When both buttons show, each gets a 6 dp inner margin; a lone button fills the
                // row.
                if (canEdit) addView(ghostButton("Edit group") { GroupCreateActivity.edit(this@GroupInfoActivity, groupId) },
                    lp(0, dp(46), 1f).m(this@GroupInfoActivity, 0, 0, if (canInvite) 6 else 0, 0))
                if (canInvite) addView(ghostButton("Add members") { addMembers() },
                    lp(0, dp(46), 1f).m(this@GroupInfoActivity, if (canEdit) 6 else 0, 0, 0, 0))
            })
        }

        // Owner first, then admins, then everyone else by case-insensitive name.
        val activeMembers = members.filter { it.status == "active" }
            .sortedWith(compareByDescending<GroupRepository.Member> { GroupRights.isOwner(info, it.person.id) }
                .thenByDescending { it.role == "admin" }
                .thenBy { it.person.name.lowercase() })
        body.addView(sectionLabel("Members · ${activeMembers.size}"))
        activeMembers.forEach { body.addView(memberRow(it, false)) }

        // Every non-active status is listed as invited, and only to callers who can invite.
        val invited = members.filter { it.status != "active" }
        if (invited.isNotEmpty() && canInvite) {
            body.addView(sectionLabel("Invited · ${invited.size}"))
            invited.forEach { body.addView(memberRow(it, true)) }
        }

        body.addView(divider(), lp(ViewGroup.LayoutParams.MATCH_PARENT, 1).m(this, 0, 22, 0, 8))
        body.addView(hbox().apply {
            setPadding(0, dp(14), 0, dp(14))
            addView(icon(R.drawable.grp_ic_trash, "#FF5C8A", 22))
            addView(label("Exit group", 15.5f, "#FF5C8A", true),
                lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .m(this@GroupInfoActivity, 16, 0, 0, 0))
            setOnClickListener { confirmLeave() }
        })
        // The delete control depends on the admin role alone, not on a GroupRights right.
        if (isAdmin) {
            body.addView(hbox().apply {
                setPadding(0, dp(14), 0, dp(14))
                addView(icon(R.drawable.grp_ic_close, "#FF5C8A", 22))
                addView(label("Delete group for everyone", 15.5f, "#FF5C8A", true),
                    lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .m(this@GroupInfoActivity, 16, 0, 0, 0))
                setOnClickListener { confirmDelete() }
            })
        }
    }

    /**
     * Pending rows show an "Invited" chip in place of the member's tag chip.
     */
    private fun memberRow(m: GroupRepository.Member, pending: Boolean): View = hbox().apply {
        val p = m.person
        setPadding(0, dp(8), 0, dp(8))
        addView(AvatarView(this@GroupInfoActivity, 46).apply { set(p.avatarUrl, p.initials) })
        addView(vbox().apply {
            addView(label(if (p.id == me) "${p.name} (You)" else p.name, 15.5f, "#FFFFFF", true, 1))
            val sub = listOfNotNull(p.username?.let { "@$it" }, p.school).joinToString(" · ")
            if (sub.isNotBlank()) addView(label(sub, 12f, "#9C97B0", false, 1).apply {
                layoutParams = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .m(this@GroupInfoActivity, 0, 3, 0, 0)
            })
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).m(this@GroupInfoActivity, 12, 0, 8, 0))
        if (pending) addView(chip("Invited", "#1F1B2E", "#9C97B0", 10.5f))
        else GroupRights.tagOf(info, m)?.let { addView(chip(it.text, "#2A1750", it.color, 10.5f)) }
        isClickable = true
        // Tapping your own row does nothing.
        setOnClickListener { if (p.id != me) memberMenu(m, pending) }
    }

    private fun memberMenu(m: GroupRepository.Member, pending: Boolean) {
        val p = m.person
        // The target's owner and admin status decide which entries the sheet offers below.
        val targetOwner = GroupRights.isOwner(info, p.id)
        val targetAdmin = m.role == "admin"
        sheet { root, dlg ->
            root.addView(sheetTitle(p.name, p.username?.let { "@$it" }))
            if (!pending) {
                sheetAction(root, R.drawable.grp_ic_send, "Send Message") { openMemberChat(dlg, p) }
                sheetAction(root, R.drawable.grp_ic_group, "View profile") { viewMemberProfile(dlg, p) }
            }
            if (pending) {
                if (has("invite_users")) sheetAction(root, R.drawable.grp_ic_close, "Cancel invitation", "#FF5C8A") {
                    cancelMemberInvite(dlg, p)
                }
                // Pending invites offer at most the cancel entry; the return skips everything
                // after it.
                return@sheet
            }
            // The owner's row only offers messaging and the profile.
            if (targetOwner) return@sheet
            // Needs the edit_tags right; only the owner may tag admins.
            if (has("edit_tags") && (isOwner || !targetAdmin)) {
                sheetAction(root, R.drawable.grp_ic_edit, if (m.tag.isNullOrBlank()) "Add Member Tag" else "Edit Member Tag") {
                    dlg.dismiss(); editTag(m)
                }
            }
            if (isOwner) {
                // An admin's row opens the admin rights screen; anyone else is promoted to admin,
                // and the page reloads.
                if (targetAdmin) sheetAction(root, R.drawable.grp_ic_group, "Edit admin rights",
                    onClick = MemberAdminRightsAction(dlg, this@GroupInfoActivity, p))
                else sheetAction(root, R.drawable.grp_ic_group, "Promote to admin") {
                    // The sheet is dismissed at once while the role change and reload run
                    // asynchronously.
                    act("Role updated", "Couldn't update role") {
                        GroupRepository.setRole(this@GroupInfoActivity, groupId, p.id, "admin")
                        load()
                    }; dlg.dismiss()
                }
            }
            if (!targetAdmin && has("ban_users")) sheetAction(root, R.drawable.grp_ic_lock, "Change permissions",
                onClick = MemberPermissionsAction(dlg, this@GroupInfoActivity, p))
            if (isOwner || (!targetAdmin && has("ban_users"))) {
                sheetAction(root, R.drawable.grp_ic_trash, "Remove from group", "#FF5C8A") {
                    act("Member removed", "Couldn't remove member") {
                        GroupRepository.removeMember(this@GroupInfoActivity, groupId, p.id)
                        // The list is updated in place and re-rendered without a refetch.
                        members = members.filter { it.person.id != p.id }; render()
                    }; dlg.dismiss()
                }
            }
        }.show()
    }

    internal fun editTag(m: GroupRepository.Member) {
        val p = m.person
        sheet { root, dlg ->
            root.addView(sheetTitle("Member tag", "Shown next to ${p.name.substringBefore(' ')}'s name"))
            val input = editText("Add a short tag", false, m.tag ?: "").apply {
                // Caps the tag at 16 characters as it is typed.
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(16))
            }
            root.addView(input, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .m(this@GroupInfoActivity, 0, 4, 0, 10))
            root.addView(primaryButton("Save") { saveTagFromSheet(input, dlg, p) },
                lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)))
        }.show()
    }

    /** Runs [block] in the lifecycle scope, reporting [done] on success and [failure] on error. */
    internal fun act(done: String, failure: String, block: suspend () -> Unit) {
        lifecycleScope.launch {
            try {
                block()
                // The success toast appears only if block finished without throwing.
                Toast.makeText(this@GroupInfoActivity, done, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                fail(e, failure)
            }
        }
    }

    private fun addMembers() {
        // IDs of everyone already listed, active or invited, are handed to pickPeople.
        val existing = members.map { it.person.id }.toSet()
        pickPeople(existing, "Add to group") { picked ->
            act("Invitations sent", "Couldn't add members") {
                GroupRepository.invite(this@GroupInfoActivity, groupId, picked.map { it.id })
                // Reloads so that the new invitees appear under "Invited".
                load()
            }
        }
    }

    private fun confirmLeave() {
        // Without loaded info, no dialog is shown.
        val g = info ?: return
        confirm("Exit ${g.name}?", "You won't get new messages from this group.", "Exit group", true) {
            lifecycleScope.launch { confirmLeaveGroup(g) }
        }
    }

    private fun confirmDelete() {
        val g = info ?: return
        confirm("Delete ${g.name}?", "This removes the group and all its messages for everyone. This can't be undone.",
            "Delete group", true) {
            lifecycleScope.launch { confirmDeleteGroup() }
        }
    }

    /** Returns to the groups list. */
    internal fun backToList() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing GroupsActivity in the task and drops the
        // screens above it; finish closes this one regardless.
        startActivity(Intent(this, GroupsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    /**
     * Subscriptions are closed and the pending reload removed before super, so no reload fires
     * after teardown.
     */
    override fun onDestroy() { subs.forEach { it.close() }; reload?.let { ui.removeCallbacks(it) }; super.onDestroy() }

    companion object {
        fun open(ctx: Context, groupId: String) {
            // The "group_id" extra must match the key that onCreate reads, or the screen finishes
            // immediately.
            ctx.startActivity(Intent(ctx, GroupInfoActivity::class.java).putExtra("group_id", groupId))
        }
    }
}
