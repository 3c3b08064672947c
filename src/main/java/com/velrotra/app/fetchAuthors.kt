/*
 * Fetches id, name, avatar, initials and verified for the listed creators in one GET, parsed as a
 * JSON array.
 */
package com.velrotra.app

import org.json.JSONArray

internal suspend fun fetchAuthors(creatorIds: ArrayList<String>, token: String): JSONArray {
    val path = "users?select=id,name,avatar_url,initials,verified&id=in.(${VideosRepository.ids(creatorIds)})"
    return JSONArray(SupabaseClient.rest("GET", path, token))
}
