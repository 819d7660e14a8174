// Stand-in for Firebase Cloud Messaging (no Google backend here): topic subscriptions are kept in
// memory and logged; the registration token is generated once per process. Both answer through
// completed play-services Tasks.
package com.google.firebase.messaging

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging internal constructor() {

    /** Topics subscribed to so far. */
    val subscribedTopics: MutableSet<String> = linkedSetOf()

    private val registrationToken: String by lazy {
        UUID.randomUUID().toString().replace("-", "") + ":APA91b" +
            UUID.randomUUID().toString().replace("-", "")
    }

    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        require(topic.matches(Regex("[a-zA-Z0-9-_.~%]{1,900}"))) { "Invalid topic name: $topic" }
        subscribedTopics.add(topic)
        Log.i(TAG, "subscribed to $topic")
        return Tasks.forResult<Void>(null)
    }

    internal companion object {
        const val TAG = "FirebaseMessagingStandIn"
        val instance = FirebaseMessaging()
    }
}
