package com.google.firebase.messaging

/**
 * Stand-in for Firebase Cloud Messaging's message (see FirebaseMessaging): the sender and the
 * data payload.
 */
class RemoteMessage(val from: String?, val data: Map<String, String>)
