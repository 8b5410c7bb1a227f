package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

/**
 * Stand-in for Firebase Cloud Messaging (a cloud service, not rebuilt here; the real one needs the
 * Firebase project's configuration). No server can be reached, so subscribing fails.
 */
class FirebaseMessaging private constructor() {

    fun subscribeToTopic(topic: String): Task<Void?> {
        return Tasks.forException(IOException("SERVICE_NOT_AVAILABLE: $topic"))
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
