/*
 * Runs at most one video upload at a time on a process-wide coroutine scope and reports its
 * progress through a StateFlow and a notification. start or retry calls run, which sets the
 * Uploading state and posts a progress notification before launching a coroutine that calls
 * VideosRepository.publishVideo on the IO dispatcher. Its progress callback updates the state and,
 * throttled, the notification; the outcome becomes Done or Failed with a fresh sequence number and
 * a result notification under the same id. The fields running, last, seq and _state are shared by
 * every entry point, and cancel and the progress callback take the same lock.
 */
package com.velrotra.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Runs video uploads in the background on an application-wide scope.
 *
 * Drives three feedback channels:
 *  - [state]: process-wide progress (0..100) exposed as a StateFlow.
 *  - Notifications: ongoing progress while uploading, then a result note
 *    (success -> tap to open Videos; failure -> reason). POST_NOTIFICATIONS
 *    is runtime-checked here.
 *  - Bitmap thumbnail: supplied by the caller and threaded through state.
 */
object VideoUploadManager {

    /**
     * Kept in last so that retry can resubmit the same uri, description and thumbnail.
     */
    class Request(val uri: Uri, val description: String, val thumb: Bitmap?)

    /**
     * Every non-idle state carries the request's thumbnail, so a UI can keep showing it from the
     * first progress report through the result.
     */
    sealed class State {
        object Idle : State()
        class Uploading(val pct: Int, val thumb: Bitmap?) : State()
        /** [seq] increments on every completion. */
        class Done(val seq: Int, val videoId: String, val thumb: Bitmap?) : State()
        class Failed(val seq: Int, val message: String, val thumb: Bitmap?) : State()
    }

    /**
     * SupervisorJob keeps one failed upload from cancelling the whole scope, and Main.immediate
     * makes the state writes after withContext run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var running: Job? = null
    private var last: Request? = null
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state
    /**
     * Shared by both outcomes; success and failure each take the next value.
     */
    private var seq = 0

    private const val CH_PROGRESS = "video_upload_progress"
    private const val CH_DONE = "video_upload_done"
    /**
     * Progress and result notifications share this id, so the result replaces the ongoing progress
     * notification and cancel removes whichever one is showing.
     */
    private const val NOTE_ID = 7301

    /**
     * Busy is read from the state, not from running, so the Idle set by cancel or dismiss lets the
     * next start go ahead.
     */
    fun isUploading(): Boolean = _state.value is State.Uploading

    /**
     * Returns false and drops req while an upload is in progress.
     */
    fun start(ctx: Context, req: Request): Boolean {
        if (isUploading()) return false
        last = req
        run(ctx.applicationContext, req)
        return true
    }

    /**
     * Does nothing if no request was ever started or one is still uploading.
     */
    fun retry(ctx: Context) {
        val r = last ?: return
        if (!isUploading()) run(ctx.applicationContext, r)
    }

    /**
     * The lock matches the progress callback's, so a report either lands before Idle is written,
     * and is overwritten, or sees its coroutine inactive and is dropped.
     */
    fun cancel(ctx: Context) {
        synchronized(VideoUploadManager) {
            running?.cancel()
            running = null
            _state.value = State.Idle
            notificationManager(ctx.applicationContext)?.cancel(NOTE_ID)
        }
    }

    /** Clear a finished/failed [State.Done] or [State.Failed] card without retrying
     *  (no-op mid-upload). */
    fun dismiss() {
        if (!isUploading()) _state.value = State.Idle
    }

    /**
     * State and notification are set before the launch, so isUploading is already true when start
     * returns.
     */
    private fun run(app: Context, req: Request) {
        _state.value = State.Uploading(0, req.thumb)
        ensureChannels(app)
        showProgress(app, 0)
        running = scope.launch {
            try {
                // Starting at -1 lets the first report through even when it is 0, and later
                // repeats of the same percentage are skipped.
                var shown = -1
                val id = withContext(Dispatchers.IO) {
                    VideosRepository.publishVideo(app, req.uri, req.description) { pct ->
                        // The file keeps streaming after a cancel; its late reports must not bring
                        // the cancelled upload back.
                        synchronized(VideoUploadManager) {
                            if (pct != shown && isActive) {
                                shown = pct
                                _state.value = State.Uploading(pct, req.thumb)
                                // The state changes on every new percentage, but the notification
                                // only on multiples of 3 and at 99 or above: reports 1 and 2 are
                                // skipped, 3 is posted.
                                if (pct % 3 == 0 || pct >= 99) showProgress(app, pct)
                            }
                        }
                    }
                }
                seq++
                _state.value = State.Done(seq, id, req.thumb)
                // Uses NOTE_ID, replacing the ongoing progress notification.
                showResult(app, "Your video is live", "Tap to watch it on the Videos page", failed = false)
            } catch (e: CancellationException) {
                // Cancellation from cancel is rethrown rather than turned into a Failed state,
                // leaving the Idle state that cancel wrote.
                throw e
            } catch (e: Exception) {
                seq++
                val msg = Net.message(e, "Couldn't upload the video")
                // The message comes from Net.message with a fallback text and is shown both in the
                // state and in the notification.
                _state.value = State.Failed(seq, msg, req.thumb)
                showResult(app, "Video upload failed", msg, failed = true)
            }
        }
    }

    // --- Notifications ------------------------------------------------------

    // Notifications are only posted when POST_NOTIFICATIONS is granted (or not
    // needed below API 33); posting failures are ignored.
    private fun notificationManager(ctx: Context) =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    /**
     * Below API 33 no runtime permission is needed to post notifications.
     */
    private fun canNotify(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    private fun ensureChannels(ctx: Context) {
        // Notification channels exist only from API 26; creating an existing channel again on each
        // upload does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT < 26) return
        val mgr = notificationManager(ctx) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(CH_PROGRESS, "Video uploads", NotificationManager.IMPORTANCE_LOW)
        )
        mgr.createNotificationChannel(
            NotificationChannel(CH_DONE, "Video upload results", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes both notifications share one PendingIntent,
     * which brings an existing MainActivity to the front with openTab set to videos.
     */
    private fun openVideosIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java)
            .putExtra("openTab", "videos")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            ctx,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * At 0 percent the bar is indeterminate until the first real report arrives.
     */
    private fun showProgress(ctx: Context, pct: Int) {
        if (!canNotify(ctx)) return
        val n = NotificationCompat.Builder(ctx, CH_PROGRESS)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Uploading your video")
            .setContentText("$pct%")
            .setProgress(100, pct, pct == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openVideosIntent(ctx))
            .build()
        // A failure to post is swallowed so that it cannot break the upload coroutine.
        runCatching { notificationManager(ctx)?.notify(NOTE_ID, n) }
    }

    /**
     * Not ongoing and auto-cancelled, so a tap both opens the Videos tab and clears it.
     */
    private fun showResult(ctx: Context, title: String, text: String, failed: Boolean) {
        if (!canNotify(ctx)) return
        val n = NotificationCompat.Builder(ctx, CH_DONE)
            .setSmallIcon(
                if (failed) android.R.drawable.stat_notify_error
                else android.R.drawable.stat_sys_upload_done
            )
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openVideosIntent(ctx))
            .build()
        runCatching { notificationManager(ctx)?.notify(NOTE_ID, n) }
    }
}
