/*
 * Fetches post_likes rows for the given post ids, selecting post_id and user_id.
 */
package com.velrotra.app

import org.json.JSONObject

private suspend fun fetchLikes(ids: List<String>, token: String): List<JSONObject> =
    ProfileRepository.fetchIn("post_likes", "post_id,user_id", "post_id", ids, token)
