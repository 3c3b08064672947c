/*
 * Fetches post_media rows for the given posts; the extra order clause returns each post's media by
 * ascending position.
 */
package com.velrotra.app

import org.json.JSONObject

internal suspend fun fetchMedia(ids: List<String>, token: String): List<JSONObject> = OwnProfileRepository.fetchIn("post_media", "post_id,media_url,media_type,position", "post_id", ids, token, "&order=position.asc")
