// Stand-in for Stripe's StripeIntent: what a PaymentIntent and a SetupIntent share.
package com.stripe.android.model

interface StripeIntent {
    val id: String?
    val clientSecret: String?
    val paymentMethodId: String?
    val status: Status?

    enum class Status(val code: String) {
        RequiresPaymentMethod("requires_payment_method"),
        Succeeded("succeeded");

        companion object {
            fun fromCode(code: String?): Status? = values().firstOrNull { it.code == code }
        }
    }
}
