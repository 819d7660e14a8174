package com.pritafen.islamchannelapp.network

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Button
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.activity.AuthActivity
import com.pritafen.islamchannelapp.dialogs.UpdateDialog
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.model.authModels.ProfileResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Only a 403 is acted on here; other codes, including errors, do nothing unless a subclass handles
 * them.
 */
open class CustomCallBack<T>(private val context: Context) : Callback<T> {

    override fun onResponse(
        call: Call<T>, response: Response<T>
    ) {

        // A 403 means the session is no longer valid: sign out and return to login
        if (response.code() == 403) {
            AuthResponse.clearAll(context, true)
            ProfileResponse.clearProfile(context)
            val intent = Intent(context, AuthActivity::class.java)
            intent.putExtra("login", true)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The context must be an Activity (any screen); the cast below throws for any other
            // context.
            context.startActivity(intent)
            (context as Activity).finish()
        }

    }

    /**
     * Nothing is shown once the activity is finishing or destroyed. Errors other than offline ones
     * need an Activity context.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        if ((context as? Activity)?.run { isFinishing || isDestroyed } == true) return
        if (t is NoConnectivityException) {
            // The message here is always "No Internet Connection".
            val dialog = UpdateDialog(context, t.message, context.getString(R.string.ok))
            dialog.show()
            dialog.findViewById<Button>(R.id.btnYes).setOnClickListener {
                dialog.dismiss()
            }
        } else {
            val dialog = UpdateDialog(context, t.message, context.getString(R.string.ok))
            if (!(context as Activity).isFinishing) {
                dialog.show()
                dialog.findViewById<Button>(R.id.btnYes).setOnClickListener {
                    dialog.dismiss()
                }
            }
        }
    }

}
