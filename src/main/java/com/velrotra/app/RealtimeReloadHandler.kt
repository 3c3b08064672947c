package com.velrotra.app

import org.json.JSONObject

// Filters realtime events to the current group, then schedules a reload;
// membership, group and join-request changes ask for a full reload.
internal class RealtimeReloadHandler(
    private val table: String,
    private val activity: GroupChatActivity,
) : (SupabaseRealtime.RealtimeEvent) -> Unit {
    override fun invoke(event: SupabaseRealtime.RealtimeEvent) {
        val record: JSONObject? = event.record ?: event.oldRecord
        // A groups row identifies its group by id; every other table uses group_id.
        val recordGroupId = record?.optString(if (table == "groups") "id" else "group_id") ?: ""
        // Only events for a known, different group are dropped; a missing record or empty id still
        // reloads.
        if (record != null && recordGroupId.isNotEmpty() && recordGroupId != activity.groupId) {
            return
        }
        activity.scheduleReload(table == "group_members" || table == "groups" || table == "group_join_requests")
    }
}
