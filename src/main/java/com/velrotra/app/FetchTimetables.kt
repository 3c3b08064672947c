/*
 * Fetches timetables rows for the given posts; an empty id list returns an empty list without
 * calling fetchIn.
 */
package com.velrotra.app

import org.json.JSONObject

internal suspend fun fetchTimetables(ids: List<String>, token: String): List<JSONObject> = if (ids.isEmpty()) emptyList() else OwnProfileRepository.fetchIn("timetables", "post_id,day,subject,time", "post_id", ids, token)
