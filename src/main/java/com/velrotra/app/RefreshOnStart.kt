/*
 * Flushes the outbox first, then reloads the messages, then the state, in that order.
 */
package com.velrotra.app

internal suspend fun refreshOnStart(activity: ChatActivity) {
    activity.flushOutbox()
    activity.refresh()
    activity.refreshState()
}
