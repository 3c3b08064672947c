/*
 * Fetches the status of any chat request that otherId sent to me, passing the query to
 * loadRelationshipRows.
 */
package com.velrotra.app

import org.json.JSONArray

class RelationshipInc(
    private val otherId: String,
    private val me: String,
    private val token: String,
) {
    suspend fun run(): JSONArray {
        return ProfileRepository.loadRelationshipRows(
            token,
            "chat_requests?select=status&sender_id=eq.$otherId&receiver_id=eq.$me",
        )
    }
}
