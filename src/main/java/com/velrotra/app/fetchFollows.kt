/*
 * Returns the creator_id rows of the creators, from creatorIds, whom me follows.
 */
package com.velrotra.app

import org.json.JSONArray

internal suspend fun fetchFollows(me: String, creatorIds: ArrayList<String>, token: String): JSONArray {
    // Creators that me does not follow simply produce no row.
    val path = "creator_follows?select=creator_id&follower_id=eq.$me&creator_id=in.(${VideosRepository.ids(creatorIds)})"
    return JSONArray(SupabaseClient.rest("GET", path, token))
}
