/*
 * Full-screen dialog that takes a nine-character activation code for the given email and sends it
 * to the account activation endpoint. On success it stores the returned auth data and announces
 * the login. A resend link asks the server for a new code and replaces token with the one in the
 * reply. Both requests show the shared top-level progressDialog, which onCreate replaces with a
 * new instance, and every callback hides it again. The Done button is the only caller of
 * sendActivationCode, and it stays disabled while that request is in flight.
 */
package com.pritafen.islamchannelapp.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.events.NotificationCenter
import com.pritafen.islamchannelapp.events.NotificationType
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.model.authModels.SubmitEmailResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.pritafen.islamchannelapp.utils.showErrorMessage
import com.poovam.pinedittextfield.LinePinField
import com.poovam.pinedittextfield.PinField
import retrofit2.Call
import retrofit2.Response

/**
 * Back-key and outside-touch cancelling are turned off below, so only Cancel, a successful
 * activation or a failed request closes the dialog.
 */
class ConfirmCodeDialog(context: Context, val email: String, var token:String) : Dialog(context) {
    val mContext = context
    private lateinit var authEndpoints: AuthEndpoints
    private var code: String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_confirm_code)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        authEndpoints = Api(mContext).authEndpoints()
        progressDialog = ProgressDialog(mContext)

        // Underlines the invalid-code label by adding the flag to the existing paint flags instead
        // of replacing them.
        findViewById<TextView>(R.id.code_invalid).paintFlags = findViewById<TextView>(R.id.code_invalid).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Once every pin cell is filled, any earlier length error is cleared.
        findViewById<LinePinField>(R.id.lineField).onTextCompleteListener = (object : PinField.OnTextCompleteListener {
            override fun onTextComplete(enteredText: String): Boolean {
                findViewById<TextView>(R.id.codeError).text = ""
                return true
            }
        })
        findViewById<Button>(R.id.btnDone).setOnClickListener {
            code = findViewById<LinePinField>(R.id.lineField).text.toString()
            // Exactly nine characters are required; a shorter entry, such as six, only shows the
            // length error and sends nothing.
            if (code?.length!=9) {
              findViewById<TextView>(R.id.codeError).text=mContext.getString(R.string.code_length_error2)
            }else{
                findViewById<TextView>(R.id.codeError).text=""
                sendActivationCode()
            }
        }

        findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }
        findViewById<LinearLayout>(R.id.resend).setOnClickListener {
            resendCode()
        }
    }


    private fun sendActivationCode() {
        progressDialog.show()
        val btnDone = findViewById<Button>(R.id.btnDone)
        // Disabled so that repeated taps cannot send the same code twice; the error and failure
        // branches both turn it back on.
        btnDone.isEnabled=false
        authEndpoints.activateAccount(AuthEndpoints.ActivateAccount(email,code!!)).enqueue(object : CustomCallBack<AuthResponse>(mContext) {
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                super.onResponse(call, response)
                progressDialog.dismiss()
                if (response.isSuccessful) {
                    // The response is stored before MainActivity and the OnLoginSuccess listeners
                    // are told. If instance is null, only the notification goes out.
                    response.body()?.saveToSharedPrefs(mContext)

                    MainActivity.instance?.setUserInfo()
                    NotificationCenter.postNotification(mContext, NotificationType.OnLoginSuccess, null)
                    dismiss()
                } else {
                    // A rejected code empties the pin field so the user starts over, and then the
                    // server's error body is shown.
                    findViewById<LinePinField>(R.id.lineField).text?.clear()
                    showErrorMessage(mContext, response.errorBody()?.charStream()!!)
                    btnDone.isEnabled=true
                }
            }
            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                super.onFailure(call, t)
                // A transport failure closes the whole dialog instead of leaving it open for
                // another try.
                dismiss()
                progressDialog.dismiss()
                btnDone.isEnabled=true
            }
        })
    }
    private fun resendCode() {
        findViewById<LinePinField>(R.id.lineField).clearComposingText()
        progressDialog.show()
        authEndpoints.submitEmail(AuthEndpoints.ResendCode(email)).enqueue(object : CustomCallBack<SubmitEmailResponse>(mContext) {
            override fun onResponse(call: Call<SubmitEmailResponse>, response: Response<SubmitEmailResponse>) {
                super.onResponse(call, response)
                progressDialog.dismiss()
                if (response.isSuccessful) {
                    CustomToastMessage(mContext, response.body()?.message, true)
                    // The new token replaces the one passed to the constructor; the error branch
                    // leaves the old token in place.
                    token = response.body()?.data?.token!!
                } else {
                    showErrorMessage(mContext, response.errorBody()?.charStream()!!)
                }
            }

            override fun onFailure(call: Call<SubmitEmailResponse>, t: Throwable) {
                super.onFailure(call, t)
                progressDialog.dismiss()
            }
        })
    }

}
