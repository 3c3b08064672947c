/*
 * Fetches at most one id of a message that otherId sent to me, via loadRelationshipRows.
 */
package com.velrotra.app

import org.json.JSONArray

class RelationshipTheirs(
    private val otherId: String,
    private val me: String,
    private val token: String,
) {
    suspend fun run(): JSONArray {
        return ProfileRepository.loadRelationshipRows(
            token,
            "messages?select=id&sender_id=eq.$otherId&receiver_id=eq.$me&limit=1",
        )
    }
}
