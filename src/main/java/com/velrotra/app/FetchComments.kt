/*
 * Fetches comments rows for the given post ids, passing post_id both as the field list and as the
 * match key.
 */
package com.velrotra.app

import org.json.JSONObject

internal suspend fun fetchComments(ids: List<String>, token: String): List<JSONObject> = OwnProfileRepository.fetchIn("comments", "post_id", "post_id", ids, token)
