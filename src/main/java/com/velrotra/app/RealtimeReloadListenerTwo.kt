/*
 * Realtime event handler that ignores the event's contents and asks the group screen to schedule a
 * reload.
 */
package com.velrotra.app

class RealtimeReloadListenerTwo(private val activity: GroupInfoActivity) : Function1<SupabaseRealtime.RealtimeEvent, Unit> {
    override fun invoke(it: SupabaseRealtime.RealtimeEvent) = activity.scheduleReload()
}
