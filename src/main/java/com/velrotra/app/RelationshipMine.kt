/*
 * Fetches at most one id of a message that me sent to otherId, via loadRelationshipRows.
 */
package com.velrotra.app

import org.json.JSONArray

class RelationshipMine(
    private val me: String,
    private val otherId: String,
    private val token: String,
) {
    suspend fun run(): JSONArray {
        return ProfileRepository.loadRelationshipRows(
            token,
            "messages?select=id&sender_id=eq.$me&receiver_id=eq.$otherId&limit=1",
        )
    }
}
