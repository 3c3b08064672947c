package com.velrotra.app

/** Realtime comment events: schedules a comment reload unless the event belongs to another class. */
internal class CommentsRealtimeHandler(private val activity: LiveRoomActivity) : (SupabaseRealtime.RealtimeEvent) -> Unit {
    override fun invoke(event: SupabaseRealtime.RealtimeEvent) {
        val rec = event.record
        // Events without a record are not filtered and still trigger a reload.
        if (rec != null && rec.optString("live_class_id") != activity.classId) return
        // Reload scheduling runs on the main thread.
        activity.runOnUiThread { activity.scheduleCommentReload() }
    }
}
