/*
 * Shows the signed-in user's wallet transactions as a list that a row of tappable chips filters.
 * It starts from the repository's cached list when there is one, so rows can appear before the
 * network request ends. The fresh result then replaces both the cache and the local list, and the
 * screen redraws. setFilter records the chosen key and restyles the chips, and render rebuilds
 * every row from all and filter on each call.
 */
package com.velrotra.app

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.velrotra.app.databinding.ActivityWalletHistoryBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class WalletHistoryActivity : AppCompatActivity() {
    private lateinit var binding: ActivityWalletHistoryBinding

    private var all: List<WalletRepository.Tx> = WalletRepository.cacheTx ?: emptyList()
    /**
     * Marks whether data exists yet, which is separate from an empty list: until the load succeeds
     * with no cache, render draws nothing and leaves the empty message untouched.
     */
    private var loaded = WalletRepository.cacheTx != null
    private var filter = "all"

    // key = transaction `type`, except the all/incoming/outgoing groups.
    private val filters = listOf(
        "all" to "All",
        "incoming" to "Incoming",
        "outgoing" to "Outgoing",
        "funding" to "Funding",
        "live_ticket" to "Live Classes",
        "creator_reward" to "Rewards",
        "withdrawal" to "Withdrawals",
        "subscription" to "Subscriptions",
        "refund" to "Refunds"
    )
    /**
     * Filled once in onCreate, keyed by filter key; setFilter walks it to restyle every chip.
     */
    private val chips = HashMap<String, TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no user id the activity closes before the binding is inflated, so nothing below
        // runs.
        if (SessionStore.userId(this) == null) { finish(); return }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        binding = ActivityWalletHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowCompat.getInsetsController(window, binding.root).isAppearanceLightStatusBars = false

        val density = resources.displayMetrics.density
        // Padding is recomputed from base dp plus the bar insets on each dispatch, so the header
        // clears the status bar and the body clears the navigation bar; at density 2.0 with a 48px
        // status bar, the header's top padding is 24 + 48 = 72px.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.header.setPadding(
                (12 * density).toInt(), (12 * density).toInt() + sb.top,
                (12 * density).toInt(), (12 * density).toInt()
            )
            binding.body.setPadding(
                (16 * density).toInt(), 0, (16 * density).toInt(),
                (32 * density).toInt() + sb.bottom
            )
            insets
        }
        binding.backBtn.setOnClickListener { finish() }

        // Build filter chips once.
        for ((key, label) in filters) {
            val chip = TextView(this).apply {
                text = label
                textSize = 12.5f
                setTypeface(this.typeface, Typeface.BOLD)
                setPadding((15 * density).toInt(), (8 * density).toInt(), (15 * density).toInt(), (8 * density).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * density).toInt() }
                setOnClickListener { setFilter(key) }
            }
            binding.chipRow.addView(chip)
            chips[key] = chip
        }
        // Must follow chip creation so the styling loop reaches every chip; it also renders any
        // cached rows at once.
        setFilter("all")

        lifecycleScope.launch {
            try {
                val fresh = WalletRepository.loadTransactions(this@WalletHistoryActivity)
                all = fresh
                WalletRepository.cacheTx = fresh
                loaded = true
                render()
            } catch (e: Exception) {
                // Rethrown so that cancelling the coroutine when the activity is destroyed is not
                // reported as a load failure.
                if (e is CancellationException) throw e
                // When the session handler does not take the error, a toast is shown and any
                // cached rows stay on screen.
                if (!Ui.handleSessionExpired(this@WalletHistoryActivity, e))
                    Ui.toast(this@WalletHistoryActivity, "Couldn't load history")
            }
        }
    }

    private fun setFilter(key: String) {
        filter = key
        for ((k, chip) in chips) {
            val active = k == key
            chip.setBackgroundResource(if (active) R.drawable.wallet_chip_active_bg else R.drawable.wallet_chip_bg)
            chip.setTextColor(Color.parseColor(if (active) "#FFFFFF" else "#C7B2FF"))
        }
        render()
    }

    private fun render() {
        val out = binding.txList
        out.removeAllViews()
        if (!loaded) return

        // Incoming and outgoing split on isIncoming, so each transaction lands in exactly one of
        // them; other keys need an exact type match.
        val list = when (filter) {
            "all" -> all
            "incoming" -> all.filter { WalletRepository.isIncoming(it.type) }
            "outgoing" -> all.filter { !WalletRepository.isIncoming(it.type) }
            else -> all.filter { it.type == filter }
        }
        val isEmpty = list.isEmpty()
        binding.empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        for (t in list) {
            out.addView(WalletTxUi.row(layoutInflater, out, t) { WalletTxUi.showDetail(this, t) })
        }
    }
}
