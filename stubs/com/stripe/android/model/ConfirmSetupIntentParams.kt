// Stand-in for Stripe's ConfirmSetupIntentParams: which SetupIntent to confirm (by client secret)
// with the details of a new payment method.
package com.stripe.android.model

class ConfirmSetupIntentParams private constructor(
    val clientSecret: String,
    val paymentMethodCreateParams: PaymentMethodCreateParams
) {
    companion object {
        @JvmStatic
        fun create(
            paymentMethodCreateParams: PaymentMethodCreateParams,
            clientSecret: String
        ) = ConfirmSetupIntentParams(clientSecret, paymentMethodCreateParams)
    }
}
