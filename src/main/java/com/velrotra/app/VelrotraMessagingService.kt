/*
 * Relays messaging events to PushSetup: a refreshed token is passed on to be saved, and each
 * incoming message is reduced to a title, a body and optional url and type values before being
 * handed to PushSetup.show.
 */
package com.velrotra.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives push messages and token refreshes. */
class VelrotraMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Store the fresh token.
        PushSetup.saveToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification
        // The notification payload is tried first, then the data payload, then a fixed title. The
        // body falls back to an empty string instead.
        val title = notification?.title ?: message.data["title"] ?: "Velrotra"
        val body = notification?.body ?: message.data["body"] ?: ""
        PushSetup.show(
            applicationContext,
            title,
            body,
            message.data["url"],
            message.data["type"]
        )
    }
}
