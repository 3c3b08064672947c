package com.velrotra.app

/** Admin & owner rights policy. */
object GroupRights {
  const val OWNER_COLOR = "#FFC857"
  const val ADMIN_COLOR = "#6EE7A8"

  // Rights that can be granted to an admin.
  const val CHANGE_INFO = "change_info"
  const val DELETE_MESSAGES = "delete_messages"
  const val BAN_USERS = "ban_users"
  const val INVITE_USERS = "invite_users"
  const val EDIT_TAGS = "edit_tags"
  /**
   * Each pair is a right key, as looked up in adminRights, and its label.
   */
  val ADMIN_RIGHTS = listOf(
    CHANGE_INFO to "Change Group Info", DELETE_MESSAGES to "Delete Messages",
    BAN_USERS to "Ban Users", INVITE_USERS to "Invite Users",
    EDIT_TAGS to "Edit Member Tags"
  )
  // Permissions of a plain member.
  const val SEND_MESSAGES = "send_messages"
  const val SEND_MEDIA = "send_media"
  /**
   * Keys are the ones restricted() looks up in memberPerms.
   */
  val MEMBER_PERMS = listOf(SEND_MESSAGES to "Send Messages", SEND_MEDIA to "Send Media")

  /** The group's creator is its owner. */
  fun isOwner(info: GroupRepository.GroupInfo?, userId: String) =
      info != null && info.createdBy == userId

  /** Owner, or an admin holding the right. Only an explicitly false right denies
   *  an admin; a missing one allows. */
  fun has(info: GroupRepository.GroupInfo?, me: GroupRepository.Member?, right: String): Boolean {
    // A non-active member gets no rights, even the group's creator.
    if (me == null || me.status != "active") return false
    if (isOwner(info, me.person.id)) return true          // owner always has every right
    if (me.role != "admin") return false
    return me.adminRights[right] ?: true                  // missing key ⇒ default rights stay on
  }

  /** An active member currently denied a permission (explicitly false, not expired).
   *  Only members with the "member" role can be restricted. */
  fun restricted(me: GroupRepository.Member?, perm: String, now: Long = System.currentTimeMillis()): Boolean {
    if (me == null || me.role != "member" || me.status != "active") return false  // admin/owner control
    if (me.memberPerms[perm] ?: true) return false            // allowed
    // restrictedUntil of 0 means no end; otherwise the denial lapses once now passes it.
    return me.restrictedUntil == 0L || me.restrictedUntil > now  // expired ⇒ auto-restored
  }

  class Tag(val text: String, val color: String)

  /** The tag of an active member. Owner > admin > custom tag. */
  fun tagOf(info: GroupRepository.GroupInfo?, m: GroupRepository.Member?): Tag? {
    if (m == null || m.status != "active") return null
    /**
     * A blank or whitespace-only tag counts as none, so admins fall back to "Admin".
     */
    val t = m.tag?.trim().orEmpty()
    return when {
      // Ownership is checked before role, so an owner never shows an admin or custom tag.
      isOwner(info, m.person.id) -> Tag("Owner", OWNER_COLOR)
      m.role == "admin" -> Tag(t.ifEmpty { "Admin" }, ADMIN_COLOR)
      t.isNotEmpty() -> Tag(t, MEMBER_TAG_COLOR)
      else -> null
    }
  }

  const val MEMBER_TAG_COLOR = "#B9A8E8"

  /** Day and time label for the end of a restriction. */
  fun until(ms: Long): String = GroupUi.dayLabel(ms) + ", " + GroupUi.clock(ms)
}
