package com.velrotra.app

import kotlinx.coroutines.delay

// Light poll for new posts every 90 seconds. Skips the check while hidden.
    suspend fun PostsFragment.pollForNew() {
        // Loops until the calling coroutine is cancelled. delay is where cancellation takes
        // effect.
        while (true) {
            if (!isHidden) checkNew()
            delay(90_000L)
        }
    }
