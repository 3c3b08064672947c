package com.velrotra.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Push notifications: the device's FCM token kept in the signed-in user's `push_tokens` row, an
 * incoming push shown as a notification, and the row dropped again on sign-out.
 */
object PushSetup {

    private const val PREFS = "push"
    private const val KEY_TOKEN = "fcm_token"
    private const val CHANNEL = "velrotra_push"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Remembers [token] on the device and upserts it for the signed-in user (if any). Failures
     *  are ignored: the next start registers the token again. */
    fun saveToken(ctx: Context, token: String) {
        val app = ctx.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
        val userId = SessionStore.userId(app) ?: return
        scope.launch {
            runCatching {
                val body = JSONObject()
                    .put("user_id", userId)
                    .put("token", token)
                    .put("platform", "android")
                    .put("updated_at", Ui.nowIso())
                // One row per device token: a token signed in again under another account moves
                // to that account.
                SupabaseClient.rest(
                    "POST", "push_tokens?on_conflict=token", SessionStore.freshAccessToken(app),
                    body.toString(), "resolution=merge-duplicates,return=minimal",
                )
            }
        }
    }

    /** Drops this device's token row. Call it before the session is cleared: the delete is
     *  authorised with the session's token, read here. */
    fun onSignOut(ctx: Context) {
        val app = ctx.applicationContext
        val token = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null) ?: return
        val access = SessionStore.accessToken(app) ?: return
        scope.launch {
            runCatching {
                SupabaseClient.rest("DELETE", "push_tokens?token=eq.${Uri.encode(token)}", access)
            }
        }
    }

    /** Posts an incoming push. A tap opens [url] when it is a web link, else the notifications
     *  page (over the main screen). Pushes of one [type] are grouped together. */
    fun show(ctx: Context, title: String, body: String, url: String?, type: String?) {
        val app = ctx.applicationContext
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val mgr = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (Build.VERSION.SDK_INT >= 26) {
            mgr.createNotificationChannel(NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val id = (System.currentTimeMillis() and 0x7fffffff).toInt()
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val web = url?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
        val tap = if (web != null) {
            PendingIntent.getActivity(app, id, Intent(Intent.ACTION_VIEW, Uri.parse(web)), flags)
        } else {
            TaskStackBuilder.create(app)
                .addNextIntent(Intent(app, MainActivity::class.java))
                .addNextIntent(Intent(app, NotificationsActivity::class.java))
                .getPendingIntent(id, flags)
        }
        val n = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_velrotra)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(tap)
            .apply { if (!type.isNullOrBlank()) setGroup(type) }
            .build()
        // A failure to post never takes the messaging service down.
        runCatching { mgr.notify(id, n) }
    }
}
