// Stand-in for the Stripe client: confirming a PaymentIntent or SetupIntent reaches no network. The
// outcome (succeeded only when StripeStandIn.paid) comes back the Android way, as an activity result
// under Stripe's request code, which onPaymentResult / onSetupResult turn into the intent's result.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.Fragment
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.ConfirmSetupIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.SetupIntent
import com.stripe.android.model.StripeIntent
import java.util.UUID

/**
 * Unlike the SDK, which sends the confirmation to Stripe's servers and gives the callback an
 * intent fetched from them, this stub builds the intent only from the result Intent's extras, and
 * it does not use the context argument.
 */
class Stripe(context: Context, publishableKey: String) {

    init {
        require(publishableKey.isNotBlank() && !publishableKey.startsWith("sk_")) {
            "Invalid Publishable Key"
        }
    }

    fun confirmPayment(activity: Activity, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        deliver(activity, PAYMENT_REQUEST_CODE, confirm(confirmPaymentIntentParams.clientSecret,
            confirmPaymentIntentParams.paymentMethodId, confirmPaymentIntentParams.paymentMethodCreateParams))
    }

    fun confirmPayment(fragment: Fragment, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        val data = confirm(confirmPaymentIntentParams.clientSecret,
            confirmPaymentIntentParams.paymentMethodId, confirmPaymentIntentParams.paymentMethodCreateParams)
        Handler(Looper.getMainLooper()).post {
            if (fragment.isAdded) {
                @Suppress("DEPRECATION")
                fragment.onActivityResult(PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data)
            }
        }
    }

    fun confirmSetupIntent(activity: Activity, confirmSetupIntentParams: ConfirmSetupIntentParams) {
        deliver(activity, SETUP_REQUEST_CODE, confirm(confirmSetupIntentParams.clientSecret,
            null, confirmSetupIntentParams.paymentMethodCreateParams))
    }

    /** Returns false for results that are not Stripe payment confirmations. */
    fun onPaymentResult(
        requestCode: Int,
        data: Intent?,
        callback: ApiResultCallback<PaymentIntentResult>
    ): Boolean {
        // Unlike the SDK, which fetches the intent and calls back later on the main thread, this
        // stub runs the callback before the method returns, so code after the call already sees
        // the result.
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) return false
        val clientSecret = data.getStringExtra(EXTRA_CLIENT_SECRET)
        if (clientSecret == null) {
            callback.onError(IllegalArgumentException("No PaymentIntent client secret in the result"))
        } else {
            // The id is cut from the client secret (pi_x_secret_y gives pi_x), where the SDK reads
            // it from Stripe's answer.
            callback.onSuccess(
                PaymentIntentResult(
                    PaymentIntent(
                        clientSecret.substringBefore("_secret_"),
                        clientSecret,
                        data.getStringExtra(EXTRA_PAYMENT_METHOD_ID),
                        StripeIntent.Status.fromCode(data.getStringExtra(EXTRA_STATUS))
                    )
                )
            )
        }
        return true
    }

    /** Returns false for results that are not Stripe setup confirmations. */
    fun onSetupResult(
        requestCode: Int,
        data: Intent?,
        callback: ApiResultCallback<SetupIntentResult>
    ): Boolean {
        if (requestCode != SETUP_REQUEST_CODE || data == null) return false
        val clientSecret = data.getStringExtra(EXTRA_CLIENT_SECRET)
        if (clientSecret == null) {
            callback.onError(IllegalArgumentException("No SetupIntent client secret in the result"))
        } else {
            callback.onSuccess(
                SetupIntentResult(
                    SetupIntent(
                        clientSecret.substringBefore("_secret_"),
                        clientSecret,
                        data.getStringExtra(EXTRA_PAYMENT_METHOD_ID),
                        StripeIntent.Status.fromCode(data.getStringExtra(EXTRA_STATUS))
                    )
                )
            )
        }
        return true
    }

    /** The result of confirming: the payment method used (a new card's as pm_<brand>_<last4>_<month>_<year>_...) and the intent's new status. */
    private fun confirm(
        clientSecret: String,
        existingPaymentMethodId: String?,
        createParams: PaymentMethodCreateParams?
    ): Intent {
        val card = createParams?.details.orEmpty()
        val paymentMethodId = existingPaymentMethodId ?: listOfNotNull(
            "pm", card["brand"], card["last4"], card["exp_month"], card["exp_year"],
            UUID.randomUUID().toString().replace("-", "").take(24)
        ).joinToString("_")
        val status = if (StripeStandIn.paid) StripeIntent.Status.Succeeded
        else StripeIntent.Status.RequiresPaymentMethod
        Log.i(TAG, "confirm ${clientSecret.substringBefore("_secret_")} with $paymentMethodId" +
            (createParams?.let { " (new $it)" } ?: "") + ": ${status.code}")
        return Intent()
            .putExtra(EXTRA_CLIENT_SECRET, clientSecret)
            .putExtra(EXTRA_PAYMENT_METHOD_ID, paymentMethodId)
            .putExtra(EXTRA_STATUS, status.code)
    }

    /** Posts the result to the activity's onActivityResult, as the system would. */
    private fun deliver(activity: Activity, requestCode: Int, data: Intent) {
        Handler(Looper.getMainLooper()).post {
            if (!activity.isDestroyed) {
                // Activity.onActivityResult is protected; the system calls it, so call it likewise.
                Activity::class.java.getDeclaredMethod(
                    "onActivityResult",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Intent::class.java
                ).apply { isAccessible = true }
                    .invoke(activity, requestCode, Activity.RESULT_OK, data)
            }
        }
    }

    companion object {
        const val PAYMENT_REQUEST_CODE = 50000
        const val SETUP_REQUEST_CODE = 50001
        private const val TAG = "StripeStandIn"
        private const val EXTRA_CLIENT_SECRET = "client_secret"
        private const val EXTRA_PAYMENT_METHOD_ID = "payment_method_id"
        private const val EXTRA_STATUS = "status"
    }
}
