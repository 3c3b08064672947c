/*
 * Handles realtime events for this room's class record, ending the class or otherwise refreshing
 * stats on the UI thread.
 */
package com.velrotra.app

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class ClassStatusRealtimeHandler(private val activity: LiveRoomActivity) : (SupabaseRealtime.RealtimeEvent) -> Unit {
    override fun invoke(event: SupabaseRealtime.RealtimeEvent) {
        // Events with no record are ignored entirely.
        val rec = event.record ?: return
        if (rec.optString("id") != activity.classId) return
        if (rec.optString("status") == "ended") activity.runOnUiThread { activity.onClassEnded() }
        else activity.runOnUiThread { activity.lifecycleScope.launch { activity.refreshStats() } }
    }
}
