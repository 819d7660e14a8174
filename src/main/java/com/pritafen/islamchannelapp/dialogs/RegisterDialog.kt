/*
 * Shows a full-screen registration dialog that cannot be cancelled by back press or outside touch.
 * It checks the typed first name, surname, email and password on the device, and only when every
 * rule passes does it send them to the register endpoint. A successful response closes this dialog
 * and opens ActivationCodeDialog for the same email. An error response shows the server's message
 * and enables the register button again. The Facebook and Google buttons instead start those
 * sign-in flows on the host FragmentActivity, close this dialog and call setFlags on that
 * activity.
 */
package com.pritafen.islamchannelapp.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.facebook.login.LoginManager
import com.pritafen.islamchannelapp.EMAIL_PATTERN
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.callbackManager
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.permissions
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.RC_SIGN_IN
import com.pritafen.islamchannelapp.setFlags
import com.pritafen.islamchannelapp.signInIntent
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.pritafen.islamchannelapp.utils.loginWithFacebook
import com.pritafen.islamchannelapp.utils.showErrorMessage
import retrofit2.Call
import retrofit2.Response

/**
 * requireActivity is the activity that receives the Google sign-in result and is handed to the
 * Facebook login helpers; context is used for views, strings and the API.
 */
class RegisterDialog(context: Context, val requireActivity: FragmentActivity) :
    Dialog(context) {

    /**
     * These are filled from the inputs by checkRegisterInfo on each register click and read by
     * sendRegisterRequest, so the check must run first; reading a lateinit field before it is set
     * throws.
     */
    private lateinit var email: String
    private lateinit var password: String
    private lateinit var firstName: String
    private lateinit var lastName: String
    private lateinit var confirmPwd: String
    private lateinit var authEndpoints: AuthEndpoints
    private val mContext=context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_register)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        // Here the dialog closes only through btnBack, a social login button, or the end of a
        // register request.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.privacyPolicy).movementMethod = LinkMovementMethod.getInstance()
        findViewById<Button>(R.id.btnRegister).setOnClickListener {
            if (checkRegisterInfo()) {
                sendRegisterRequest()
            }
        }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { dismiss() }
        findViewById<ImageView>(R.id.facebookLogin).setOnClickListener {
            // This starts the Facebook login with the shared permissions and hands the shared
            // callbackManager to loginWithFacebook, then closes the dialog without waiting for the
            // outcome.
            LoginManager.getInstance().logInWithReadPermissions(requireActivity, permissions)
            loginWithFacebook(mContext, callbackManager, requireActivity)
            dismiss()
            setFlags(requireActivity)
        }
        findViewById<ImageView>(R.id.googleLogin)
            .setOnClickListener {
                // The Google result comes back to the activity under RC_SIGN_IN, not to this
                // dialog, so the dialog can close right away.
                requireActivity.startActivityForResult(signInIntent, RC_SIGN_IN)
                dismiss()
                setFlags(requireActivity)
            }
    }
    /**
     * Reads all five inputs, then either clears every error label and returns true, or sets each
     * label on its own and returns false, so the user sees every problem at once. The rules are:
     * the email matches EMAIL_PATTERN, the password has at least 8 characters, the first name has
     * 2 to 30 characters, the surname is not empty, and the confirmation equals the password.
     * Example: first name "A" with everything else valid fails the combined test, and only
     * nameError gets a message.
     */
    private fun checkRegisterInfo(): Boolean {
        email = findViewById<EditText>(R.id.edtEmail).text.toString()
        password = findViewById<EditText>(R.id.edtPassword).text.toString()
        firstName = findViewById<EditText>(R.id.edtName).text.toString()
        lastName = findViewById<EditText>(R.id.edtSurname).text.toString()
        confirmPwd = findViewById<EditText>(R.id.edtConfirmPwd).text.toString()

        if (EMAIL_PATTERN.matcher(email)
                .matches() && (password.isNotEmpty() && password.length > 7) && (firstName.length > 1 && firstName.length < 31) && (lastName.isNotEmpty()) && (confirmPwd == password)
        ) {
            findViewById<TextView>(R.id.emailError).text = ""
            findViewById<TextView>(R.id.pwdError).text = ""
            findViewById<TextView>(R.id.confirmPwdError).text = ""
            findViewById<TextView>(R.id.nameError).text = ""
            findViewById<TextView>(R.id.surnameError).text = ""
            return true
        }
        if (email.isEmpty()) {
            findViewById<TextView>(R.id.emailError).text = mContext.getString(R.string.required)
        } else if (!EMAIL_PATTERN.matcher(email).matches()) {
            findViewById<TextView>(R.id.emailError).text = mContext.getString(R.string.email_valid)
        } else findViewById<TextView>(R.id.emailError).text = ""

        if (lastName.isEmpty()) {
            findViewById<TextView>(R.id.surnameError).text = mContext.getString(R.string.required)
        } else findViewById<TextView>(R.id.surnameError).text = ""

        if (firstName.isEmpty()) {
            findViewById<TextView>(R.id.nameError).text = mContext.getString(R.string.required)
        } else if (firstName.length < 2) {
            findViewById<TextView>(R.id.nameError).text = mContext.getString(R.string.first_name_can_not_small)
        } else if (firstName.length > 30) {
            findViewById<TextView>(R.id.nameError).text = mContext.getString(R.string.first_name_can_not_small)
        } else findViewById<TextView>(R.id.nameError).text = ""


        if (password.isEmpty()) {
            findViewById<TextView>(R.id.pwdError).text = mContext.getString(R.string.required)
        } else if (password.length < 8) {
            findViewById<TextView>(R.id.pwdError).text = mContext.getString(R.string.pwdLenghtBigEight)
        } else findViewById<TextView>(R.id.pwdError).text = ""

        if (confirmPwd.isEmpty()) {
            findViewById<TextView>(R.id.confirmPwdError).text = mContext.getString(R.string.required)
        } else if (confirmPwd!=password) {
            findViewById<TextView>(R.id.confirmPwdError).text = mContext.getString(R.string.pwd_not_match)
        } else findViewById<TextView>(R.id.confirmPwdError).text = ""
        return false
    }
    /**
     * Shows the shared progress dialog and disables the register button, so repeated taps can't
     * send another request while this one is pending.
     */
    private fun sendRegisterRequest() {
        progressDialog = ProgressDialog(mContext)
        progressDialog.show()
        val btnRegister = findViewById<Button>(R.id.btnRegister)
        btnRegister.isEnabled = false
        // A new Api is built for each request. The fields set by checkRegisterInfo are passed in
        // this order: first name, email, last name, password.
        authEndpoints = Api(mContext).authEndpoints()
        val call = authEndpoints.register(
            AuthEndpoints.RegisterRequest(
                firstName,
                email,
                lastName,
                password
            )
        )
        call.enqueue(object : CustomCallBack<AuthResponse>(mContext) {
            override fun onResponse(
                call: Call<AuthResponse>,
                response: Response<AuthResponse>
            ) {
                super.onResponse(call, response)
                progressDialog.dismiss()
                if (response.isSuccessful) {
                    CustomToastMessage(
                        mContext,
                        response.body()?.message,
                        true
                    )
                    dismiss()
                    // ActivationCodeDialog is given the same email that was just sent in the
                    // register request.
                    ActivationCodeDialog(
                        this@RegisterDialog.context,
                        email
                    ).show()
                } else {
                    showErrorMessage(mContext ,response.errorBody()?.charStream()!!)
                    // The button is enabled again only in this error branch, while the dialog
                    // stays open, so the user can correct the input and retry.
                    btnRegister.isEnabled = true
                }
            }
            // When the request fails with no HTTP response, both the progress dialog and this
            // dialog close.
            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                super.onFailure(call, t)
                progressDialog.dismiss()
                dismiss()
                btnRegister.isEnabled = true
            }
        })
    }
}
