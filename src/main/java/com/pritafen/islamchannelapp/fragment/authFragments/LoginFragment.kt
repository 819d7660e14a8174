/*
 * Login screen: checks the email and password typed in, sends them to the server and opens
 * MainActivity on success. It also offers the same Google and Facebook sign-in as the landing
 * screen, plus links to register and reset the password. onViewCreated must build authEndpoints
 * before the click handlers run. A login click runs checkLoginInfo, which stores the field texts
 * in email and password, and only a true result leads to sendLoginRequest, which reads them. The
 * login button is disabled while a request is in flight and is enabled again by an error, a
 * failure or onResume.
 */
package com.pritafen.islamchannelapp.fragment.authFragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.pritafen.islamchannelapp.EMAIL_PATTERN
import com.pritafen.islamchannelapp.RC_SIGN_IN
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.callbackManager
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.navController
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.permissions
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.setFlags
import com.pritafen.islamchannelapp.signInIntent
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.editTextWatchers
import com.pritafen.islamchannelapp.utils.handleSignInResult
import com.pritafen.islamchannelapp.utils.loginWithFacebook
import com.pritafen.islamchannelapp.utils.showErrorMessage
import retrofit2.Call
import retrofit2.Response

class LoginFragment : Fragment() {

    /**
     * Built in onViewCreated from a new Api for the current context; only sendLoginRequest uses
     * it.
     */
    private lateinit var authEndpoints: AuthEndpoints
    // The receiver of the last Google or Facebook click, released by the next click and at destroy.
    private var finishReceiver: BroadcastReceiver? = null
    /**
     * Filled by checkLoginInfo on each login click; being lateinit, reading it before the first
     * check throws.
     */
    private lateinit var email: String
    private lateinit var password: String
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created before setClickEvents, so a login click can never find authEndpoints
        // uninitialized.
        authEndpoints = Api(requireContext()).authEndpoints()
        setClickEvents()
    }

    private fun setClickEvents() {
        requireView().findViewById<TextView>(R.id.btnRegister).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                findNavController().navigate(R.id.action_loginFragment_to_registerFragment)

            }
        })
        requireView().findViewById<TextView>(R.id.btnForgotPwd).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                findNavController().navigate(R.id.action_loginFragment_to_forgotPasswordFragment)

            }
        })
        requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                if (checkLoginInfo()) {
                    sendLoginRequest()
                }
            }
        })

        requireView().findViewById<ImageView>(R.id.btnFacebook)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Same order as the Google button: register the finish receiver, start the
                    // Facebook login with this fragment as the result target, hand callbackManager
                    // to loginWithFacebook, then call setFlags.
                    closeActivity()
                    LoginManager.getInstance()
                        .logInWithReadPermissions(this@LoginFragment, permissions)
                    loginWithFacebook(
                        requireContext(),
                        callbackManager,
                        requireActivity()
                    )
                    setFlags(requireActivity())
                }

            })

        requireView().findViewById<ImageView>(R.id.btnGmail)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // startActivityForResult sends the Google result back with RC_SIGN_IN, which
                    // onActivityResult checks.
                    closeActivity()
                    startActivityForResult(signInIntent, RC_SIGN_IN)
                    setFlags(requireActivity())

                }
            })
        editTextWatchers(
            requireView().findViewById<EditText>(R.id.edtEmail),
            requireContext()
        )

        editTextWatchers(
            requireView().findViewById<EditText>(R.id.edtPassword),
            requireContext()
        )

    }

    /**
     * Returns true only when the email matches EMAIL_PATTERN and the password has at least eight
     * characters, and in that case clears both error labels. Otherwise each field's label is set
     * on its own, so both messages can show at once. For example, a matching email with the
     * 7-character password "abcdefg" clears emailError, sets pwdError to pwdLenghtBigEight and
     * returns false.
     */
    private fun checkLoginInfo(): Boolean {
        email = requireView().findViewById<EditText>(R.id.edtEmail).text.toString()
        password = requireView().findViewById<EditText>(R.id.edtPassword).text.toString()
        // Since any length above 7 is also above 0, the password test comes down to at least eight
        // characters.
        if (EMAIL_PATTERN.matcher(email).matches() && password.length > 0 && password.length > 7) {
            requireView().findViewById<TextView>(R.id.emailError).text = ""
            requireView().findViewById<TextView>(R.id.pwdError).text = ""
            return true
        } else {
            if (email.isEmpty()) {
                requireView().findViewById<TextView>(R.id.emailError).text =
                    getString(R.string.required)
            } else if (!EMAIL_PATTERN.matcher(email).matches()) {
                requireView().findViewById<TextView>(R.id.emailError).text =
                    getString(R.string.email_valid)
            } else {
                requireView().findViewById<TextView>(R.id.emailError).text = ""
            }

            if (password.isEmpty()) {
                requireView().findViewById<TextView>(R.id.pwdError).text =
                    getString(R.string.required)
            } else if (password.length < 8) {
                requireView().findViewById<TextView>(R.id.pwdError).text =
                    getString(R.string.pwdLenghtBigEight)
            } else {

                requireView().findViewById<TextView>(R.id.pwdError).text = ""
            }
        }
        return false
    }

    private fun sendLoginRequest() {
        // A new dialog is stored in the shared progressDialog, and the callbacks dismiss whatever
        // that variable holds when they run.
        progressDialog = ProgressDialog(requireContext())
        progressDialog.show()
        // Disabled so a second click cannot send a second request while this one is pending.
        requireView().findViewById<Button>(R.id.btnLogin).isEnabled = false
        authEndpoints
            .login(AuthEndpoints.LoginRequest(email, password))
            .enqueue(object : CustomCallBack<AuthResponse>(requireContext()) {
                override fun onResponse(
                    call: Call<AuthResponse>,
                    response: Response<AuthResponse>
                ) {
                    super.onResponse(call, response)
                    // The dialog is dismissed before the view check, so it closes even when the
                    // response arrives after the view is gone.
                    progressDialog.dismiss()
                    // A null view means onDestroyView has run, and requireView below would then
                    // throw, so the response is dropped.
                    if (view == null) return
                    if (response.isSuccessful) {
                        // With a null body nothing is saved, but MainActivity is still opened and
                        // the host finished.
                        response.body()?.saveToSharedPrefs(requireContext())
                        val intent = Intent(requireContext(), MainActivity::class.java)
                        startActivity(intent)
                        activity?.finish()

                    } else {
                        // Status 409 sends the user to account activation with the typed email
                        // under the "email" key, while other error codes stay on this screen. In
                        // both cases the error body is shown and the button is enabled again.
                        if (response.code() == 409) {
                            val bundle = bundleOf("email" to email)
                            navController.navigate(
                                R.id.action_loginFragment_to_accountActivationFragment,
                                bundle
                            )
                        }
                        showErrorMessage(requireContext(), response.errorBody()!!.charStream())
                        requireView().findViewById<Button>(R.id.btnLogin).isEnabled = true
                    }
                }

                override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                    super.onFailure(call, t)
                    progressDialog.dismiss()
                    if (view == null) return
                    // A failed call only restores the button, and only while the view exists.
                    requireView().findViewById<Button>(R.id.btnLogin).isEnabled = true
                }

            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result reaches callbackManager first. The Google result is then passed to
        // handleSignInResult, and any other code leads to clearFlags.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(requireContext(), task, true)
        }else{
            clearFlags(requireActivity())
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-enables the button on each return to this screen, even if a request left it disabled.
        requireView().findViewById<Button>(R.id.btnLogin).isEnabled = true
        clearFlags(requireActivity())
    }
    override fun onDestroy() {
        super.onDestroy()
        // Releases the receiver of the last social click; with no such click, finishReceiver is
        // null and this does nothing.
        finishReceiver?.let { activity?.unregisterReceiver(it) }
    }
    private fun closeActivity(){
        // Finishes the host activity on a "finish_activity" broadcast. Each Google or Facebook
        // click replaces the receiver of the click before.
        finishReceiver?.let { activity?.unregisterReceiver(it) }
        finishReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "finish_activity") {
                    activity?.finish()
                }
            }
        }

        activity?.registerReceiver(finishReceiver,
            IntentFilter("finish_activity")
        )
    }
}
