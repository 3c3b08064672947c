/*
 * Fetches the status of any chat request that me sent to otherId, passing the query to
 * loadRelationshipRows.
 */
package com.velrotra.app

import org.json.JSONArray

class RelationshipOut(
    private val me: String,
    private val otherId: String,
    private val token: String,
) {
    suspend fun run(): JSONArray {
        return ProfileRepository.loadRelationshipRows(
            token,
            "chat_requests?select=status&sender_id=eq.$me&receiver_id=eq.$otherId",
        )
    }
}
