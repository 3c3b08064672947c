package com.velrotra.app

/** Take back a pending invite. */
internal suspend fun GroupInfoActivity.rescindMemberInvite(p: GroupRepository.Person) =
    GroupRepository.rescindInvite(this, groupId, p.id)
