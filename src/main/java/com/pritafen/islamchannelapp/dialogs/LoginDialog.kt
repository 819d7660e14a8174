/*
 * Shows a full-screen login form with email/password, Facebook and Google sign-in. The login
 * button first runs checkLoginInfo, which reads the email and password fields and writes per-field
 * error text, and only on success calls sendLoginRequest, which posts the credentials through
 * AuthEndpoints and handles the reply. The social buttons hand control to the host activity and
 * close the dialog. Progress is shown through the shared top-level progressDialog, which
 * sendLoginRequest replaces on each request.
 */
package com.pritafen.islamchannelapp.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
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
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.callbackManager
import com.pritafen.islamchannelapp.events.NotificationCenter
import com.pritafen.islamchannelapp.events.NotificationType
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
import com.pritafen.islamchannelapp.utils.loginWithFacebook
import com.pritafen.islamchannelapp.utils.showErrorMessage
import retrofit2.Call
import retrofit2.Response

/**
 * requireActivity is the activity that launches the social logins, so their results are delivered
 * to it rather than to this dialog.
 */
class LoginDialog(context: Context, val requireActivity: FragmentActivity) : Dialog(context) {
    val mContext: Context = context
    /**
     * Set by checkLoginInfo and read by sendLoginRequest and the 409 branch, so a request must
     * never run before a check, or these lateinit fields throw on access.
     */
    private lateinit var email: String
    private lateinit var password: String
    private lateinit var authEndpoints: AuthEndpoints

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_login)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // Login button
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            if (checkLoginInfo()) {
                sendLoginRequest()
            } 
        }
        findViewById<ImageView>(R.id.facebookLogin).setOnClickListener {
            // Starts Facebook login with the shared permissions, then hands the shared
            // callbackManager to loginWithFacebook; the dialog closes at once without waiting for
            // the outcome.
            LoginManager.getInstance()
                .logInWithReadPermissions(
                    requireActivity,
                    permissions
                )

            loginWithFacebook(
                mContext,
                callbackManager,
                requireActivity
            )
            dismiss()
            setFlags(requireActivity)
        }

        findViewById<ImageView>(R.id.googleLogin).setOnClickListener {
            // The Google sign-in result comes back to the host activity's onActivityResult under
            // RC_SIGN_IN, so this dialog only launches it and closes.
            requireActivity.startActivityForResult(
                signInIntent,
                RC_SIGN_IN
            )
            dismiss()
            setFlags(requireActivity)
        }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            dismiss()
        }
    }

    private fun checkLoginInfo(): Boolean {
        email = findViewById<EditText>(R.id.edtEmail).text.toString()
        password = findViewById<EditText>(R.id.edtPassword).text.toString()
        // Passes only with a pattern-matching email and a password of at least eight characters,
        // clearing both error labels; length > 7 already rules out an empty password.
        if (EMAIL_PATTERN.matcher(email).matches() && password.isNotEmpty() && password.length > 7) {
            findViewById<TextView>(R.id.emailError).text = ""
            findViewById<TextView>(R.id.pwdError).text = ""
            return true
        }

        // Otherwise each field gets its own message: an empty email shows the required text, and a
        // seven-character password such as abcdefg shows the eight-character message.
        if (email.isEmpty()) {
            findViewById<TextView>(R.id.emailError).text = mContext.getString(R.string.required)
        } else {
            if (!EMAIL_PATTERN.matcher(email).matches()) {
                findViewById<TextView>(R.id.emailError).text = mContext.getString(R.string.email_valid)
            } else {
                findViewById<TextView>(R.id.emailError).text = ""
            }
        }

        if (password.isEmpty()) {
            findViewById<TextView>(R.id.pwdError).text = mContext.getString(R.string.required)
        } else {
            if (password.length < 8) {
                findViewById<TextView>(R.id.pwdError).text = mContext.getString(R.string.pwdLenghtBigEight)
            } else {
                findViewById<TextView>(R.id.pwdError).text = ""
            }
        }

        return false
    }

    private fun sendLoginRequest() {
        progressDialog = ProgressDialog(mContext)
        progressDialog.show()
        // Disabled so repeated taps do not send duplicate requests; it is re-enabled on error and
        // on failure.
        findViewById<Button>(R.id.btnLogin).isEnabled = false
        authEndpoints = Api(mContext).authEndpoints()
        authEndpoints.login(AuthEndpoints.LoginRequest(email, password)).enqueue(object: CustomCallBack<AuthResponse>(mContext) {
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                super.onResponse(call, response)
                progressDialog.dismiss()
                // The response is saved to shared preferences before MainActivity refreshes its
                // user info and OnLoginSuccess is posted.
                if (response.isSuccessful) {
                    response.body()?.saveToSharedPrefs(mContext)
                    MainActivity.instance?.setUserInfo()
                    NotificationCenter.postNotification(
                        mContext,
                        NotificationType.OnLoginSuccess,
                        null
                    )
                    dismiss()
                } else {
                    // Status 409 closes this dialog and opens ActivationCodeDialog for the same
                    // email; the error message is still shown and the button re-enabled in every
                    // non-success case.
                    if (response.code() == 409) {
                        dismiss()
                        ActivationCodeDialog(this@LoginDialog.context, email).show()
                    }
                    showErrorMessage(mContext, response.errorBody()?.charStream()!!)
                    findViewById<Button>(R.id.btnLogin).isEnabled = true
                }
            }

            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                super.onFailure(call, t)
                // On network failure both the progress dialog and the login dialog close, so the
                // user must reopen it to retry.
                progressDialog.dismiss()
                dismiss()
                findViewById<Button>(R.id.btnLogin).isEnabled = true
            }
        })
    }
}
