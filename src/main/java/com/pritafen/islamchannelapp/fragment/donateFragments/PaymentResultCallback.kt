package com.pritafen.islamchannelapp.fragment.donateFragments

import android.annotation.SuppressLint
import android.util.Log
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.fragment.mainFragments.DonateFragment
import com.pritafen.islamchannelapp.model.donationModels.ConfirmResponse
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.PaymentEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.pritafen.islamchannelapp.utils.showErrorMessage
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.model.StripeIntent
import retrofit2.Call
import retrofit2.Response

/**
 * Stripe's answer to PaymentFragment's card payment. The API is told of both outcomes, with the
 * status sent as "true" or "false", as MainActivity does for Google Pay.
 */
class PaymentResultCallback(val fragment: PaymentFragment) : ApiResultCallback<PaymentIntentResult> {

    @SuppressLint("LogNotTimber")
    override fun onSuccess(result: PaymentIntentResult) {
        val paymentIntent = result.intent
        fragment.paymentMethodId = paymentIntent.paymentMethodId
        fragment.paymentId = paymentIntent.id
        fragment.statusType = if (paymentIntent.status == StripeIntent.Status.Succeeded) "true" else "false"
        confirmDonation(fragment)
    }

    @SuppressLint("LogNotTimber")
    override fun onError(e: Exception) {
        Log.e("PaymentResult", e.toString())
        progressDialog.dismiss()
        clearFlags(fragment.activity)
        CustomToastMessage(fragment.requireContext(), e.message, false)
    }
}

/**
 * Sends the payment's outcome (fragment.statusType, paymentMethodId, paymentId) to the API for the
 * gateway chosen on the Gift Aid step. Confirmed: the done step with the server's reference.
 * Otherwise the donor sees the server's message and stays on the payment step.
 */
internal fun confirmDonation(fragment: PaymentFragment) {
    val context = fragment.requireContext()
    fragment.paymentEndpoints.sendConfirmPayment(
        PaymentEndpoints.ConfirmPayment(fragment.paymentMethodId, fragment.paymentId),
        GiftAidFragment.gateway,
        fragment.statusType
    ).enqueue(object : CustomCallBack<ConfirmResponse>(context) {
        override fun onResponse(call: Call<ConfirmResponse>, response: Response<ConfirmResponse>) {
            super.onResponse(call, response)
            progressDialog.dismiss()
            clearFlags(fragment.activity)
            if (response.isSuccessful) {
                // The same step move as GiftAidFragment.sendNextStep, the other way to this screen.
                DonateFragment.instance.setNext(1)
                fragment.findNavController().navigate(
                    R.id.action_paymentFragment_to_doneFragment,
                    bundleOf("ref" to response.body()?.data?.reference_key)
                )
            } else {
                showErrorMessage(context, response.errorBody()?.charStream()!!)
            }
        }

        override fun onFailure(call: Call<ConfirmResponse>, t: Throwable) {
            super.onFailure(call, t)
            progressDialog.dismiss()
            clearFlags(fragment.activity)
        }
    })
}
