/*
 * install wraps the existing default uncaught-exception handler once, and the wrapper saves the
 * thread name and stack trace under one preferences key before passing the crash on. showIfAny
 * reads that key from an activity and removes it before showing a dialog, so a report is offered
 * at most once. Each crash overwrites the key, so only the latest report is kept.
 */
package com.velrotra.app

import android.app.AlertDialog

/**
 * Saves uncaught-crash reports to SharedPreferences and shows them on the next
 * launch.
 */
object CrashLog {
    private const val PREF = "crashlog"
    private const val KEY = "last"

    fun install(ctx: android.content.Context) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // This stops the handler from wrapping itself when install is called again.
        if (prev is Handler) return
        // The application context is kept because the handler lives as long as the process.
        Thread.setDefaultUncaughtExceptionHandler(Handler(ctx.applicationContext, prev))
    }

    /** Shows a stored crash once, then clears it. */
    fun showIfAny(activity: android.app.Activity) {
        val prefs = activity.getSharedPreferences(PREF, 0)
        val report = prefs.getString(KEY, null) ?: return
        // The key is removed before the dialog shows, so a report is dropped if the activity is
        // already finishing.
        prefs.edit().remove(KEY).apply()
        // Post so the window is attached before we show the dialog.
        activity.window.decorView.post {
            if (activity.isFinishing) return@post
            AlertDialog.Builder(activity)
                .setTitle("The app crashed last time")
                .setMessage(report.take(3500))
                .setPositiveButton("Copy") { _, _ ->
                    val cm = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                            as android.content.ClipboardManager
                    cm.setPrimaryClip(android.content.ClipData.newPlainText("crash", report))
                }
                .setNegativeButton("Close", null)
                .show()
        }
    }

    private class Handler(
        private val app: android.content.Context,
        private val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            try {
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                // commit writes synchronously, which matters because the process may end as soon
                // as the previous handler runs.
                app.getSharedPreferences(PREF, 0).edit()
                    .putString(KEY, "Thread: ${t.name}\n$sw").commit()
            } catch (ignore: Throwable) {}
            previous?.uncaughtException(t, e)
        }
    }
}
