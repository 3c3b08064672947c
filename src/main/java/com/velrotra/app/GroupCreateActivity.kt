/*
 * Builds the form for creating a group or, when started with a group_id extra, for editing one,
 * entirely in code through the GroupScreen helpers. onCreate lays out the photo, name,
 * description, privacy rows, send switch and (on create only) the member picker, then starts
 * loadGroup when editing. Privacy and the picked members live in fields and are repainted by
 * paintPrivacy and paintMembers whenever they change. save checks the name, uploads any newly
 * picked photo, then calls GroupRepository.create or update. setBusy and showStatus share the
 * submit button and status box across loading and saving.
 */
package com.velrotra.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Creates a group (name, description, privacy, who may send, photo, first members) or, with a
 * `group_id` extra, edits an existing one.
 */
class GroupCreateActivity : GroupScreen() {

    /**
     * Null means create mode; set once from the intent, it decides the header, the members
     * section, the button label and which repository call save makes.
     */
    private var editId: String? = null
    /**
     * Id of the signed-in user, passed to the photo upload; onCreate finishes early without one.
     */
    private lateinit var me: String
    /**
     * Holds one of the three option values in paintPrivacy; starts at "private" and is overwritten
     * by a loaded group.
     */
    private var privacy = "private"
    /**
     * Only set by the photo picker, so a non-null value means a new photo must be uploaded on
     * save.
     */
    private var avatarUri: Uri? = null
    /**
     * Keyed by person id in insertion order, so picking someone twice keeps one entry and the
     * names and ids keep pick order.
     */
    private val chosen = linkedMapOf<String, GroupRepository.Person>()

    private lateinit var avatar: AvatarView
    private lateinit var nameField: EditText
    private lateinit var descField: EditText
    private lateinit var privacyBox: LinearLayout
    private lateinit var adminOnly: SwitchCompat
    private lateinit var membersLabel: TextView
    private lateinit var statusBox: LinearLayout
    private lateinit var statusIcon: ImageView
    private lateinit var statusText: TextView
    private lateinit var submit: TextView

    /**
     * The picker may return null when dismissed; the current avatar is then left as it is.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            avatarUri = uri
            // Shows the picked image right away, with the first letter of the typed name as its
            // fallback.
            avatar.set(uri.toString(), nameField.text.toString().take(1))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session there is nobody to own the group, so the screen closes before any view
        // exists.
        me = SessionStore.userId(this) ?: run { finish(); return }
        editId = intent.getStringExtra("group_id")
        val body = screen(header(if (editId == null) "New group" else "Edit group"))

        // Photo: tap to pick; the camera badge marks it as editable.
        val photo = FrameLayout(this).apply { setOnClickListener { pickPhoto.launch("image/*") } }
        avatar = AvatarView(this, 96).apply { set(null, "?") }
        photo.addView(avatar, FrameLayout.LayoutParams(dp(96), dp(96)))
        photo.addView(icon(R.drawable.grp_ic_camera, "#FFFFFF", 30).apply {
            background = shape("#8C36FF", 15, "#000000", 2)
            val p = dp(6); setPadding(p, p, p, p)
        }, FrameLayout.LayoutParams(dp(30), dp(30), Gravity.END or Gravity.BOTTOM))
        body.addView(photo, lp(dp(96), dp(96)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(6) })

        body.addView(sectionLabel("Name"))
        // Caps the name at 60 characters as it is typed.
        nameField = editText("Group name", false).apply { filters = arrayOf<InputFilter>(InputFilter.LengthFilter(60)) }
        body.addView(nameField, lp(MATCH, WRAP))
        body.addView(sectionLabel("Description"))
        descField = editText("What is this group about? (optional)", true)
        body.addView(descField, lp(MATCH, WRAP))

        body.addView(sectionLabel("Privacy"))
        privacyBox = vbox()
        body.addView(privacyBox, lp(MATCH, WRAP))
        paintPrivacy()

        body.addView(sectionLabel("Messages"))
        val sendRow = hbox().apply {
            background = shape("#14101F", 16)
            setPadding(dp(16), dp(12), dp(12), dp(12))
        }
        val sendCol = vbox()
        sendCol.addView(label("Only admins can send", 15f, "#FFFFFF", true))
        sendCol.addView(label("Members can read but not write", 12.5f, "#9C97B0"), lp(MATCH, WRAP).m(this, 0, 3, 0, 0))
        sendRow.addView(sendCol, lp(0, WRAP, 1f))
        adminOnly = switchView()
        sendRow.addView(adminOnly)
        // The whole row toggles the switch, not only the switch itself.
        sendRow.setOnClickListener { adminOnly.toggle() }
        body.addView(sendRow, lp(MATCH, WRAP))

        // First members are picked only when creating; later ones are added from group info.
        if (editId == null) {
            body.addView(sectionLabel("Members"))
            membersLabel = label("Just you for now", 13.5f, "#9C97B0")
            body.addView(membersLabel, lp(MATCH, WRAP).m(this, 0, 0, 0, 10))
            body.addView(ghostButton("Add members") {
                // Passes the ids already chosen; the returned people are merged into chosen by id.
                pickPeople(chosen.keys, "Add to group") { people ->
                    people.forEach { chosen[it.id] = it }
                    paintMembers()
                }
            })
        }

        statusBox = hbox().apply {
            setPadding(dp(14), dp(12), dp(14), dp(12))
            // Stays hidden until showStatus reveals it.
            visibility = View.GONE
        }
        statusIcon = ImageView(this)
        statusBox.addView(statusIcon, lp(dp(20), dp(20)))
        statusText = label("", 13.5f, "#FFFFFF")
        statusBox.addView(statusText, lp(0, WRAP, 1f).m(this, 10, 0, 0, 0))
        body.addView(statusBox, lp(MATCH, WRAP).m(this, 0, 18, 0, 0))

        submit = primaryButton(if (editId == null) "Create group" else "Save changes") { save() }
        body.addView(submit, lp(MATCH, dp(50)).m(this, 0, 14, 0, 0))

        // Launched last because loadGroup writes into views built above.
        editId?.let { id -> lifecycleScope.launch { loadGroup(id) } }
    }

    /** Fills the form from the group being edited. */
    private suspend fun loadGroup(id: String) {
        // Disables submit while loading so a half-filled form cannot be saved.
        setBusy(true)
        try {
            val g = GroupRepository.group(this, id)
            // A null group ends the screen; the finally block still resets the button.
            if (g == null) { Ui.toast(this, "This group is no longer available"); finish(); return }
            nameField.setText(g.name)
            descField.setText(g.description)
            privacy = g.privacy
            // Any sendPermission value other than "admin" leaves the switch off.
            adminOnly.isChecked = g.sendPermission == "admin"
            avatar.set(g.avatarUrl, g.name.take(1))
            paintPrivacy()
        } catch (e: Exception) {
            // Cancellation is rethrown so a closed screen is not shown as a load error.
            if (e is CancellationException) throw e
            // An expired session is left to Ui.handleSessionExpired; anything else shows in the
            // status box.
            if (!Ui.handleSessionExpired(this, e)) showStatus(false, Net.message(e, "Couldn't load the group"))
        } finally {
            setBusy(false)
        }
    }

    private fun paintPrivacy() {
        // Rebuilds all three rows on each call, so the highlight and tick follow the current
        // privacy; tapping a row sets it and repaints.
        privacyBox.removeAllViews()
        val options = listOf(
            Triple("private", "Private", "Only people you add can join"),
            Triple("public_request", "Public, with approval", "Anyone can find it and ask to join"),
            Triple("public_open", "Public", "Anyone can find it and join"),
        )
        for ((value, title, sub) in options) {
            val on = privacy == value
            val row = hbox().apply {
                background = shape(if (on) "#2A1750" else "#14101F", 16, if (on) "#8C36FF" else "#2E2547")
                setPadding(dp(16), dp(12), dp(14), dp(12))
                isClickable = true
                setOnClickListener { privacy = value; paintPrivacy() }
            }
            val col = vbox()
            col.addView(label(title, 15f, "#FFFFFF", true))
            col.addView(label(sub, 12.5f, "#9C97B0"), lp(MATCH, WRAP).m(this, 0, 3, 0, 0))
            row.addView(col, lp(0, WRAP, 1f))
            row.addView(label(if (on) "✓" else "", 16f, "#B388FF", true))
            privacyBox.addView(row, lp(MATCH, WRAP).m(this, 0, 0, 0, 8))
        }
    }

    private fun paintMembers() {
        // Two picked people show as their names joined by ", "; none brings back the grey
        // placeholder.
        membersLabel.text = if (chosen.isEmpty()) "Just you for now"
            else chosen.values.joinToString(", ") { it.name }
        membersLabel.setTextColor(Color.parseColor(if (chosen.isEmpty()) "#9C97B0" else "#FFFFFF"))
    }

    private fun save() {
        val name = nameField.text.toString().trim()
        val desc = descField.text.toString().trim()
        // The trimmed name must not be empty; nothing is sent otherwise.
        if (name.isEmpty()) { showStatus(false, "Please enter a group name"); return }
        val sendPermission = if (adminOnly.isChecked) "admin" else "all"
        // Hides an earlier error before the new attempt.
        statusBox.visibility = View.GONE
        setBusy(true)
        lifecycleScope.launch {
            try {
                // A newly picked photo is uploaded first; without one the current photo stays.
                val photo = avatarUri?.let { uri ->
                    val info = CloudUpload.describe(this@GroupCreateActivity, uri)
                    // The result, or null with no new photo, is passed to create or update as the
                    // photo.
                    CloudUpload.upload(this@GroupCreateActivity, uri, info.name, info.mime, info.size, me) { }
                }
                val id = editId
                if (id == null) {
                    val created = GroupRepository.create(this@GroupCreateActivity, name, desc, privacy,
                        sendPermission, photo, chosen.keys.toList())
                    Ui.toast(this@GroupCreateActivity, "Group created")
                    // Opens the new group's chat before this screen finishes.
                    GroupChatActivity.open(this@GroupCreateActivity, created)
                } else {
                    GroupRepository.update(this@GroupCreateActivity, id, name, desc, privacy, sendPermission, photo)
                    Ui.toast(this@GroupCreateActivity, "Group updated")
                }
                finish()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (!Ui.handleSessionExpired(this@GroupCreateActivity, e)) {
                    showStatus(false, Net.message(e, if (editId == null) "Couldn't create the group" else "Couldn't save the group"))
                }
            } finally {
                setBusy(false)
            }
        }
    }

    private fun setBusy(busy: Boolean) {
        submit.isEnabled = !busy
        submit.alpha = if (busy) 0.6f else 1f
        // Restores the label that matches the mode after a load or save.
        submit.text = if (busy) "Please wait…" else if (editId == null) "Create group" else "Save changes"
    }

    /** The status box of the sign-in screen: colour and icon follow [success]. */
    private fun showStatus(success: Boolean, message: String) {
        statusBox.setBackgroundResource(
            if (success) R.drawable.status_success_background else R.drawable.status_error_background
        )
        statusIcon.setImageResource(if (success) R.drawable.ic_check_circle else R.drawable.ic_error)
        statusIcon.setColorFilter(
            ContextCompat.getColor(this, if (success) R.color.status_success else R.color.status_error)
        )
        statusText.text = message
        statusBox.visibility = View.VISIBLE
    }

    companion object {
        /** Opens the form for an existing group. */
        fun edit(ctx: Context, groupId: String) {
            // Sets the extra that onCreate reads to switch into edit mode.
            ctx.startActivity(Intent(ctx, GroupCreateActivity::class.java).putExtra("group_id", groupId))
        }
    }
}
