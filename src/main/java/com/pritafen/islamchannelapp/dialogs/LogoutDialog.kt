/*
 * Asks the user to confirm logout; on Yes it calls the logout endpoint and, if the server accepts,
 * wipes stored auth and profile data and restarts at AuthActivity. No closes the dialog, and back
 * presses or outside taps are ignored.
 */
package com.pritafen.islamchannelapp.dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Button
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.activity.AuthActivity
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.model.authModels.ProfileResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.utils.showErrorMessage
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class LogoutDialog(context: Context) : Dialog(context) {
    /**
     * Must be a MainActivity, because a successful logout casts it in order to finish that
     * activity.
     */
    internal val mContext: Context = context
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.dialog_logout)
        findViewById<Button>(R.id.btnYes).setOnClickListener {
            Api(mContext).authEndpoints().logout()
                .enqueue(object: CustomCallBack<ResponseBody>(mContext) {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        super.onResponse(call, response)
                        // The dialog closes on every reply before the result is checked, so an
                        // error message appears over the screen behind it.
                        dismiss()
                        if (response.isSuccessful) {
                            // Local credentials and profile are cleared only after the server
                            // confirms; AuthActivity is started with FLAG_ACTIVITY_CLEAR_TOP and
                            // the calling MainActivity is finished so it does not stay in the back
                            // stack.
                            AuthResponse.clearAll(mContext, true)
                            ProfileResponse.clearProfile(mContext)
                            val intent = Intent(mContext, AuthActivity::class.java)
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            mContext.startActivity(intent)
                            (mContext as MainActivity).finish()
                        } else {
                            showErrorMessage(mContext, response.errorBody()?.charStream()!!)
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        super.onFailure(call, t)
                        // On failure the dialog just closes and the stored login data stays, so
                        // the user remains signed in.
                        dismiss()
                    }
                })
        }
        findViewById<Button>(R.id.btnNo).setOnClickListener {
            dismiss()
        }
    }
}
