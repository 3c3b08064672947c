/*
 * Builds the two views of a wallet transaction: a list row inflated from ItemWalletTxBinding and a
 * bottom sheet assembled in code. Both call WalletRepository.isIncoming once, and that one flag
 * picks the sign, the colour and the From/To wording, while WalletRepository.naira formats every
 * amount. The row is only built and returned, so placing it and reacting to its click are left to
 * the caller. The sheet is created, filled and shown in one call, and its date line appears only
 * when parseMillis can read the timestamp.
 */
package com.velrotra.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrotra.app.databinding.ItemWalletTxBinding
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Shared rendering for wallet transactions: the list row and the detail sheet. */
object WalletTxUi {

    /** status -> chip text colour + tint colour. Unknown statuses use the red scheme. */
    private fun statusColors(status: String): Pair<Int, Int> = when (status) {
        "completed" -> Color.parseColor("#2ECC71") to Color.parseColor("#262ECC71")
        "pending"   -> Color.parseColor("#FFC107") to Color.parseColor("#26FFC107")
        else        -> Color.parseColor("#FF4D4D") to Color.parseColor("#26FF4D4D")
    }

    /** Inflate one transaction row into [parent]. Caller adds/clears; this only builds. */
    fun row(inflater: LayoutInflater, parent: ViewGroup, tx: WalletRepository.Tx, onClick: () -> Unit): View {
        // Passing false sizes the row against parent's layout params without attaching it, which
        // is why the returned root still has to be added somewhere to appear.
        val b = ItemWalletTxBinding.inflate(inflater, parent, false)
        val v = b.root
        // This one flag drives the icon background, the tint, the amount sign and the From/To
        // prefix below, so they always flip together for a given tx.type.
        val cin = WalletRepository.isIncoming(tx.type)

        b.txIcon.apply {
            setImageResource(WalletRepository.iconRes(tx.type))
            setBackgroundResource(if (cin) R.drawable.wallet_icon_in_bg else R.drawable.wallet_icon_out_bg)
            setColorFilter(Color.parseColor(if (cin) "#2ECC71" else "#FF4D4D"))
        }
        b.txTitle.text = WalletRepository.label(tx.type)

        val ago = NotificationsActivity.timeAgo(tx.createdAt)
        // For example, an incoming transaction with counterparty X reads "From X · " plus the
        // relative time; with a null counterparty the subtitle is only the relative time.
        b.txSub.text =
            if (tx.counterparty != null) "${if (cin) "From" else "To"} ${tx.counterparty} · $ago" else ago

        b.txAmount.apply {
            // The sign comes only from the direction flag, never from the amount itself.
            text = (if (cin) "+" else "-") + WalletRepository.naira(tx.amount)
            setTextColor(Color.parseColor(if (cin) "#2ECC71" else "#FF4D4D"))
        }

        // The status text is shown as it is, and any value other than exactly completed or
        // pending, including another letter case, gets the else colours.
        val (tc, bg) = statusColors(tx.status)
        b.txStatus.apply {
            text = tx.status; setTextColor(tc); setBackgroundColor(bg)
        }

        // The caller's callback is wrapped because it takes no View argument.
        v.setOnClickListener { onClick() }
        return v
    }

    /** Epoch millis from the first 19 chars of an ISO-8601 UTC string, or null. */
    private fun parseMillis(iso: String?): Long? {
        // A value shorter than 19 characters returns null here instead of failing in substring
        // below.
        if (iso.isNullOrBlank() || iso.length < 19) return null
        return try {
            // SimpleDateFormat keeps mutable parse state, so a new instance per call avoids
            // sharing one between callers.
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            // Only the first 19 characters are read, so fractional seconds and any zone suffix are
            // ignored and the clock time is taken as UTC; a parse failure falls into the catch and
            // yields null.
            f.parse(iso.substring(0, 19))?.time
        } catch (_: Exception) { null }
    }

    /** Detail bottom sheet for a single transaction. */
    fun showDetail(act: Activity, tx: WalletRepository.Tx) {
        // Converts dp to pixels, truncating: dp(20) at density 2.0 gives 40 px, and at 1.5 gives
        // 30 px.
        val d = act.resources.displayMetrics.density
        fun dp(i: Int) = (i * d).toInt()
        val cin = WalletRepository.isIncoming(tx.type)
        val dlg = BottomSheetDialog(act)
        val root = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0E0818"))
            setPadding(dp(20), dp(20), dp(20), dp(28))
        }

        root.addView(TextView(act).apply {
            text = (if (cin) "+" else "-") + WalletRepository.naira(tx.amount)
            setTextColor(Color.parseColor(if (cin) "#2ECC71" else "#FF4D4D"))
            textSize = 30f; setTypeface(typeface, Typeface.BOLD); gravity = android.view.Gravity.CENTER
        })
        root.addView(TextView(act).apply {
            text = WalletRepository.label(tx.type)
            setTextColor(Color.parseColor("#C7B2FF")); textSize = 14f
            gravity = android.view.Gravity.CENTER
            setPadding(0, dp(4), 0, dp(14))
        })

        // Adds one two-column row to root: a fixed 96 dp label column, and a value column of zero
        // width and weight 1 that fills the rest.
        fun line(label: String, value: String) {
            root.addView(LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(10), 0, dp(10))
                addView(TextView(act).apply {
                    text = label; setTextColor(Color.parseColor("#80FFFFFF")); textSize = 13f
                    layoutParams = LinearLayout.LayoutParams(dp(96), ViewGroup.LayoutParams.WRAP_CONTENT)
                })
                addView(TextView(act).apply {
                    text = value; setTextColor(Color.WHITE); textSize = 14f
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
            })
        }

        // Rows appear in the order of these calls, and each optional field adds nothing when it is
        // null.
        line("Status", tx.status)
        val millis = parseMillis(tx.createdAt)
        // The date uses the device's default locale and time zone, medium date with short time,
        // and the line is left out when parsing returned null.
        if (millis != null) line("Date", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis)))
        line("Amount", WalletRepository.naira(tx.amount))
        tx.counterparty?.let { line(if (cin) "From" else "To", it) }
        tx.note?.let { line("Note", it) }
        tx.reference?.let { line("Reference", it) }

        // The content is set before show so the sheet opens already filled.
        dlg.setContentView(root); dlg.show()
    }
}
