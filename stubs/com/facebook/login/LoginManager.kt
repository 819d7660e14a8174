// Stand-in for the Facebook SDK's LoginManager. logInWithReadPermissions starts Facebook's login
// screen for result under Facebook's login request code (64206); whoever plays that screen (e.g.
// a test) answers RESULT_OK with extras "access_token" (and optionally "user_id",
// "application_id", "granted_permissions" as a String ArrayList). The CallbackManager then calls
// the registered callback: onSuccess with the token, onCancel for any other answer.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl

/**
 * Plays Facebook login by starting an Intent to com.facebook.katana under request code 64206;
 * unlike the SDK, it never calls onError or sets the current access token, so any answer that is
 * not RESULT_OK with a token reaches onCancel.
 */
class LoginManager private constructor() {

    private var requestedPermissions: Set<String> = emptySet()

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>?) {
        activity.startActivityForResult(loginIntent(permissions), LOGIN_REQUEST_CODE)
    }

    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>?) {
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(loginIntent(permissions), LOGIN_REQUEST_CODE)
    }

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        if (callbackManager !is CallbackManagerImpl) {
            throw FacebookException("Unexpected CallbackManager, please use the provided Factory.")
        }
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, CallbackManagerImpl.Callback { resultCode, data ->
            val token = data?.getStringExtra("access_token")
            if (resultCode == Activity.RESULT_OK && data != null && !token.isNullOrEmpty()) {
                // When the answer lists no granted permissions, every requested one counts as
                // granted and none as denied.
                val granted = data.getStringArrayListExtra("granted_permissions")?.toSet()
                    ?: requestedPermissions
                Log.i(TAG, "login succeeded")
                callback?.onSuccess(
                    LoginResult(
                        AccessToken(
                            token,
                            data.getStringExtra("application_id") ?: "",
                            data.getStringExtra("user_id") ?: "",
                            granted
                        ),
                        granted,
                        requestedPermissions - granted
                    )
                )
            } else {
                Log.i(TAG, "login cancelled")
                callback?.onCancel()
            }
            true
        })
    }

    private fun loginIntent(permissions: Collection<String>?): Intent {
        requestedPermissions = permissions?.toSet() ?: emptySet()
        Log.i(TAG, "login started for $requestedPermissions")
        return Intent(ACTION_LOGIN)
            .setPackage("com.facebook.katana")
            .putStringArrayListExtra("permissions", ArrayList(requestedPermissions))
    }

    companion object {
        private const val TAG = "FacebookLoginStandIn"
        private const val ACTION_LOGIN = "com.facebook.katana.ProxyAuth"
        private const val LOGIN_REQUEST_CODE = 64206
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
