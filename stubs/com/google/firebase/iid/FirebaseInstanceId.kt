// Stand-in for Firebase Instance ID, a Google service that can't be had here: the token is a
// random one made on this device, once per run.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task

import java.util.UUID

class FirebaseInstanceId private constructor() {
    /**
     * Complete at once; the real task waits on the server.
     */
    val instanceId = Task(InstanceIdResult(UUID.randomUUID().toString()))

    companion object {
        private val instance = FirebaseInstanceId()

        fun getInstance() = instance
    }
}

class InstanceIdResult(val token: String)
