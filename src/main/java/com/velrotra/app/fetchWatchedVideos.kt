package com.velrotra.app

import org.json.JSONArray

/**
 * Fetches the watch rows of me for videos that match vIn, each with its completed flag.
 */
internal suspend fun fetchWatchedVideos(me: String, vIn: String, token: String): JSONArray {
    val path = "video_watches?select=video_id,completed&user_id=eq.$me&video_id=$vIn"
    return JSONArray(SupabaseClient.rest("GET", path, token))
}
