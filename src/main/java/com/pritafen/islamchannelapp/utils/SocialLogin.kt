package com.pritafen.islamchannelapp.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.pritafen.islamchannelapp.activity.AuthActivity
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.events.NotificationCenter
import com.pritafen.islamchannelapp.events.NotificationType
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.ui.ProgressDialog
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Finishes a Google sign-in. The account's server auth code (gso asks for it) goes to the API's
 * token check. As with loginWithFacebook, openMain from the auth screens opens MainActivity signed
 * in, which also finishes them through its "finish_activity" broadcast; over MainActivity or the
 * appeal the current screens are refreshed in place. A cancelled or failed sign-in leaves the user
 * where they were, with the window touchable again.
 */
fun handleSignInResult(context: Context, task: Task<GoogleSignInAccount>, openMain: Boolean) {
    val account = if (task.isSuccessful) task.result else null
    val authCode = account?.serverAuthCode
    if (authCode == null) {
        Log.e("GoogleSignIn", "Sign-in cancelled or failed", task.exception)
        clearFlags(context as? Activity)
        return
    }
    checkSocialToken(
        context,
        Api(context).authEndpoints().loginWithGoogle(AuthEndpoints.LoginWithFacebook(authCode, true)),
        openMain && context is AuthActivity
    )
}

/**
 * Waits for the Facebook login started by the caller. Its access token goes to the API's token
 * check. From the auth screens MainActivity opens; from a dialog over MainActivity or the appeal,
 * that screen is refreshed in place. Cancel and error leave the user where they were.
 */
fun loginWithFacebook(context: Context, callbackManager: CallbackManager, activity: FragmentActivity) {
    LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {
            checkSocialToken(
                context,
                Api(context).authEndpoints()
                    .loginWithFacebook(AuthEndpoints.LoginWithFacebook(result.accessToken.token, true)),
                activity is AuthActivity
            )
        }

        override fun onCancel() {
            clearFlags(activity)
        }

        override fun onError(error: FacebookException) {
            Log.e("FacebookLogin", error.toString())
            CustomToastMessage(context, error.message, false)
            clearFlags(activity)
        }
    })
}

/**
 * Sends a social token check and, when it passes, saves the login as the email login does, sends
 * the device token and goes on: openMain opens MainActivity, otherwise MainActivity's drawer and
 * the OnLoginSuccess observers are refreshed.
 */
private fun checkSocialToken(context: Context, call: Call<AuthResponse>, openMain: Boolean) {
    val dialog = ProgressDialog(context)
    dialog.show()
    call.enqueue(object : CustomCallBack<AuthResponse>(context) {
        override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
            super.onResponse(call, response)
            dialog.dismiss()
            clearFlags(context as? Activity)
            if (response.isSuccessful) {
                response.body()?.saveToSharedPrefs(context)
                sendDeviceToken(context)
                if (openMain) {
                    val intent = Intent(context, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(intent)
                } else {
                    MainActivity.instance?.setUserInfo()
                    NotificationCenter.postNotification(context, NotificationType.OnLoginSuccess, null)
                }
            } else {
                showErrorMessage(context, response.errorBody()?.charStream()!!)
            }
        }

        override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
            super.onFailure(call, t)
            dialog.dismiss()
            clearFlags(context as? Activity)
        }
    })
}

/**
 * Sends this device's push token to the API so the donor can be notified. It runs in the
 * background, so failures are only logged.
 */
fun sendDeviceToken(context: Context) {
    Firebase.messaging.token.addOnCompleteListener { task ->
        val token = if (task.isSuccessful) task.result else null
        if (token == null) {
            Log.e("DeviceToken", "No push token", task.exception)
            return@addOnCompleteListener
        }
        Api(context).authEndpoints()
            .sendDeviceToken(AuthEndpoints.DeviceTokenModel("android", token))
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // Neither body is read, so both are closed to release the connection.
                    response.body()?.close()
                    response.errorBody()?.close()
                    Log.d("DeviceToken", "Sent: " + response.code())
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e("DeviceToken", "Not sent", t)
                }
            })
    }
}
