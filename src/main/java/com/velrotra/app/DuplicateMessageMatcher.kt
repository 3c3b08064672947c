package com.velrotra.app

import kotlin.math.abs

/** True if [fresh] holds a message of mine with the same content and reply target sent within a minute of it. */
internal class DuplicateMessageMatcher(
    private val fresh: List<GroupRepository.Msg>,
    private val activity: GroupChatActivity
) : (GroupRepository.Msg) -> Boolean {
    override fun invoke(t: GroupRepository.Msg): Boolean =
        fresh.any { a ->
            a.senderId == activity.me &&
                a.content == t.content &&
                a.replyToId == t.replyToId &&
                abs(a.time - t.time) < 60_000L
        }
}
