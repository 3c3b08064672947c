package com.velrotra.app

import org.json.JSONObject

// Only the current user's saved entries of type "post" are fetched.
internal suspend fun fetchSaved(ids: List<String>, token: String, me: PostsRepository.Me): List<JSONObject> =
    ProfileRepository.fetchIn("saved_items", "item_id", "item_id", ids, token,
        "&user_id=eq.${me.id}&item_type=eq.post")
