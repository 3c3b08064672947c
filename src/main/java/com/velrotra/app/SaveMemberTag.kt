package com.velrotra.app

/** Sets a member's tag in this group. */
internal suspend fun GroupInfoActivity.saveMemberTag(p: GroupRepository.Person, tag: String) =
    GroupRepository.setMemberTag(this, groupId, p.id, tag)
