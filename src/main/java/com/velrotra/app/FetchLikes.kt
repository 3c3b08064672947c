/*
 * Fetches post_likes rows with post and user ids, matched on post_id against the given ids.
 */
package com.velrotra.app

import org.json.JSONObject

internal suspend fun fetchLikes(ids: List<String>, token: String): List<JSONObject> = OwnProfileRepository.fetchIn("post_likes", "post_id,user_id", "post_id", ids, token)
