package com.velrotra.app

import kotlinx.coroutines.launch

/**
 * "Clear all": removes the visible notifications from the local list, re-renders,
 * deletes them from the repository in the background and shows a toast.
 */
internal class ClearAllAction(
    private val visible: List<NotificationsRepository.Notif>,
    private val activity: NotificationsActivity,
) : () -> Unit {
    override fun invoke() {
        val ids = visible.map { it.id }
        val gone = ids.toSet()
        activity.all = activity.all.filter { it.id !in gone }
        activity.render()
        // The list is already filtered and rendered before this runs, so a failed delete never
        // brings the cleared items back on screen.
        activity.scope.launch { ClearAllDeleter(activity, ids)() }
        PeopleUi.toast(activity, "Cleared")
    }
}
