package com.velrotra.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Connectivity helpers.
 *
 * - [isOnline] / [isOfflineError]: let loaders show one clear, friendly
 *   "offline" message instead of raw exceptions when there's no internet.
 * - [install]: shows a slim "You're offline, connect to the internet" banner at
 *   the top of a screen while offline, and reverts it automatically when the
 *   connection returns. Works without touching any layout file.
 */
object Net {

    /**
     * Shown by loaders in place of raw exception text when the failure is a connectivity error.
     */
    const val OFFLINE_MESSAGE = "You're offline. Connect to the internet."

    private val main = Handler(Looper.getMainLooper())

    fun isOnline(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Exception) {
        // A failed capability lookup counts as online, so the banner and offline message appear
        // only when the system positively reports no internet.
        true
    }

    /** True if the throwable (or anything in its cause chain) is a connectivity failure. */
    fun isOfflineError(e: Throwable?): Boolean {
        var cur = e; var depth = 0
        // The depth cap of 6 bounds the walk, so a cause chain that loops back on itself still
        // ends.
        while (cur != null && depth < 6) {
            when (cur) {
                is UnknownHostException, is ConnectException,
                is SocketTimeoutException, is SocketException -> return true
            }
            val m = cur.message ?: ""
            // Catches wrapped resolver failures whose exception type is none of the above.
            if (m.contains("Unable to resolve host", true)) return true
            cur = cur.cause; depth++
        }
        return false
    }

    /** A friendly message for a load failure — "you're offline" if the network is the cause,
     *  otherwise the error's own message, or [fallback] if that is blank or mentions supabase. */
    fun message(e: Throwable, fallback: String): String =
        if (isOfflineError(e)) OFFLINE_MESSAGE
        else (e.message?.takeIf { it.isNotBlank() && !it.contains("supabase", true) } ?: fallback)

    /**
     * Show/hide an offline banner at the top of [activity]. The banner tracks connectivity
     * while the activity is started.
     *
     * [onChange] is invoked on the main thread whenever the network callback reports a
     * change, so the screen can also pause or resume any polling/refresh loops that would
     * otherwise keep firing errors.
     */
    fun install(activity: Activity, onChange: ((online: Boolean) -> Unit)? = null) {
        // The install is silently skipped unless the content view is a FrameLayout and the
        // activity has a lifecycle.
        val content = activity.findViewById<View>(android.R.id.content) as? FrameLayout ?: return
        val owner = activity as? LifecycleOwner ?: return
        // Don't install twice for the same screen.
        if (content.findViewWithTag<View>("net_banner") != null) return
        // The screen's own root view; pushed down while the banner is shown.
        val contentRoot = content.getChildAt(0) ?: return
        val density = activity.resources.displayMetrics.density
        // Example: at density 2.75 this gives 60 px.
        val bannerHeight = (22 * density).toInt()       // content height only, EXCLUDING inset

        val banner = TextView(activity).apply {
            text = "You're offline, connect to the internet"
            setTextColor(Color.WHITE)
            textSize = 12f
            gravity = Gravity.CENTER
            setBackgroundColor(0xFF4A3F6B.toInt())
            visibility = View.GONE
            tag = "net_banner"
            elevation = 8 * density
        }
        // Added on top of the activity content.
        content.addView(
            banner,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                bannerHeight,
                Gravity.TOP
            )
        )

        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        fun apply(online: Boolean) {
            // If the root's params are not FrameLayout params, neither the banner nor the margin
            // changes.
            val lp = contentRoot.layoutParams as? FrameLayout.LayoutParams ?: return
            if (online) {
                banner.visibility = View.GONE
                lp.topMargin = 0
            } else {
                // Pad the banner by whatever part of the status bar overlaps the content view.
                val rootLoc = IntArray(2).also { content.getLocationOnScreen(it) }
                val insetTop = ViewCompat.getRootWindowInsets(content)
                    ?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
                // Only the part of the status bar that overlaps the content view counts. Example:
                // inset 63 with content at y 0 gives 63. Content already starting at y 63 gives 0.
                val sbar = (insetTop - rootLoc[1]).coerceAtLeast(0)
                banner.setPadding(0, sbar, 0, 0)
                val bannerLp = banner.layoutParams
                bannerLp.height = bannerHeight + sbar
                banner.layoutParams = bannerLp
                banner.visibility = View.VISIBLE
                // The margin is the banner's own height only. The sbar padding is not added to it.
                lp.topMargin = bannerHeight   // nudge wrapped content below the banner
            }
            // Reassigning the params makes the new margin take effect in layout.
            contentRoot.layoutParams = lp
        }

        val cb = object : ConnectivityManager.NetworkCallback() {
            // A lost network is rechecked after a short delay before the banner and onChange update.
            override fun onAvailable(network: Network) {
                // View changes and onChange are posted to the main looper because network
                // callbacks do not arrive on the main thread.
                main.post {
                    apply(true)
                    onChange?.invoke(true)
                }
            }
            override fun onLost(network: Network) {
                // The state is re-read after 400 ms instead of assuming offline, since another
                // network may already have become the default.
                main.postDelayed({ val online = isOnline(activity); apply(online); onChange?.invoke(online) }, 400)
            }
        }

        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Callbacks are unregistered while stopped, so the current state is applied on
                // every start.
                apply(isOnline(activity))
                // Register and unregister failures are swallowed. Unregistering a callback that
                // never registered would otherwise throw.
                runCatching { cm?.registerDefaultNetworkCallback(cb) }
            }
            override fun onStop(owner: LifecycleOwner) {
                runCatching { cm?.unregisterNetworkCallback(cb) }
            }
        })
    }
}
