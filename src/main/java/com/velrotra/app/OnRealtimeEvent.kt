/*
 * Any realtime event refreshes requests on the UI thread if bound.
 */
package com.velrotra.app

internal fun EveryoneFragment.onRealtimeEvent(@Suppress("UNUSED_PARAMETER") ev: SupabaseRealtime.RealtimeEvent) {
    activity?.runOnUiThread { if (_binding != null) refreshRequests() }
}
