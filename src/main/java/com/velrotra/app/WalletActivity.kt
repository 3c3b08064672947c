/*
 * Shows the signed-in user's wallet: the balance card, frozen state and up to eight recent
 * transactions. It paints whatever WalletRepository already has cached, then refreshes wallet and
 * transactions in parallel, writing each result back to both the activity fields and the
 * repository cache before re-rendering. The wallet and txs fields are the single state read by
 * renderWallet, renderTx, toggleHidden, copyAccount and frozenBlocked. Balance hiding is applied
 * on screen first and rolled back if the server call fails.
 */
package com.velrotra.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.velrotra.app.databinding.ActivityWalletBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * The user's wallet screen.
 *
 * Header with back/history actions, a balance card (₦ balance with a hide
 * toggle, account number, Fund/Send/Withdraw quick row, received/sent totals)
 * and the recent-transactions feed beneath. Fund/Send/Withdraw only show a
 * "coming in the next update" note; Send/Withdraw are blocked while frozen.
 */
class WalletActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWalletBinding

    /**
     * Starts from the shared cache so a revisit shows the last known balance at once; null means
     * nothing is known yet and renderWallet shows "₦–".
     */
    private var wallet: WalletRepository.Wallet? = WalletRepository.cacheWallet
    private var txs: List<WalletRepository.Tx> = WalletRepository.cacheTx ?: emptyList()
    /**
     * True whenever a cached list exists, even an empty one, so renderTx skips the "Loading…" note
     * and shows the cached rows or "No transactions yet" straight away.
     */
    private var txLoaded: Boolean = WalletRepository.cacheTx != null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no stored user id the screen closes before inflating; returning here keeps the
        // lateinit binding from being touched.
        if (SessionStore.userId(this) == null) { finish(); return }

        // Draw edge-to-edge under a transparent status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT

        binding = ActivityWalletBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val insetsController = WindowCompat.getInsetsController(window, binding.root)
        insetsController.isAppearanceLightStatusBars = false
        val d = resources.displayMetrics.density

        // Paddings are rebuilt from the current insets on each pass, so they never stack. For
        // example, at density 2 with a 48px status bar, the header top is 48 + 24 = 72px, and the
        // content bottom clears the navigation bar by 32dp.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, ins ->
            val sb = ins.getInsets(WindowInsetsCompat.Type.systemBars())
            // the header keeps the 12dp rhythm below the status bar
            binding.header.setPadding((12 * d).toInt(), sb.top + (12 * d).toInt(),
                (12 * d).toInt(), (12 * d).toInt())
            binding.content.setPadding((16 * d).toInt(), 0, (16 * d).toInt(),
                sb.bottom + (32 * d).toInt())
            ins
        }

        binding.backBtn.setOnClickListener { finish() }
        binding.historyBtn.setOnClickListener { openHistory() }
        binding.qaHistory.setOnClickListener { openHistory() }
        binding.seeAll.setOnClickListener { openHistory() }

        binding.eyeBtn.setOnClickListener { toggleHidden() }
        binding.copyBtn.setOnClickListener { copyAccount() }

        binding.qaFund.setOnClickListener {
            Ui.toast(this, "Funding is coming in the next update")
        }
        binding.qaSend.setOnClickListener {
            if (frozenBlocked()) return@setOnClickListener
            Ui.toast(this, "Sending money is coming in the next update")
        }
        binding.qaWithdraw.setOnClickListener {
            if (frozenBlocked()) return@setOnClickListener
            Ui.toast(this, "Withdrawals are coming in the next update")
        }

        binding.refresh.setColorSchemeResources(R.color.accent)
        binding.refresh.setProgressBackgroundColorSchemeColor(0xFF1F1B2E.toInt())
        binding.refresh.setOnRefreshListener { load() }

        // Cached state is painted first so the screen is never blank while load() fetches fresh
        // data.
        renderWallet(); renderTx()
        load()
    }

    private fun frozenBlocked(): Boolean {
        if (wallet?.frozen == true) {
            Ui.toast(this, "Your wallet is disabled")
            return true
        }
        return false
    }

    private fun openHistory() = startActivity(Intent(this, WalletHistoryActivity::class.java))

    private fun load() {
        lifecycleScope.launch {
            // Wallet and transactions load independently; one failing doesn't cancel the other.
            supervisorScope {
                // Both requests start together; with supervisorScope a failure in one does not
                // cancel the other, and await rethrows that failure into the matching catch below.
                val w = async { WalletRepository.loadWallet(this@WalletActivity) }
                val t = async { WalletRepository.loadTransactions(this@WalletActivity) }

                launch {
                    try {
                        val wl = w.await()
                        // A null wallet is a soft failure, so the cached wallet stays on screen
                        // and only a toast is shown.
                        if (wl == null) {
                            Ui.toast(this@WalletActivity, "Could not load wallet. Try again shortly.")
                        } else {
                            wallet = wl
                            WalletRepository.cacheWallet = wl
                            renderWallet()
                        }
                    } catch (e: Exception) {
                        // Cancellation is rethrown so leaving the screen stops the coroutine
                        // instead of toasting an error.
                        if (e is CancellationException) throw e
                        // The generic toast is shown only when handleSessionExpired returns false
                        // for this exception.
                        if (!Ui.handleSessionExpired(this@WalletActivity, e))
                            Ui.toast(this@WalletActivity, "Couldn't load your wallet")
                    }
                }
                launch {
                    try {
                        val list = t.await()
                        txs = list
                        WalletRepository.cacheTx = list
                        txLoaded = true
                        renderTx()
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        if (!Ui.handleSessionExpired(this@WalletActivity, e))
                            Ui.toast(this@WalletActivity, "Couldn't load transactions")
                    }
                }
            }
            // Reached only after supervisorScope has waited for both child jobs, so the
            // pull-to-refresh spinner stops once wallet and transactions have both settled.
            binding.refresh.isRefreshing = false
        }
    }

    private fun renderWallet() {
        val w = wallet ?: run { binding.balanceAmount.text = "₦–"; return }
        binding.balanceAmount.text =
            if (w.hidden) "₦••••••" else WalletRepository.naira(w.balance)
        binding.eyeBtn.setImageResource(
            if (w.hidden) R.drawable.ic_dv_eye_off else R.drawable.ic_dv_eye,
        )
        // A blank account number shows as dots, and copyAccount then declines to copy it.
        binding.acctNumber.text = w.accountNumber.ifBlank { "••••••••••" }
        binding.totalReceived.text = WalletRepository.naira(w.totalReceived)
        binding.totalSent.text = WalletRepository.naira(w.totalSent)

        binding.frozenBanner.visibility = if (w.frozen) View.VISIBLE else View.GONE
        // Send and Withdraw are dimmed but still clickable; their click handlers go through
        // frozenBlocked, which shows the disabled toast.
        val a = if (w.frozen) 0.45f else 1f
        binding.qaSend.alpha = a
        binding.qaWithdraw.alpha = a
    }

    private fun renderTx() {
        val col = binding.txList
        col.removeAllViews()
        // Keep "Loading…" up until the first fetch actually resolves, so
        // "No transactions yet" isn't shown before the list is known.
        if (!txLoaded) {
            val note = TextView(this).apply {
                text = "Loading…"
                setTextColor(Color.parseColor("#80FFFFFF"))
                textSize = 13f
            }
            col.addView(note); return
        }
        if (txs.isEmpty()) {
            val note = TextView(this).apply {
                text = "No transactions yet"
                gravity = Gravity.CENTER
                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_dv_receipt_lg, 0, 0)
                compoundDrawablePadding = (10 * resources.displayMetrics.density).toInt()
                compoundDrawableTintList = ColorStateList.valueOf(Color.parseColor("#4DFFFFFF"))
                setTextColor(Color.parseColor("#80FFFFFF")); textSize = 14f
                setPadding(0, (28 * resources.displayMetrics.density).toInt(), 0, 0)
            }
            col.addView(note); return
        }
        // Only the first eight transactions appear here; each row opens its own detail view, and
        // the full list lives in WalletHistoryActivity.
        txs.take(8).forEach { tx ->
            col.addView(WalletTxUi.row(layoutInflater, col, tx) { WalletTxUi.showDetail(this@WalletActivity, tx) })
        }
    }

    // -- visibility toggle --

    private var toggleBusy = false

    /**
     * The update is optimistic. If the balance is shown, one tap switches it to "₦••••••" at once.
     * The saved pre-toggle wallet is put back if setBalanceHidden returns false or throws.
     */
    private fun toggleHidden() {
        val w = wallet ?: return
        // Taps are ignored while a request is in flight, so two requests with opposite values
        // can't race each other.
        if (toggleBusy) return
        toggleBusy = true

        val next = !w.hidden
        wallet = w.copy(hidden = next); renderWallet()
        lifecycleScope.launch {
            val ok = try {
                WalletRepository.setBalanceHidden(this@WalletActivity, next)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                false
            }
            toggleBusy = false
            if (ok) {
                // The cache is written only on success, so a failed toggle never leaks into other
                // screens.
                WalletRepository.cacheWallet = wallet
            } else {
                wallet = w; renderWallet()
                Ui.toast(this@WalletActivity, "Could not update balance visibility. Try again.")
            }
        }
    }

    private fun copyAccount() {
        // Does nothing when no wallet is loaded or the number is blank.
        val acc = wallet?.accountNumber?.takeIf { it.isNotBlank() } ?: return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Account number", acc))
        binding.copyBtn.text = "Copied"
        // The label reverts to "Copy" after 1800 ms; repeated taps each post their own reset.
        binding.copyBtn.postDelayed({ binding.copyBtn.text = "Copy" }, 1800)
    }

}
