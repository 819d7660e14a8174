// Stand-in for play-services-wallet's AutoResolveHelper: when the task completes, delivers its
// outcome to the activity's onActivityResult under the given request code (RESULT_OK with the
// result in the Intent, RESULT_CANCELED when cancelled, RESULT_ERROR with the status otherwise).
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task

object AutoResolveHelper {
    const val RESULT_ERROR = 1
    private const val EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status"

    @JvmStatic
    fun <TResult : AutoResolvableResult> resolveTask(task: Task<TResult>, activity: Activity, requestCode: Int) {
        task.addOnCompleteListener { completed ->
            if (activity.isDestroyed) return@addOnCompleteListener
            val data = Intent()
            val exception = completed.exception
            val resultCode = when {
                completed.isSuccessful -> {
                    completed.result?.putIntoIntent(data)
                    Activity.RESULT_OK
                }
                exception is ApiException && exception.statusCode == CommonStatusCodes.CANCELED ->
                    Activity.RESULT_CANCELED
                else -> {
                    data.putExtra(
                        EXTRA_STATUS,
                        Status((exception as? ApiException)?.statusCode ?: CommonStatusCodes.INTERNAL_ERROR)
                    )
                    RESULT_ERROR
                }
            }
            // Activity.onActivityResult is protected; the system would call it, so call it likewise.
            Activity::class.java.getDeclaredMethod(
                "onActivityResult",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Intent::class.java
            ).apply { isAccessible = true }
                .invoke(activity, requestCode, resultCode, data)
        }
    }
}
