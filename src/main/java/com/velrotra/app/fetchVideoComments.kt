package com.velrotra.app

import org.json.JSONArray

/**
 * Returns one video_id entry per video_comments row that matches vIn, so callers can count
 * comments per video.
 */
internal suspend fun fetchVideoComments(vIn: String, token: String): JSONArray {
    val path = "video_comments?select=video_id&video_id=$vIn"
    return JSONArray(SupabaseClient.rest("GET", path, token))
}
