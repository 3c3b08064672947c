package com.velrotra.app

import org.json.JSONArray

/**
 * Returns video_id and user_id for each video_likes row that matches vIn.
 */
internal suspend fun fetchVideoLikes(vIn: String, token: String): JSONArray {
    val path = "video_likes?select=video_id,user_id&video_id=$vIn"
    return JSONArray(SupabaseClient.rest("GET", path, token))
}
