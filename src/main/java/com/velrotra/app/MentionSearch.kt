/*
 * Waits briefly, then searches group members matching a mention query. It puts an "All" entry
 * first when the query fits, and shows at most six hits at the mention's position.
 */
package com.velrotra.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun GroupChatActivity.searchAndShowMentions(
    query: String,
    group: GroupRepository.GroupInfo,
    pos: Pair<Int, String>
) {
    try {
        // The pause lets a newer keystroke cancel this search before it runs.
        delay(180)
        // A failed search becomes an empty list, but cancellation is rethrown.
        val hits = runCatching { GroupRepository.searchMentions(this, groupId, query) }.getOrElse { if (it is CancellationException) throw it; emptyList() }
        val withAll = ArrayList(hits)
        // For example, "Al" adds the entry, while "ally" does not.
        if ("all".startsWith(query.lowercase())) {
            withAll.add(
                0,
                GroupRepository.MentionHit(
                    "group_all",
                    groupId,
                    "All",
                    "Notify everyone in ${group.name}",
                    null
                )
            )
        }
        showMentionHits(withAll.take(6), pos.first)
    } catch (e: Exception) {
        // Any other error is dropped silently.
        if (e is CancellationException) throw e
    }
}
