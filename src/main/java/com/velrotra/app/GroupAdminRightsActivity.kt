package com.velrotra.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** The owner sets what an admin may do and the admin's tag, or dismisses the admin. */
class GroupAdminRightsActivity : RightsScreen() {

    private lateinit var groupId: String
    private lateinit var userId: String
    private val rights = LinkedHashMap<String, Boolean>()
    private var tagField: EditText? = null
    private var saving = false
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupId = intent.getStringExtra("group_id") ?: run { finish(); return }
        userId = intent.getStringExtra("user_id") ?: run { finish(); return }
        body = screen(saveHeader("Admin rights") { save() })
        lifecycleScope.launch { load() }
    }

    private suspend fun load() {
        try {
            val info = GroupRepository.group(this, groupId)
            val m = GroupRepository.members(this, groupId).find { it.person.id == userId }
            // The member left or is no longer an admin: nothing to edit here.
            if (info == null || m == null || m.role != "admin") {
                Ui.toast(this, "This member is no longer an admin")
                finish(); return
            }
            render(m)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            fail(e, "Couldn't load admin rights")
            finish()
        }
    }

    private fun render(m: GroupRepository.Member) {
        val p = m.person
        body.removeAllViews()
        body.addView(personCard(p, null), lp(MATCH, WRAP))

        body.addView(sectionLabel("What can this admin do?"))
        val card = cardBox()
        GroupRights.ADMIN_RIGHTS.forEachIndexed { i, (key, title) ->
            // A right missing from the stored map counts as granted.
            rights[key] = m.adminRights[key] ?: true
            if (i > 0) card.addView(hairline())
            card.addView(toggleRow(title, rights[key] == true) { on -> rights[key] = on })
        }
        body.addView(card, lp(MATCH, WRAP))

        body.addView(sectionLabel("Admin tag"))
        val preview = tagPreview(p, "Admin", GroupRights.ADMIN_COLOR)
        val field = editText("Admin", false, m.tag ?: "").apply {
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(16))
            doAfterTextChanged { preview.set(it?.toString().orEmpty()) }
        }
        tagField = field
        preview.set(field.text.toString())
        body.addView(field, lp(MATCH, WRAP))
        body.addView(label("Shown next to their name in the group. Empty shows \"Admin\".", 12f, "#9C97B0"),
            lp(MATCH, WRAP).m(this, 2, 6, 0, 10))
        body.addView(preview.view, lp(MATCH, WRAP))

        body.addView(ghostButton("Dismiss admin", "#FF5C8A") { dismissAdmin(p) }, lp(MATCH, dp(46)).m(this, 0, 24, 0, 0))
    }

    private fun save() {
        val field = tagField ?: return
        if (saving) return
        saving = true
        lifecycleScope.launch {
            try {
                GroupRepository.setAdminRights(this@GroupAdminRightsActivity, groupId, userId,
                    rights, field.text.toString().trim())
                Ui.toast(this@GroupAdminRightsActivity, "Admin rights saved")
                finish()
            } catch (e: Exception) {
                fail(e, "Couldn't save admin rights")
            } finally {
                saving = false
            }
        }
    }

    /** Makes the admin a plain member again. */
    private fun dismissAdmin(p: GroupRepository.Person) {
        confirm("Dismiss ${p.name}?", "They will stay in the group as a member.", "Dismiss admin", true) {
            lifecycleScope.launch {
                try {
                    GroupRepository.setRole(this@GroupAdminRightsActivity, groupId, userId, "member")
                    Ui.toast(this@GroupAdminRightsActivity, "${p.name} is no longer an admin")
                    finish()
                } catch (e: Exception) {
                    fail(e, "Couldn't update role")
                }
            }
        }
    }

    companion object {
        fun open(ctx: Context, groupId: String, userId: String) {
            ctx.startActivity(Intent(ctx, GroupAdminRightsActivity::class.java)
                .putExtra("group_id", groupId).putExtra("user_id", userId))
        }
    }
}
