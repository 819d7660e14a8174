package com.pritafen.islamchannelapp.activity

import android.content.Intent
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
 * Result of a Stripe payment confirmed by AppealActivity (saved card, new card or Google Pay, all
 * confirmed through Stripe, hence the "stripe" gateway). The server is told about both outcomes,
 * "true" or "false", as in MainActivity.
 */
class StripePaymentResultCallback(private val activity: AppealActivity) : ApiResultCallback<PaymentIntentResult> {

    override fun onSuccess(result: PaymentIntentResult) {
        val paymentIntent = result.intent
        activity.paymentId = paymentIntent.id
        activity.statusType = if (paymentIntent.status == StripeIntent.Status.Succeeded) "true" else "false"
        confirmAppealPayment(activity, "stripe", paymentIntent.paymentMethodId)
    }

    override fun onError(e: Exception) {
        progressDialog.dismiss()
        CustomToastMessage(activity, e.message, false)
    }
}

/**
 * Sends the outcome of an appeal payment (activity.statusType and activity.paymentId) to the
 * server. When the server confirms it, AppealDoneActivity opens with the appeal and the server's
 * reference and the appeal screen closes; otherwise the server's message shows and the donor stays.
 */
internal fun confirmAppealPayment(activity: AppealActivity, gateway: String, paymentMethod: String?) {
    progressDialog.show()
    activity.paymentEndpoints.sendConfirmPayment(
        PaymentEndpoints.ConfirmPayment(paymentMethod, activity.paymentId), gateway, activity.statusType
    ).enqueue(object : CustomCallBack<ConfirmResponse>(activity) {
        override fun onResponse(call: Call<ConfirmResponse>, response: Response<ConfirmResponse>) {
            super.onResponse(call, response)
            progressDialog.dismiss()
            if (response.isSuccessful) {
                val intent = Intent(activity, AppealDoneActivity::class.java)
                intent.putExtra("appeal", activity.todayAppeals)
                intent.putExtra("ref", response.body()?.data?.reference_key)
                activity.startActivity(intent)
                activity.finish()
            } else {
                showErrorMessage(activity, response.errorBody()?.charStream()!!)
            }
        }

        override fun onFailure(call: Call<ConfirmResponse>, t: Throwable) {
            super.onFailure(call, t)
            progressDialog.dismiss()
        }
    })
}
