/*
 * Runs a single refresh, full or partial as requested.
 */
package com.velrotra.app

internal suspend fun GroupChatActivity.scheduledRefresh(full: Boolean) {
    refresh(full)
}
