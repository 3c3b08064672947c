/*
 * Suspending body that refreshes the group screen by calling its load method.
 */
package com.velrotra.app

import kotlinx.coroutines.CoroutineScope

class ScheduleReloadBlock(private val activity: GroupInfoActivity) {
    suspend fun invoke(s: CoroutineScope) {
                activity.load()
            }
}
