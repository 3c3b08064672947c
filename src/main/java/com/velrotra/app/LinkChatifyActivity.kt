package com.velrotra.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Chatify starts this for a result and gets back a token_hash from Velrotra, or an error
 * message. It has no UI and finishes as soon as the link request completes.
 */
class LinkChatifyActivity : Activity() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The only caller we serve is Chatify, identified by the calling package name.
        if (callingActivity?.packageName != CHATIFY_PACKAGE) {
            finishWith(token = null, error = "Only Chatify can use this.")
            return
        }

        // A Velrotra session is required before a link can be requested.
        if (!SessionStore.hasSession(this)) {
            finishWith(
                token = null,
                error = "Open Velrotra and sign in first, then try again.",
            )
            return
        }

        scope.launch {
            try {
                val accessToken = SessionStore.freshAccessToken(this@LinkChatifyActivity)
                val tokenHash = SupabaseClient.requestChatifyLink(accessToken)
                finishWith(token = tokenHash, error = null)
            } catch (e: CancellationException) {
                // Let coroutine cancellation propagate.
                throw e
            } catch (e: SupabaseClient.AuthException) {
                val message = if (e.message == "SESSION_EXPIRED") {
                    "Your Velrotra session expired. Open Velrotra and sign in again."
                } else {
                    e.message ?: "Could not link Chatify."
                }
                finishWith(token = null, error = message)
            } catch (e: Exception) {
                finishWith(token = null, error = "No connection. Check your internet and try again.")
            }
        }
    }

    private fun finishWith(token: String?, error: String?) {
        if (token != null) {
            setResult(RESULT_OK, Intent().putExtra("token_hash", token))
        } else {
            setResult(RESULT_CANCELED, Intent().putExtra("error", error))
        }
        finish()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val CHATIFY_PACKAGE = "com.chatify.app"
    }
}
