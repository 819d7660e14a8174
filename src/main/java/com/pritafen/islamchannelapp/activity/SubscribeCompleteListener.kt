package com.pritafen.islamchannelapp.activity

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Logs how a messaging topic subscription ended. Used without parentheses, so it is an object.
 */
object SubscribeCompleteListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            Log.d("SubscribeTopic", "Topic subscription succeeded")
        } else {
            Log.e("SubscribeTopic", "Topic subscription failed", task.exception)
        }
    }
}
