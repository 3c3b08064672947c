package com.velrotra.app

/** Reloads the group screen whenever a realtime event arrives. */
class RealtimeReloadListener(private val activity: GroupInfoActivity) : Function1<SupabaseRealtime.RealtimeEvent, Unit> {
    /**
     * The event's content is ignored; any event only schedules a reload.
     */
    override fun invoke(it: SupabaseRealtime.RealtimeEvent) = activity.scheduleReload()
}
