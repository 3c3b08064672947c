/*
 * Fetches rows from the comments table for the given post ids through fetchIn.
 */
package com.velrotra.app

import org.json.JSONObject

private suspend fun fetchComments(ids: List<String>, token: String): List<JSONObject> =
    ProfileRepository.fetchIn("comments", "post_id", "post_id", ids, token)
