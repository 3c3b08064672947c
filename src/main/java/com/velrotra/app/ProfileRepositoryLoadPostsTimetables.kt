/*
 * Fetches timetables rows for the given post ids, returning an empty list without calling fetchIn
 * when there are no ids.
 */
package com.velrotra.app

import org.json.JSONObject

private suspend fun fetchTimetables(ttIds: List<String>, token: String): List<JSONObject> =
    if (ttIds.isEmpty()) emptyList()
    else ProfileRepository.fetchIn("timetables", "post_id,day,subject,time", "post_id", ttIds, token)
