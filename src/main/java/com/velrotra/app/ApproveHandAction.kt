/*
 * When invoked, passes the row's userId and "approved" to the activity's respond.
 */
package com.velrotra.app

class ApproveHandAction(
    private val activity: LiveRoomActivity,
    private val row: LiveRepository.HandRow
) : () -> Unit {
    override fun invoke() { activity.respond(row.userId, "approved") }
}
