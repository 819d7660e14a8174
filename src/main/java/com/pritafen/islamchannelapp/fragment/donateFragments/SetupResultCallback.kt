package com.pritafen.islamchannelapp.fragment.donateFragments

import android.annotation.SuppressLint
import android.util.Log
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.stripe.android.ApiResultCallback
import com.stripe.android.SetupIntentResult
import com.stripe.android.model.StripeIntent

/**
 * Stripe's answer to a card set up for later use. A card set up keeps its payment method id on
 * the fragment; one that was not shows the failure. Either way the wait ends.
 */
class SetupResultCallback(val fragment: PaymentFragment) : ApiResultCallback<SetupIntentResult> {

    override fun onSuccess(result: SetupIntentResult) {
        progressDialog.dismiss()
        clearFlags(fragment.activity)
        val setupIntent = result.intent
        if (setupIntent.status == StripeIntent.Status.Succeeded) {
            fragment.paymentMethodId = setupIntent.paymentMethodId
        } else {
            CustomToastMessage(
                fragment.requireContext(),
                fragment.getString(R.string.card_not_saved),
                false
            )
        }
    }

    @SuppressLint("LogNotTimber")
    override fun onError(e: Exception) {
        Log.e("SetupResult", e.toString())
        progressDialog.dismiss()
        clearFlags(fragment.activity)
        CustomToastMessage(fragment.requireContext(), e.message, false)
    }
}
