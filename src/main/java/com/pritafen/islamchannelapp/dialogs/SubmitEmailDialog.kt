/*
 * Shows a full-screen dialog that collects an email address, checks it against EMAIL_PATTERN and
 * submits it through the auth endpoint. Tapping Next reads and validates the field. A match calls
 * sendRegisterRequest, which shows the shared progressDialog, disables Next and enqueues the
 * request. On success the dialog shows the server message, closes itself and opens
 * ConfirmCodeDialog with the email and the returned token. On an error response it shows the error
 * body and enables Next again. The click handler must assign email before sendRegisterRequest
 * reads it.
 */
package com.pritafen.islamchannelapp.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.pritafen.islamchannelapp.EMAIL_PATTERN
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.model.authModels.SubmitEmailResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.pritafen.islamchannelapp.utils.showErrorMessage

import retrofit2.Call
import retrofit2.Response

class SubmitEmailDialog(val mContext: Context) : Dialog(mContext) {
    /**
     * Assigned only in the Next click handler, so the request and ConfirmCodeDialog both receive
     * exactly the text that passed validation.
     */
    private lateinit var email: String
    private lateinit var authEndpoints: AuthEndpoints

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_submit_email)
        // The transparent background removes the default dialog frame, and MATCH_PARENT stretches
        // the window across the whole screen.
        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Neither the back key nor an outside touch closes the dialog. Only Cancel, a successful
        // reply or a failed call dismisses it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        authEndpoints = Api(mContext).authEndpoints()
        // progressDialog is a shared top-level variable. sendRegisterRequest replaces it again
        // before showing it.
        progressDialog = ProgressDialog(mContext)

        findViewById<Button>(R.id.btnNext).setOnClickListener {
            email = findViewById<EditText>(R.id.edtEmail).text.toString()
            // Input that fails the pattern is split by emptiness: empty text gets the 'required'
            // message and anything else gets the 'valid' message. A match clears any earlier
            // error.
            if (EMAIL_PATTERN.matcher(email).matches()) {
                findViewById<TextView>(R.id.emailError).text = ""
                sendRegisterRequest()
            } else if(email.isEmpty()){
                findViewById<TextView>(R.id.emailError).text = context.getString(R.string.email_required)
            }else if(!EMAIL_PATTERN.matcher(email).matches()){
                findViewById<TextView>(R.id.emailError).text = context.getString(R.string.email_valid)
            }
        }
        findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }
    }

    private fun sendRegisterRequest() {
        progressDialog = ProgressDialog(mContext)
        progressDialog.show()
        // Next stays disabled until the call returns, so repeated taps cannot enqueue duplicate
        // requests.
        findViewById<Button>(R.id.btnNext).isEnabled = false

        authEndpoints = Api(mContext).authEndpoints()
        // The email travels in an AuthEndpoints.ResendCode request body.
        val call: Call<SubmitEmailResponse> = authEndpoints.submitEmail(AuthEndpoints.ResendCode(email))
        call.enqueue(object : CustomCallBack<SubmitEmailResponse>(mContext) {
            override fun onResponse(
                call: Call<SubmitEmailResponse>,
                response: Response<SubmitEmailResponse>) {
                // Calling super first lets CustomCallBack run its own handling before this dialog
                // reacts.
                super.onResponse(call, response)
                progressDialog.dismiss()
                if (response.isSuccessful) {
                    CustomToastMessage(mContext, response.body()?.message, true)
                    // This dialog closes before ConfirmCodeDialog is shown, so the two dialogs are
                    // not on screen together.
                    dismiss()
                    val confirmCode = ConfirmCodeDialog(context, email, response.body()?.data?.token!!)
                    confirmCode.show()
                } else {
                    showErrorMessage(mContext, response.errorBody()?.charStream()!!)
                    findViewById<Button>(R.id.btnNext).isEnabled = true
                }
            }

            override fun onFailure(call: Call<SubmitEmailResponse>, t: Throwable) {
                super.onFailure(call, t)
                progressDialog.dismiss()
                // On a network failure the dialog closes entirely, so the user has to open it
                // again to retry.
                dismiss()
                findViewById<Button>(R.id.btnNext).isEnabled = true
            }
        })
    }
}
