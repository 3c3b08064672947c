package com.velrotra.app

import kotlinx.coroutines.delay

/** Refreshes messages every 15s, state every other tick and status every tenth tick. */
internal class PollingLoop(private val activity: ChatActivity) {
    suspend fun run() {
        var tick = 0
        activity.refresh()
        if (tick % 2 == 0) activity.refreshState()
        while (true) {
            if (tick % 10 == 0) activity.refreshStatus()
            tick++
            delay(15_000)
            activity.refresh()
            if (tick % 2 == 0) activity.refreshState()
        }
    }
}
