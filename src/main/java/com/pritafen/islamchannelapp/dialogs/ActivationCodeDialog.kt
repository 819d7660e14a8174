/*
 * Shows a full-screen dialog that cannot be cancelled, where the user enters a nine-character
 * activation code for the given email and sends it to the auth API, or asks for a new code.
 * onCreate sets up the views and creates authEndpoints and progressDialog, so sendActivationCode
 * and resendCode can only run after it. Confirm copies the pin field into code and checks its
 * length. sendActivationCode then posts email and code. On success the response is saved to shared
 * preferences, the main activity refreshes its user info, the dialog closes and the device token
 * is sent.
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
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.pritafen.islamchannelapp.utils.sendDeviceToken
import com.pritafen.islamchannelapp.utils.showErrorMessage
import com.poovam.pinedittextfield.LinePinField
import com.poovam.pinedittextfield.PinField.OnTextCompleteListener
import retrofit2.Call
import retrofit2.Response

class ActivationCodeDialog(val mContext: Context,
                           val email : String) : Dialog(mContext) {

    /**
     * Holds the text read from the pin field when Confirm is tapped; sendActivationCode needs it
     * non-null, and the Confirm handler sets it just before calling.
     */
    private var code : String? = null
    private lateinit var authEndpoints: AuthEndpoints

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_activation_code)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        setCancelable(false)
        setCanceledOnTouchOutside(false)
        authEndpoints = Api(mContext).authEndpoints()
        // Assigns a new ProgressDialog bound to this dialog's context to the package-level
        // progressDialog, which other screens also assign; both network methods show and dismiss
        // this instance.
        progressDialog = ProgressDialog(mContext)

        // Keeps the existing paint flags and ORs in the underline flag, so the invalid-code label
        // is drawn underlined.
        findViewById<TextView>(R.id.code_invalid).paintFlags = findViewById<TextView> ( R.id.code_invalid).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // When every pin cell is filled, any earlier error text is cleared.
        findViewById<LinePinField>(R.id.lineField).onTextCompleteListener = (object : OnTextCompleteListener {
            override fun onTextComplete(enteredText: String): Boolean {
                findViewById<TextView>(R.id.codeError).text = ""
                return true
                }
                })

        findViewById<TextView>(R.id.btnBack).setOnClickListener {
            dismiss()
        }

        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            code = findViewById<LinePinField>(R.id.lineField).text.toString()
            // Only exactly nine characters pass: an entry of 8 characters shows code_length_error2
            // and sends nothing, while an entry of 9 clears the error and sends.
            if (code?.length == 9) {
                findViewById<TextView>(R.id.codeError).text = ""
                sendActivationCode()
            }
            else {
                findViewById<TextView>(R.id.codeError).text = mContext.getString(R.string.code_length_error2)
            }
        }

        findViewById<LinearLayout>(R.id.resend).setOnClickListener {
            resendCode()
        }
    }

    private fun sendActivationCode() {
        progressDialog.show()
        // Confirm stays disabled while the request is in flight, so repeated taps cannot send
        // duplicates; the error and failure paths turn it back on.
        findViewById<Button>(R.id.btnConfirm).isEnabled =  false
        authEndpoints.activateAccount(AuthEndpoints.ActivateAccount(email, code!!)).enqueue(object :
            CustomCallBack<AuthResponse>(mContext){
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                super.onResponse(call, response)
                progressDialog.dismiss()
                if (response.isSuccessful)  {
                    // If the body is missing, the safe call skips the save, but the dialog still
                    // closes and the token is still sent.
                    response.body()?.saveToSharedPrefs(mContext)
                    // instance is a nullable static reference, so the refresh is skipped when no
                    // MainActivity is set.
                    MainActivity.instance?.setUserInfo()
                    dismiss()
                    sendDeviceToken(mContext)
                }
                else {
                    // A rejected code empties the pin field for a fresh entry, and the server's
                    // error body is shown.
                    findViewById<LinePinField>(R.id.lineField).text?.clear()
                    showErrorMessage(mContext, response.errorBody()?.charStream()!!)
                    findViewById<Button>(R.id.btnConfirm).isEnabled =  true
                }
            }

            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                super.onFailure(call, t)
                // On a transport failure the dialog itself closes along with the progress
                // indicator.
                dismiss()
                progressDialog.dismiss()
                findViewById<Button>(R.id.btnConfirm).isEnabled =  true
            }

        })
    }

    private fun resendCode() {
        progressDialog.show()
        // Asks the server to send a new code to email and leaves the current pin entry and the
        // Confirm state untouched; on success it toasts the server's message, which is null if the
        // body is absent.
        authEndpoints.resendCode(AuthEndpoints.ResendCode(email) ).enqueue(object : CustomCallBack<AuthResponse>(mContext){
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                super.onResponse(call, response)
                progressDialog.dismiss()

                if (response.isSuccessful) {
                    CustomToastMessage(mContext, response.body()?.message,  true)
                }
                else {
                    showErrorMessage(mContext, response.errorBody()?.charStream()!!)
                }
            }

            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                super.onFailure(call, t)
                progressDialog.dismiss()
            }
        })
    }
}
