// Stand-in for play-services-auth's GoogleSignIn: makes the client and reads the sign-in screen's
// result Intent into an account. No result or no "email" extra means the user cancelled, and the
// Task fails with an ApiException (SIGN_IN_CANCELLED). Without a "serverAuthCode" extra the code
// is "google:<email>" (the form the stub API's Google token check takes).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    internal const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    private const val TAG = "GoogleSignInStandIn"
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email")
        if (data == null || email.isNullOrEmpty()) {
            Log.i(TAG, "sign-in cancelled")
            return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        }
        Log.i(TAG, "signed in as $email")
        return Tasks.forResult(
            GoogleSignInAccount(
                data.getStringExtra("id"),
                email,
                data.getStringExtra("displayName"),
                data.getStringExtra("serverAuthCode") ?: "google:$email"
            )
        )
    }
}
