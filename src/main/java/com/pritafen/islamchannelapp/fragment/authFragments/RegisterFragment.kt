/*
 * Runs the sign-up screen, with two routes to an account. Native sign-up reads and checks the form
 * fields locally. If they pass, it shows a progress dialog, sends a register request through
 * AuthEndpoints and, on success, opens account activation with the email. Facebook and Google
 * buttons first register a broadcast receiver that can finish the host activity, then start the
 * external login and call setFlags. Results come back through onActivityResult, and onResume or a
 * non-Google result calls clearFlags.
 */
package com.pritafen.islamchannelapp.fragment.authFragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.method.LinkMovementMethod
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
import com.google.android.gms.tasks.Task
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.pritafen.islamchannelapp.EMAIL_PATTERN
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.RC_SIGN_IN
import com.pritafen.islamchannelapp.callbackManager
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.permissions
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.setFlags
import com.pritafen.islamchannelapp.signInIntent
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.pritafen.islamchannelapp.utils.editTextWatchers
import com.pritafen.islamchannelapp.utils.handleSignInResult
import com.pritafen.islamchannelapp.utils.loginWithFacebook
import com.pritafen.islamchannelapp.utils.showErrorMessage
import retrofit2.Call
import retrofit2.Response

class RegisterFragment : Fragment() {

    /**
     * These five lateinit fields are assigned only in checkRegisterInfo. sendRegisterRequest and
     * its callback read them, so it must run after a successful check or access throws.
     */
    private lateinit var email: String
    private lateinit var password: String
    private lateinit var firstName: String
    private lateinit var lastName: String
    private lateinit var confirmPwd: String
    /**
     * Set in onViewCreated, so it exists before any click listener can fire.
     */
    private lateinit var authEndpoints: AuthEndpoints
    // The receiver of the last Google or Facebook click, released by the next click and at destroy.
    private var finishReceiver: BroadcastReceiver? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        authEndpoints = Api(requireContext()).authEndpoints()

        val privacyPolicy = requireView().findViewById<TextView>(R.id.privacyPolicy)
        // Without LinkMovementMethod, links in the privacy text would render but not respond to
        // taps.
        privacyPolicy.movementMethod = LinkMovementMethod.getInstance()
        setClickEvents()
    }

    private fun setClickEvents() {

        requireView().findViewById<Button>(R.id.btnRegister).setOnClickListener {
            if (checkRegisterInfo()) {
                sendRegisterRequest()
            }
        }

        requireView().findViewById<TextView>(R.id.btnLogin).setOnClickListener {
            findNavController().navigate(R.id.action_registerFragment_to_loginFragment)
        }

        requireView().findViewById<ImageView>(R.id.btnFacebook).setOnClickListener {
            // The receiver is registered before the login starts, so a later "finish_activity"
            // broadcast can finish the host activity. Each tap replaces the receiver of the last.
            closeActivity()
            LoginManager.getInstance()
                .logInWithReadPermissions(this, permissions)
            // Facebook results reach the shared callbackManager through this fragment's
            // onActivityResult.
            loginWithFacebook(requireContext(), callbackManager, requireActivity())
            // The flags set here are cleared again in onResume, or in onActivityResult when the
            // request code is not RC_SIGN_IN.
            setFlags(requireActivity())
        }

        requireView().findViewById<ImageView>(R.id.btnGmail).setOnClickListener {
            closeActivity()
            // The Google result returns to onActivityResult under RC_SIGN_IN.
            startActivityForResult(signInIntent, RC_SIGN_IN)
            setFlags(requireActivity())
        }

        // Watchers are attached to the email, password and confirm fields only, not to either name
        // field.
        editTextWatchers(requireView().findViewById(R.id.edtEmail), requireContext())
        editTextWatchers(requireView().findViewById(R.id.edtPassword), requireContext())
        editTextWatchers(requireView().findViewById(R.id.edtConfirmPwd), requireContext())

    }


    /**
     * The combined condition decides pass or fail. On failure, all five error labels are
     * recomputed, so each field shows its own message or is cleared, not just the first bad one.
     * Example: a valid email, first name "A", surname "B" and matching 8-character passwords.
     * These fail only on firstName.length < 2, so only nameError gets first_name_can_not_small and
     * the other labels are emptied.
     */
    private fun checkRegisterInfo(): Boolean {
        email = requireView().findViewById<EditText>(R.id.edtEmail).text.toString()
        password = requireView().findViewById<EditText>(R.id.edtPassword).text.toString()
        firstName = requireView().findViewById<EditText>(R.id.edtName).text.toString()
        lastName = requireView().findViewById<EditText>(R.id.edtSurname).text.toString()
        confirmPwd = requireView().findViewById<EditText>(R.id.edtConfirmPwd).text.toString()


        if (!EMAIL_PATTERN.matcher(email).matches() ||
            password.isEmpty() ||
            firstName.length > 30 ||
            firstName.length < 2 ||
            lastName.isEmpty() ||
            password.length < 8 ||
            confirmPwd != password
        ) {
            if (email.isEmpty())
                requireView().findViewById<TextView>(R.id.emailError).text = getString(R.string.required)
            else {
                if (!EMAIL_PATTERN.matcher(email).matches())
                    requireView().findViewById<TextView>(R.id.emailError).text = getString(R.string.email_valid)
                else
                    requireView().findViewById<TextView>(R.id.emailError).text = ""
            }

            // The surname is only checked for emptiness; it has no length limits.
            if (lastName.isEmpty())
                requireView().findViewById<TextView>(R.id.surnameError).text = getString(R.string.required)
            else
                requireView().findViewById<TextView>(R.id.surnameError).text = ""

            // An empty first name gets the required message rather than the length message, even
            // though length 0 also breaks the 2 to 30 range.
            if (firstName.isEmpty())
                requireView().findViewById<TextView>(R.id.nameError).text = getString(R.string.required)
            else {
                if (firstName.length < 2 || firstName.length > 30)
                    requireView().findViewById<TextView>(R.id.nameError).text = getString(R.string.first_name_can_not_small)
                else
                    requireView().findViewById<TextView>(R.id.nameError).text = ""
            }

            if (password.isEmpty())
                requireView().findViewById<TextView>(R.id.pwdError).text = getString(R.string.required)
            else {
                if (password.length < 8)
                    requireView().findViewById<TextView>(R.id.pwdError).text = getString(R.string.pwdLenghtBigEight)
                else
                    requireView().findViewById<TextView>(R.id.pwdError).text = ""
            }

            // An empty confirmation shows required; any other mismatch with the password shows
            // pwd_not_match.
            if (confirmPwd.isEmpty())
                requireView().findViewById<TextView>(R.id.confirmPwdError).text = getString(R.string.required)
            else {
                if (confirmPwd != password)
                    requireView().findViewById<TextView>(R.id.confirmPwdError).text = getString(R.string.pwd_not_match)
                else
                    requireView().findViewById<TextView>(R.id.confirmPwdError).text = ""
            }

            return false
        }

        // Reached only when every rule holds, so stale messages from an earlier failed attempt are
        // wiped.
        requireView().findViewById<TextView>(R.id.emailError).text = ""
        requireView().findViewById<TextView>(R.id.pwdError).text = ""
        requireView().findViewById<TextView>(R.id.confirmPwdError).text = ""
        requireView().findViewById<TextView>(R.id.nameError).text = ""
        requireView().findViewById<TextView>(R.id.surnameError).text = ""

        return true
    }


    private fun sendRegisterRequest() {
        // The button stays disabled until the failure paths, or onResume, turn it back on, which
        // blocks duplicate requests.
        progressDialog = ProgressDialog(requireContext()).apply { show() }
        requireView().findViewById<Button>(R.id.btnRegister).isEnabled = false

        // RegisterRequest is positional, and this order is firstName, email, lastName, password.
        authEndpoints.register(AuthEndpoints.RegisterRequest(firstName, email, lastName, password))
            .enqueue(object : CustomCallBack<AuthResponse>(requireContext()) {
                override fun onResponse(
                    call: Call<AuthResponse>,
                    response: Response<AuthResponse>
                ) {
                    super.onResponse(call, response)
                    progressDialog.dismiss()
                    // The response can arrive after the view is destroyed, when requireView or
                    // requireContext would throw. The dialog is dismissed before this check, so it
                    // closes either way.
                    if (view == null) return
                    if (response.isSuccessful) {
                        CustomToastMessage(
                            requireContext(),
                            response.body()?.message,
                            true
                        )

                        // The activation screen receives the address under the key "email".
                        val bundle = bundleOf("email" to email)
                        findNavController().navigate(
                            R.id.action_registerFragment_to_accountActivationFragment, bundle
                        )
                    } else {
                        // The server's error body goes to showErrorMessage, and the button is
                        // re-enabled so the user can correct and resubmit.
                        showErrorMessage(requireContext(), response.errorBody()?.charStream()!!)
                        requireView().findViewById<Button>(R.id.btnRegister).isEnabled = true
                    }
                }

                override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                    super.onFailure(call, t)
                    progressDialog.dismiss()
                    if (view == null) return
                    requireView().findViewById<Button>(R.id.btnRegister).isEnabled = true
                }
            })
    }


    override fun onResume() {
        super.onResume()
        // Returning to this screen, for example after an external login, re-enables registration
        // and clears the flags set by the social buttons.
        requireView().findViewById<Button>(R.id.btnRegister).isEnabled = true
        clearFlags(requireActivity())
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Pass the activity result back to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data)

        // Only RC_SIGN_IN is treated as a Google result, with true passed to handleSignInResult.
        // Any other code just clears the flags.
        if (requestCode == RC_SIGN_IN) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(requireContext(), task, true)
        } else {
            clearFlags(requireActivity())
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        // Releases the receiver from the last social click so its registration does not outlive
        // the fragment.
        finishReceiver?.let { activity?.unregisterReceiver(it) }
    }

    // Finishes the host activity when a "finish_activity" broadcast arrives
    private fun closeActivity() {
        // The previous receiver is dropped first, so repeated taps keep at most one registered.
        finishReceiver?.let { activity?.unregisterReceiver(it) }
        finishReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action == "finish_activity") {
                    // If the fragment is no longer attached, activity is null and nothing happens.
                    activity?.finish()
                }
            }
        }

        activity?.registerReceiver(finishReceiver, IntentFilter("finish_activity"))
    }
}
