/*
 * Runs the screen that activates an account with a nine-character code typed into a pin field, for
 * the email passed in the "email" argument. Confirm checks the code length and calls
 * sendActivationCode. On success the returned AuthResponse is saved to shared preferences,
 * navigation moves to the success screen and the device token is sent. The resend link calls
 * resendCode for the same email. Both requests show the shared progressDialog. Their response
 * callbacks return early when the view is gone, because replies can arrive after it has been
 * destroyed.
 */
package com.pritafen.islamchannelapp.fragment.authFragments

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.pritafen.islamchannelapp.R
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
import com.poovam.pinedittextfield.PinField

import retrofit2.Call
import retrofit2.Response

class AccountActivationFragment : Fragment() {

    /**
     * Read from the arguments in onViewCreated. Both requests force it non-null, so the fragment
     * needs an "email" argument.
     */
    private var email: String? = null
    private lateinit var authEndpoints: AuthEndpoints
    /**
     * Holds the pin text read when Confirm is tapped. It is sent only when its length is 9.
     */
    private var code: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account_activate, container, false)
    }

    /**
     * authEndpoints and progressDialog are created here, before setClickEvents runs, and every
     * handler depends on them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        authEndpoints = Api(requireContext()).authEndpoints()
        progressDialog = ProgressDialog(requireContext())
        email = arguments?.getString("email")
        // Adds the underline flag with a bitwise or, so the text view's existing paint flags are
        // kept.
        requireView().findViewById<TextView>(R.id.code_invalid).paintFlags =
            requireView().findViewById<TextView>(R.id.code_invalid).paintFlags.or(Paint.UNDERLINE_TEXT_FLAG)
        setClickEvents()
    }

    private fun setClickEvents() {
        requireView().findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            code =
                requireView().findViewById<LinePinField>(R.id.lineField).text.toString()
            // Only the length is checked. For example, 8 characters shows code_length_error2 and
            // nothing is sent, while 9 characters of any kind are submitted.
            if (code?.length == 9) {
                requireView().findViewById<TextView>(R.id.codeError).text = ""
                sendActivationCode()
            } else {
                requireView().findViewById<TextView>(R.id.codeError).text = getString(R.string.code_length_error2)
            }
        }
        requireView().findViewById<LinearLayout>(R.id.resend).setOnClickListener {
            resendCode()
        }
        // Completing the pin clears any earlier length error before Confirm is tapped again.
        requireView().findViewById<LinePinField>(R.id.lineField).onTextCompleteListener =
            object : PinField.OnTextCompleteListener {
                override fun onTextComplete(enteredText: String): Boolean {
                    requireView().findViewById<TextView>(R.id.codeError).text = ""
                    return true
                }
            }
    }

    private fun sendActivationCode() {
        progressDialog.show()
        // Confirm is disabled while the call is in flight. It is enabled again on an error
        // response, on a failure, or in onResume.
        requireView().findViewById<Button>(R.id.btnConfirm).isEnabled = false
        val call: Call<AuthResponse> = authEndpoints.activateAccount(AuthEndpoints.ActivateAccount(email!!, code!!))
        call.enqueue(object : CustomCallBack<AuthResponse>(requireContext()) {
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                super.onResponse(call, response)
                progressDialog.dismiss()
                // Without a view, requireView and findNavController would throw, so the callback
                // stops after closing the progress dialog.
                if (view == null) return
                if (response.isSuccessful) {
                    // The saved response is in shared preferences before navigation happens and
                    // before sendDeviceToken runs.
                    response.body()?.saveToSharedPrefs(requireContext())
                    findNavController().navigate(R.id.action_accountActivationFragment_to_successFragment)
                    sendDeviceToken(requireContext())
                } else {
                    showErrorMessage(requireContext(), response.errorBody()?.charStream()!!)
                    requireView().findViewById<Button>(R.id.btnConfirm).isEnabled = true
                }
            }

            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                super.onFailure(call, t)
                progressDialog.dismiss()
                if (view == null) return
                requireView().findViewById<Button>(R.id.btnConfirm).isEnabled = true
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Confirm is enabled every time the screen resumes, so a button left disabled by an
        // unfinished request becomes usable again.
        requireView().findViewById<Button>(R.id.btnConfirm).isEnabled = true
    }

    private fun resendCode() {
        progressDialog.show()
        // Resend disables no button, so every tap enqueues another request for the stored email.
        val call: Call<AuthResponse> = authEndpoints.resendCode(AuthEndpoints.ResendCode(email!!))
        call.enqueue(object : CustomCallBack<AuthResponse>(requireContext()) {
            override fun onResponse(
                call: Call<AuthResponse>,
                response: Response<AuthResponse>)
            {
                super.onResponse(call, response)
                progressDialog.dismiss()
                if (view == null) return
                if (response.isSuccessful) {
                    CustomToastMessage(requireContext(), response.body()?.message, true)
                } else {
                    showErrorMessage(requireContext(), response.errorBody()?.charStream()!!)
                }
            }

            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                super.onFailure(call, t)
                // Only the progress dialog is touched here, so no view check is needed.
                progressDialog.dismiss()
            }
        })
    }

}
