// Stand-in for Stripe's ConfirmPaymentIntentParams: which PaymentIntent to confirm (by client
// secret) with an existing payment method or the details of a new one.
package com.stripe.android.model

class ConfirmPaymentIntentParams private constructor(
    val clientSecret: String,
    val paymentMethodId: String?,
    val paymentMethodCreateParams: PaymentMethodCreateParams?
) {
    companion object {
        @JvmStatic
        fun createWithPaymentMethodId(
            paymentMethodId: String,
            clientSecret: String
        ) = ConfirmPaymentIntentParams(clientSecret, paymentMethodId, null)

        @JvmStatic
        fun createWithPaymentMethodCreateParams(
            paymentMethodCreateParams: PaymentMethodCreateParams,
            clientSecret: String
        ) = ConfirmPaymentIntentParams(clientSecret, null, paymentMethodCreateParams)
    }
}
