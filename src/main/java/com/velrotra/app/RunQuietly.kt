package com.velrotra.app

import java.util.concurrent.CancellationException

/**
 * Runs [block] and ignores any exception it throws, except cancellation, which is rethrown.
 */
internal suspend fun runQuietly(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        // Swallowing cancellation would keep a cancelled coroutine running its caller's code.
        if (e is CancellationException) throw e
    }
}
