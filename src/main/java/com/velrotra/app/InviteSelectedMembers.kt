package com.velrotra.app

/** Invites the picked people to this group by their ids. */
internal suspend fun GroupInfoActivity.inviteSelectedMembers(
    picked: List<GroupRepository.Person>
) = GroupRepository.invite(this, groupId, picked.map { it.id })
