/*
 * A three-step password reset screen: the user enters an email, then a code sent for it, then a
 * new password, while a StepView tracks progress and three LinearLayout panels (step1 to step3)
 * are swapped by firstStep, secondStep and lastStep. The Next button reads the StepView's current
 * step and calls sendForgetRequest, sendActivationCode or resetPassword. Each of these enqueues a
 * Retrofit call and, on success, moves the StepView forward and shows the next panel. Data passes
 * between steps through fields. The email request stores a token, the code check sends that token
 * with the typed code and replaces it with a second token, and the reset sends that second token
 * with the new password. The steps must run in that order, because later steps force-unwrap
 * resetToken, code and email.
 */
package com.pritafen.islamchannelapp.fragment.authFragments

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.pritafen.islamchannelapp.utils.showErrorMessage
import com.pritafen.islamchannelapp.EMAIL_PATTERN
import com.pritafen.islamchannelapp.progressDialog
import com.poovam.pinedittextfield.LinePinField
import com.poovam.pinedittextfield.PinField
import com.shuhart.stepview.StepView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Response

class ForgotPasswordFragment : Fragment() {
    /**
     * Assigned in onViewCreated, so no request method may run before the view exists.
     */
    private lateinit var authEndpoints: AuthEndpoints
    /**
     * Holds two different tokens in turn: reset_password_code_token after the email step, then
     * reset_password_token after the code step. It stays null until the first request succeeds,
     * and either token is null if the response body or its data is missing.
     */
    private var resetToken  : String? = null
    private var code        : String? = null
    /**
     * Copy of StepView.currentStep taken when Next, Back or system back is pressed. Response
     * callbacks add 1 to it, so a success on step 0 moves the indicator to 1.
     */
    var currentStep: Int = 0
    /**
     * Set as a side effect of checkEmail; resendCode reuses it with a force-unwrap.
     */
    private var email   : String? = null
    private var password: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }

    @SuppressLint("SuspiciousIndentation")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Replaces the shared top-level progressDialog with one bound to this fragment's context;
        // every request method shows it and dismisses it in both callbacks.
        progressDialog = ProgressDialog(requireContext())
        authEndpoints = Api(requireContext()).authEndpoints()

        // ORs the underline bit into the existing flags, so any other paint flags on the label are
        // kept.
        requireView().findViewById<TextView>(R.id.code_invalid).paintFlags = requireView().findViewById<TextView>(R.id.code_invalid).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Labels three steps; their indices 0, 1 and 2 are the currentStep values tested by the
        // click handlers and the back callback.
        requireView().findViewById<StepView>(R.id.stepView).state
            .steps(object : ArrayList<String>() {
                init {
                    add(getString(R.string.enter_email))
                    add(getString(R.string.enter_code))
                    add(getString(R.string.reset_pwd))
                }
            }).commit()

            firstStep()

            setClickEvents()

            // Enabled from creation and tied to viewLifecycleOwner, so it is dropped with the
            // view. Step 0 leaves for login, step 1 returns to the email panel, and step 2 has no
            // branch, so system back is consumed and does nothing on the password panel.
            val callback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    currentStep = requireView().findViewById<StepView>(R.id.stepView).currentStep
                    when( currentStep){
                        0-> findNavController().navigate(R.id.action_forgotPasswordFragment_to_loginFragment)

                        1 ->{
                            requireView().findViewById<StepView>(R.id.stepView).go(currentStep -1, false)
                            firstStep()
                        }
                    }
                }
            }
        requireActivity().onBackPressedDispatcher.addCallback(this.viewLifecycleOwner, callback)


    }

    private fun setClickEvents() {
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
            // Reads the step from the indicator each time, so the action always follows what the
            // StepView shows.
            currentStep = requireView().findViewById<StepView>(R.id.stepView).currentStep

            if ( currentStep == 0){
                sendForgetRequest()
            }else if(currentStep == 1){
                code = requireView().findViewById<LinePinField>(R.id.lineField).text.toString()
                // The code must be exactly 9 characters. For example, 8 typed characters show
                // code_length_error2 and send nothing.
                if (code?.length == 9){
                    requireView().findViewById<TextView>(R.id.codeError).text = ""
                    sendActivationCode()
                }else {
                    requireView().findViewById<TextView>(R.id.codeError).text = getString(R.string.code_length_error2)
                }
            }else if (currentStep == 2){
                resetPassword()
            }
        }
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
            currentStep = requireView().findViewById<StepView>(R.id.stepView).currentStep

            // Step 2 has no branch here; lastStep also disables this button.
            if( currentStep == 1){
                requireView().findViewById<StepView>(R.id.stepView).go(currentStep-1, false)
                firstStep()
            }else if (currentStep == 0){
                findNavController().navigate(R.id.action_forgotPasswordFragment_to_loginFragment)
            }
        }

        requireView().findViewById<LinearLayout>(R.id.resend).setOnClickListener{
            resendCode()
        }
        // Filling every pin box clears any earlier length or server error text.
        requireView().findViewById<LinePinField>(R.id.lineField).onTextCompleteListener =
            object : PinField.OnTextCompleteListener {
                override fun onTextComplete(enteredText: String): Boolean {
                    requireView().findViewById<TextView>(R.id.codeError).text = ""
                    return true // Return false to keep the keyboard open else return true to close the keyboard
                }

            }
    }

    /**
     * Shows only the email panel and its title; the back button's enabled state is left unchanged.
     */
    private fun  firstStep () {
        requireView().findViewById<TextView>(R.id.txtTitle).text =             getString(R.string.enter_your_email)
        requireView().findViewById<LinearLayout>(R.id.step1).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.step2).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.step3).visibility = View.GONE
    }

    private fun  secondStep () {
        requireView().findViewById<TextView>(R.id.txtTitle).text =            getString(R.string.enter_your_activation_code)
        requireView().findViewById<LinearLayout>(R.id.step2).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.step1).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.step3).visibility = View.GONE
    }
    /**
     * Besides showing the password panel, it disables and half-dims Back, so the user cannot
     * return to the code step.
     */
    private fun  lastStep () {
        requireView().findViewById<TextView>(R.id.txtTitle).text =            getString(R.string.reset_your_pass)
        requireView().findViewById<LinearLayout>(R.id.step3).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.step1).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.step2).visibility = View.GONE
        requireView().findViewById<Button>(R.id.btnBack).isEnabled = false
        requireView().findViewById<Button>(R.id.btnBack).alpha = 0.5f
    }


    /**
     * Sends nothing unless checkEmail passes; checkEmail also fills the email field used below.
     */
    private fun sendForgetRequest() {
        if (checkEmail()) {
            progressDialog.show()
            authEndpoints.forgetPassword(AuthEndpoints.ResendCode(email!!))
                .enqueue(object : CustomCallBack<AuthResponse>(requireContext()) {
                    override fun onResponse(
                        call: Call<AuthResponse>,
                        response: Response<AuthResponse>,

                        ) {
                        // Calls super first so CustomCallBack's own handling runs before this
                        // screen reacts.
                        super.onResponse(call, response)
                        progressDialog.dismiss()
                        // The view may be gone by the time the response arrives; returning here
                        // avoids requireView throwing.
                        if (view == null) return
                        if (response.isSuccessful) {
                            // This first token is later sent to checkCode together with the typed
                            // code.
                            resetToken = response.body()?.data?.reset_password_code_token
                            // Moves the indicator from 0 to 1, then secondStep swaps the panel.
                            requireView().findViewById<StepView>(R.id.stepView).go(currentStep+1, false)
                            secondStep()

                        }else{
                            // A failed response leaves the screen on the email step and shows the
                            // parsed error body.
                            showErrorMessage(requireContext(), response.errorBody()!!.charStream())
                        }
                    }
                    // A network failure only hides the dialog; step and fields stay unchanged.
                    override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                        super.onFailure(call, t)
                        progressDialog.dismiss()

                    }
                })
        }
    }

    /**
     * Returns false after writing a message: an empty field shows required, and any other
     * non-matching text such as "abc" shows email_valid.
     */
    private fun checkEmail(): Boolean {
        email = requireView().findViewById<EditText>(R.id.edtEmail).text.toString()
        return if (!EMAIL_PATTERN.matcher(email!!).matches()){
            when {
                email!!.isEmpty() -> {
                    requireView().findViewById<TextView>(R.id.emailError).text = getString(R.string.required)

                }
                !EMAIL_PATTERN.matcher(email!!).matches() -> {
                    requireView().findViewById<TextView>(R.id.emailError).text = getString(R.string.email_valid)
                }
            }
            false
        }else{
            // A valid email clears any previous error before returning true.
            requireView().findViewById<TextView>(R.id.emailError).text = ""

            true
        }
    }


    /**
     * Re-requests the code for the stored email and shows the server's message as a toast. It
     * changes neither the step nor resetToken.
     */
    private fun resendCode() {
        progressDialog.show()
        authEndpoints.resendCode(AuthEndpoints.ResendCode(email!!))
            .enqueue(object : CustomCallBack<AuthResponse>(requireContext()) {
                override fun onResponse(
                    call: Call<AuthResponse>,
                    response: Response<AuthResponse>,

                    ) {
                    super.onResponse(call, response)
                    progressDialog.dismiss()
                    if (view == null) return
                    if (response.isSuccessful) {
                        CustomToastMessage(requireContext(), response.body()?.message, true)
                    }else{
                        showErrorMessage(requireContext(), response.errorBody()!!.charStream())
                    }
                }
                override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                    super.onFailure(call, t)
                    progressDialog.dismiss()

                }
            })
    }

    /**
     * Pairs the token from the email step with the 9-character code. On success it swaps
     * resetToken for the final reset token and moves the indicator from 1 to 2.
     */
    private fun sendActivationCode() {

        progressDialog.show()
        authEndpoints.checkCode(AuthEndpoints.ResetPasswordToken(resetToken!!, code!!))
            .enqueue(object : CustomCallBack<AuthResponse>(requireContext()) {
                override fun onResponse(
                    call: Call<AuthResponse>,
                    response: Response<AuthResponse>,

                    ) {
                    super.onResponse(call, response)
                    progressDialog.dismiss()
                    if (view == null) return
                    if (response.isSuccessful) {
                        // Overwrites the first token; resetPassword sends only this value.
                        resetToken = response.body()?.data?.reset_password_token
                        requireView().findViewById<StepView>(R.id.stepView).go(currentStep+1, false)
                        lastStep()
                    }else{
                        showErrorMessage(requireContext(), response.errorBody()!!.charStream())
                    }

                }
                override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                    super.onFailure(call, t)
                    progressDialog.dismiss()

                }
            })
    }

    /**
     * Runs only when checkPassword passes, then posts the final token with the new password.
     */
    private fun resetPassword() {
        if (checkPassword()) {
            progressDialog.show()
            authEndpoints.resetPassword(AuthEndpoints.ResetPassword(resetToken!!, password!!))
                .enqueue(object : CustomCallBack<AuthResponse>(requireContext()) {
                    override fun onResponse(
                        call: Call<AuthResponse>,
                        response: Response<AuthResponse>,

                        ) {
                        super.onResponse(call, response)
                        progressDialog.dismiss()
                        if (view == null) return
                        if (response.isSuccessful) {
                            // Posts the toast and the navigation to login as two coroutines on the
                            // main dispatcher; GlobalScope is not cancelled with the fragment.
                            GlobalScope.launch {
                                launch(Dispatchers.Main) {
                                    CustomToastMessage(
                                        requireContext(),
                                        response.body()?.message,
                                        true
                                    )
                                }
                                launch(Dispatchers.Main) {
                                    findNavController().navigate(R.id.action_forgotPasswordFragment_to_loginFragment)
                                }


                            }
                        } else {
                            showErrorMessage(requireContext(), response.errorBody()!!.charStream())
                        }
                    }
                    override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                        super.onFailure(call, t)
                        progressDialog.dismiss()
                    }
                })
        }
    }

    /**
     * Passes only when password has at least 8 characters and equals the confirmation. On failure
     * each field gets its own message, so both errors can show at once.
     */
    private fun checkPassword(): Boolean {

        val confirmPwd = requireView().findViewById<EditText>(R.id.edtConfirmPwd).text.toString()
        password = requireView().findViewById<EditText>(R.id.edtPassword).text.toString()

        // Example: password "abc12345" with confirmation "abc1234" fails. The password error is
        // cleared, the confirmation shows pwd_not_match, and the method returns false.
        if (password!!.isEmpty() || password!!.length < 8 || password != confirmPwd) {

            when {
                password!!.isEmpty() -> {
                    requireView().findViewById<TextView>(R.id.passwordError).text = getString(R.string.required)
                }
                password!!.length < 8 -> {
                    requireView().findViewById<TextView>(R.id.passwordError).text = getString(R.string.pwdLenghtBigEight)
                }
                else -> {
                    requireView().findViewById<TextView>(R.id.passwordError).text = ""
                }
            }
            when {
                confirmPwd.isEmpty() -> {
                    requireView().findViewById<TextView>(R.id.confirmPwdError).text = getString(R.string.required)
                }
                confirmPwd != password -> {
                    requireView().findViewById<TextView>(R.id.confirmPwdError).text = getString(R.string.pwd_not_match)
                }
                else -> {
                    requireView().findViewById<TextView>(R.id.confirmPwdError).text = ""
                }
            }
        } else {
            // Both errors are cleared only when every rule passes.
            requireView().findViewById<TextView>(R.id.passwordError).text = ""
            requireView().findViewById<TextView>(R.id.confirmPwdError).text = ""
            return true

        }
        // Reached only from the failing branch, after both error labels are updated.
        return false
    }


}
