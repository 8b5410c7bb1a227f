package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Stand-in for Firebase Cloud Messaging's service (see FirebaseMessaging): the app's subclass
 * receives each push message through onMessageReceived and new tokens through onNewToken.
 */
abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
