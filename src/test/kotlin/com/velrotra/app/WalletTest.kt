/*
 * Robolectric tests for the wallet screen and its history screen, run against a backend that the
 * helpers reach through rest calls. Each test creates a user, writes the wallet row and its
 * transactions directly with fund and history, and signs in. It then drives the activity's views
 * and checks text, visibility, toasts and stored rows. The first test reaches the wallet through
 * the profile's wallet button, while the others start activities directly.
 * WalletRepository.cacheWallet is read as shared state to tell when a hide or show has been saved,
 * and waitUntil covers every asynchronous load or write.
 */
package com.velrotra.app

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The wallet from the profile header's wallet button, its history, and the rules they
 *  rest on. Balances and transactions are the server's: the service key plays its part. */
@Config(qualifiers = "h1600dp")
class WalletTest : AppTestBase() {

    /**
     * Patches the user's wallet row with the given fields, parses the reply as an array and
     * returns its first object; the first test reads account_number from it.
     */
    private fun fund(u: User, fields: JSONObject): JSONObject =
        JSONArray(rest("PATCH", "wallets?user_id=eq.${u.id}", fields.toString())).getJSONObject(0)

    /** Transactions of [u], oldest first, each a minute after the one before. */
    private fun history(u: User, vararg tx: Pair<String, Double>, extra: (Int) -> JSONObject = { JSONObject() }) {
        // Backdates the first transaction by an hour so every row lies in the past; with ten rows,
        // index 9 falls at 60 - 9 = 51 minutes ago.
        val t0 = System.currentTimeMillis() - 3_600_000
        // All rows go in one POST; extra(i) supplies per-row fields such as counterparty, note or
        // reference, and type, amount and time are put on top of it.
        rest("POST", "wallet_transactions", JSONArray(tx.mapIndexed { i, (type, amount) ->
            extra(i).put("user_id", u.id).put("type", type).put("amount", amount)
                .put("created_at", java.time.Instant.ofEpochMilli(t0 + i * 60_000L).toString())
        }).toString())
    }

    /**
     * The button may appear only after the profile loads, so it waits for it; the click must
     * launch WalletActivity, which the test then starts itself from the recorded intent.
     */
    private fun openFromProfile(): WalletActivity {
        val m = main("profile")
        waitUntil("the wallet button") { m.findViewById<View>(R.id.walletBtn) != null }
        m.findViewById<View>(R.id.walletBtn)!!.performClick()
        val intent = nextStarted(m)!!
        assertEquals(WalletActivity::class.java.name, intent.component!!.className)
        return start(intent)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Idles after the click so handlers and posted work finish before the assertions run.
     */
    private fun View.tap(id: Int) { findViewById<View>(id)!!.performClick(); idle() }
    /**
     * Collects the txTitle of every row in txList in display order, which is newest first.
     */
    private fun rowTitles(v: View) = v.findViewById<LinearLayout>(R.id.txList)!!.let { l ->
        (0 until l.childCount).map { l.getChildAt(it).text(R.id.txTitle) } }

    @Test
    fun walletButtonShowsBalanceTotalsAndTheLastTransactionsHidesTheBalanceAndCopiesTheAccount() {
        val me = newUser()
        // The balance equals received minus sent: 20000 - 7499.5 = 12500.5.
        val w = fund(me, JSONObject().put("balance", 12500.5).put("total_received", 20000).put("total_sent", 7499.5))
        history(me, "funding" to 5000.0, "transfer_out" to 1200.0, "live_ticket" to 300.0, "withdrawal" to 1000.0,
            "creator_reward" to 250.0, "subscription" to 1500.0, "refund" to 100.0, "transfer_in" to 2000.0,
            "creator_earning" to 75.0, "transfer_out" to 450.0) { i ->
            if (i == 9) JSONObject().put("counterparty_name", "Chidi Obi").put("note", "Lunch").put("reference", "VT-0009") else JSONObject()
        }
        signIn(me)
        val a = openFromProfile()
        val root = a.window.decorView
        // Waits for both the formatted balance and at least one row, since the wallet and its
        // transactions may arrive separately.
        waitUntil("the wallet") { root.text(R.id.balanceAmount) == "₦12,500.5" && rowTitles(root).isNotEmpty() }
        assertEquals("₦20,000", root.text(R.id.totalReceived)); assertEquals("₦7,499.5", root.text(R.id.totalSent))
        assertEquals(w.getString("account_number"), root.text(R.id.acctNumber))
        assertEquals(View.GONE, root.findViewById<View>(R.id.frozenBanner)!!.visibility)
        // The eight newest, newest first.
        assertEquals(listOf("Sent", "Creator Earnings", "Received", "Refund", "Subscription Payment", "Creator Reward", "Withdrawal", "Live Class Ticket"), rowTitles(root))
        val first = root.findViewById<LinearLayout>(R.id.txList)!!.getChildAt(0)
        // Type transfer_out gives a minus sign and "To" the counterparty, and index 9 was written
        // 51 minutes before now.
        assertEquals("-₦450", first.text(R.id.txAmount)); assertEquals("To Chidi Obi · 51m ago", first.text(R.id.txSub))
        first.performClick(); idle()
        assertTrue(texts(lastDialog()).containsAll(listOf("-₦450", "Sent", "completed", "To", "Chidi Obi", "Note", "Lunch", "Reference", "VT-0009")))

        // Hide and show the balance; the server keeps the choice.
        root.tap(R.id.eyeBtn)
        assertEquals("₦••••••", root.text(R.id.balanceAmount))
        // The masked text shows at once, but the test waits for the cached wallet to record the
        // choice before checking the server row.
        waitUntil("hidden saved") { WalletRepository.cacheWallet!!.hidden }
        assertEquals(1, rows("wallets?user_id=eq.${me.id}&balance_hidden=eq.true").length())
        root.tap(R.id.eyeBtn)
        waitUntil("shown saved") { !WalletRepository.cacheWallet!!.hidden }
        assertEquals(1, rows("wallets?user_id=eq.${me.id}&balance_hidden=eq.false").length())
        assertEquals("₦12,500.5", root.text(R.id.balanceAmount))

        root.tap(R.id.copyBtn)
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(w.getString("account_number"), clip.getItemAt(0).text.toString())
        assertEquals("Copied", root.text(R.id.copyBtn))
        // The Copied label must revert to Copy within 1.8 seconds of idle time.
        idle(1_800)
        assertEquals("Copy", root.text(R.id.copyBtn))

        // Fund, Send and Withdraw say they are coming.
        root.tap(R.id.qaSend)
        assertEquals("Sending money is coming in the next update", ShadowToast.getTextOfLatestToast())
        root.tap(R.id.seeAll)
        assertEquals(WalletHistoryActivity::class.java.name, nextStarted(a)!!.component!!.className)
    }

    @Test
    fun historyChipsFilterByDirectionAndType() {
        val me = newUser()
        history(me, "funding" to 5000.0, "transfer_out" to 1200.0, "live_ticket" to 300.0, "withdrawal" to 1000.0,
            "creator_reward" to 250.0, "subscription" to 1500.0, "transfer_in" to 2000.0)
        signIn(me)
        val h = start<WalletHistoryActivity>()
        val root = h.window.decorView
        waitUntil("the history") { rowTitles(root).size == 7 }
        fun chip(label: String, vararg titles: String) {
            clickText(root, label)
            assertEquals(titles.toList(), rowTitles(root))
            // The empty view must show exactly when a chip matches no rows.
            assertEquals(titles.isEmpty(), root.findViewById<View>(R.id.empty)!!.isShown)
        }
        // Incoming covers transfer_in, creator_reward, live_ticket and funding; newest first gives
        // indexes 6, 4, 2 and 0.
        chip("Incoming", "Received", "Creator Reward", "Live Class Ticket", "Wallet Funding")
        chip("Outgoing", "Subscription Payment", "Withdrawal", "Sent")
        chip("Live Classes", "Live Class Ticket")
        chip("Withdrawals", "Withdrawal")
        // No refund transaction exists, so the list is empty and the empty view shows.
        chip("Refunds")
        chip("All", "Received", "Subscription Payment", "Creator Reward", "Withdrawal", "Live Class Ticket", "Sent", "Wallet Funding")
    }

    @Test
    fun aRefusedHideRollsBackAndAFrozenWalletBlocksSendAndWithdraw() {
        val me = newUser()
        fund(me, JSONObject().put("balance", 800).put("frozen", true))
        signIn(me)
        val a = start<WalletActivity>()
        val root = a.window.decorView
        waitUntil("the wallet") { root.text(R.id.balanceAmount) == "₦800" && "No transactions yet" in texts(root) }
        assertTrue(root.findViewById<View>(R.id.frozenBanner)!!.isShown)
        // A frozen wallet dims the withdraw action to this alpha, yet a tap still answers with a
        // toast.
        assertEquals(0.45f, root.findViewById<View>(R.id.qaWithdraw)!!.alpha)
        root.tap(R.id.qaWithdraw)
        assertEquals("Your wallet is disabled", ShadowToast.getTextOfLatestToast())
        root.tap(R.id.qaFund)
        assertEquals("Funding is coming in the next update", ShadowToast.getTextOfLatestToast())

        // The server no longer has the wallet: the hidden balance comes back with a note.
        rest("DELETE", "wallets?user_id=eq.${me.id}")
        // With the row deleted the visibility update fails, so the screen masks the balance first
        // and then restores it.
        root.findViewById<View>(R.id.eyeBtn)!!.performClick()
        assertEquals("₦••••••", root.text(R.id.balanceAmount))
        waitUntil("the rollback") { root.text(R.id.balanceAmount) == "₦800" }
        assertEquals("Could not update balance visibility. Try again.", ShadowToast.getTextOfLatestToast())
        // The cached wallet is restored as well, not left hidden.
        assertFalse(WalletRepository.cacheWallet!!.hidden)
        // Reopened, the last wallet stays on screen while the load finds none, even after its retry.
        val again = start<WalletActivity>().window.decorView
        // The cached wallet shows immediately, before any load completes.
        assertEquals("₦800", again.text(R.id.balanceAmount))
        // Each poll idles 800 ms so the delayed retry gets to run; the toast must appear once the
        // retry also finds no wallet.
        waitUntil("the retry") { idle(800); ShadowToast.getTextOfLatestToast() == "Could not load wallet. Try again shortly." }
        assertEquals("₦800", again.text(R.id.balanceAmount))
    }
}
