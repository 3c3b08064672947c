/*
 * Fetches post_media rows for the given post ids, adding an order=position.asc suffix so media
 * comes back sorted by position.
 */
package com.velrotra.app

import org.json.JSONObject

private suspend fun fetchMedia(ids: List<String>, token: String): List<JSONObject> =
    ProfileRepository.fetchIn("post_media", "post_id,media_url,media_type,position", "post_id", ids, token, "&order=position.asc")
