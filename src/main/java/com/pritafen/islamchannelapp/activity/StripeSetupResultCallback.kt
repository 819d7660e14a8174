package com.pritafen.islamchannelapp.activity

import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.stripe.android.ApiResultCallback
import com.stripe.android.SetupIntentResult
import com.stripe.android.model.StripeIntent

/**
 * Result of a Stripe card setup reported to AppealActivity: a saved card becomes the payment
 * method to pay with; otherwise the donor is told the card was not saved.
 */
class StripeSetupResultCallback(private val activity: AppealActivity) : ApiResultCallback<SetupIntentResult> {

    override fun onSuccess(result: SetupIntentResult) {
        progressDialog.dismiss()
        val setupIntent = result.intent
        if (setupIntent.status == StripeIntent.Status.Succeeded) {
            activity.paymentMethodId = setupIntent.paymentMethodId
        } else {
            CustomToastMessage(activity, activity.getString(R.string.card_not_saved), false)
        }
    }

    override fun onError(e: Exception) {
        progressDialog.dismiss()
        CustomToastMessage(activity, e.message, false)
    }
}
