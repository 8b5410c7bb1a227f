package com.google.firebase.iid

/**
 * Stand-in for Firebase Instance ID's result (see FirebaseInstanceId).
 */
interface InstanceIdResult {
    val token: String
}
