/*
 * Reads the signed-in user's wallet row and up to 200 recent transactions over Supabase REST, sets
 * balance visibility through an RPC, and maps transaction types to labels, icons and money
 * direction. Each network method first gets the user id from SessionStore, throwing before any
 * request when none exists, then fetches a fresh access token and calls SupabaseClient.rest. JSON
 * rows become Wallet and Tx values, with defaults filled in for missing fields.
 */
package com.velrotra.app

import android.content.Context
import java.text.DecimalFormat
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Velrotra Wallet: queries via PostgREST plus the set_balance_hidden RPC.
 * Amounts are in naira.
 */
object WalletRepository {

    data class Wallet(
        val accountNumber: String,
        val balance: Double,
        val totalReceived: Double,
        val totalSent: Double,
        val hidden: Boolean,
        val frozen: Boolean,
        val hasPin: Boolean,
    )

    class Tx(
        val id: String,
        val type: String,            // transfer_out | transfer_in | withdrawal | …
        val amount: Double,
        val status: String,
        val counterparty: String?,
        val note: String?,
        val reference: String?,
        val createdAt: String?,
    )

    // Last-known wallet/history, held in memory and set by callers.
    var cacheWallet: Wallet? = null
    var cacheTx: List<Tx>? = null

    // money direction split
    private val IN_TYPES = setOf(
        "transfer_in", "funding", "live_ticket", "creator_earning", "creator_reward", "refund"
    )

    /**
     * JSONObject.isNull is true for both a missing key and a JSON null, and ifBlank also turns ""
     * or whitespace-only text into null, so callers see one "absent" value for all three cases.
     */
    private fun str(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).ifBlank { null }

    private fun meId(ctx: Context) =
        (SessionStore.userId(ctx)
            ?: throw SupabaseClient.AuthException("SESSION_EXPIRED"))

    /**
     * Missing numbers become 0.0 and a missing account number becomes "". hasPin is true only for
     * a non-blank pin_hash, and the hash itself is not kept in Wallet.
     */
    private fun parse(o: JSONObject) = Wallet(
        accountNumber = str(o, "account_number") ?: "",
        balance = o.optDouble("balance", 0.0),
        totalReceived = o.optDouble("total_received", 0.0),
        totalSent = o.optDouble("total_sent", 0.0),
        hidden = o.optBoolean("balance_hidden", false),
        frozen = o.optBoolean("frozen", false),
        hasPin = str(o, "pin_hash") != null,
    )

    /** null = wallet row still missing after one delayed retry. */
    suspend fun loadWallet(ctx: Context): Wallet? {
        val me = meId(ctx)
        val token = SessionStore.freshAccessToken(ctx)
        return loadWalletOnce(me, token)
            ?: run {
                // The second attempt reuses the token fetched above and waits 800 ms once, so a
                // missing row costs two requests before null is returned.
                delay(800)
                loadWalletOnce(me, token)
            }
    }

    private suspend fun loadWalletOnce(userId: String, token: String): Wallet? {
        val raw = SupabaseClient.rest(
            "GET",
            "wallets?select=*&user_id=eq.$userId&limit=1",
            token,
        )
        val arr = JSONArray(raw)
        // The query asks for limit=1, so only the first row is read. An empty array returns null,
        // which is what makes loadWallet retry.
        if (arr.length() == 0) return null
        return parse(arr.getJSONObject(0))
    }

    // Eye toggle: the hidden state is stored through the set_balance_hidden RPC.
    suspend fun setBalanceHidden(ctx: Context, hidden: Boolean): Boolean {
        val me = meId(ctx)
        val token = SessionStore.freshAccessToken(ctx)
        val raw = SupabaseClient.rest(
            "POST", "rpc/set_balance_hidden", token,
            org.json.JSONObject().put("p_user_id", me).put("p_hidden", hidden).toString(),
        )
        // A JSON object body yields its success flag, or false if that flag is absent. Any body
        // that does not parse as an object counts as success if its text contains "true".
        return try {
            JSONObject(raw).optBoolean("success", false)
        } catch (_: Exception) {
            raw.contains("true")
        }
    }

    suspend fun loadTransactions(ctx: Context): List<Tx> {
        val me = meId(ctx)
        val token = SessionStore.freshAccessToken(ctx)
        // Rows come newest first and are capped at 200, so older history is not fetched.
        val raw = SupabaseClient.rest(
            "GET",
            "wallet_transactions?select=*&user_id=eq.$me" +
                "&order=created_at.desc&limit=200",
            token,
        )
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // id and type fall back to "" through optString, and status falls back to "completed"
            // when the field is missing.
            Tx(
                id = o.optString("id"),
                type = o.optString("type"),
                amount = o.optDouble("amount", 0.0),
                status = o.optString("status", "completed"),
                counterparty = str(o, "counterparty_name"),
                note = str(o, "note"),
                reference = str(o, "reference"),
                createdAt = str(o, "created_at"),
            )
        }
    }

    /**
     * Any type outside IN_TYPES counts as outgoing, including "subscription" and unknown types.
     */
    fun isIncoming(type: String) = type in IN_TYPES

    /**
     * Unknown types are shown as their raw type string.
     */
    fun label(type: String) = when (type) {
        "transfer_in" -> "Received"
        "transfer_out" -> "Sent"
        "funding" -> "Wallet Funding"
        "withdrawal" -> "Withdrawal"
        "creator_earning" -> "Creator Earnings"
        "creator_reward" -> "Creator Reward"
        "live_ticket" -> "Live Class Ticket"
        "refund" -> "Refund"
        "subscription" -> "Subscription Payment"
        else -> type
    }

    // Icon drawable per tx type.
    fun iconRes(type: String) = when (type) {
        "transfer_in" -> R.drawable.ic_dv_arrow_down
        "transfer_out" -> R.drawable.ic_dv_arrow_up
        "funding" -> R.drawable.ic_dv_add
        "withdrawal" -> R.drawable.ic_dv_bank
        "creator_earning" -> R.drawable.ic_dv_star
        "creator_reward" -> R.drawable.ic_dv_trophy
        "live_ticket" -> R.drawable.ic_dv_videocam
        "refund" -> R.drawable.ic_dv_undo
        "subscription" -> R.drawable.ic_dv_star
        else -> R.drawable.ic_dv_dot
    }

    /**
     * Gives at most two decimals and drops trailing zeros: 1000.0 gives "₦1,000" and 1234.567
     * gives "₦1,234.57". Separators follow the default locale.
     */
    fun naira(n: Double): String = "₦" + DecimalFormat("#,##0.##").format(n)
}
