/*
 * Fetches profile fields for the given author ids, matched on id; unlike fetchTimetables, an empty
 * id list still goes to fetchIn.
 */
package com.velrotra.app

import org.json.JSONObject

internal suspend fun fetchUsers(authorIds: List<String>, token: String): List<JSONObject> = OwnProfileRepository.fetchIn("users", "id,name,school,school_id,class,department,avatar_url,initials,is_system_account,creator_mode", "id", authorIds, token)
