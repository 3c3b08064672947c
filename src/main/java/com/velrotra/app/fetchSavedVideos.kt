/*
 * Fetches the video ids that me has saved, among the videos that vIn filters.
 */
package com.velrotra.app

import org.json.JSONArray

internal suspend fun fetchSavedVideos(me: String, vIn: String, token: String): JSONArray {
    // vIn follows item_id= directly, so it must carry its own filter operator.
    val path = "saved_items?select=item_id&user_id=eq.$me&item_type=eq.video&item_id=$vIn"
    return JSONArray(SupabaseClient.rest("GET", path, token))
}
