/*
 * Refreshes every 20 seconds, reloading media only on ticks 0, 3, 6 and so on.
 */
package com.velrotra.app

import kotlinx.coroutines.delay

internal suspend fun GroupChatActivity.refreshEveryTwentySeconds() {
    var tick = 0
    while (true) {
        val reloadMedia = tick == 0 || tick % 3 == 0
        refresh(reloadMedia)
        tick++
        delay(20_000)
    }
}
