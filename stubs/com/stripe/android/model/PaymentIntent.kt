// Stand-in for Stripe's PaymentIntent model.
package com.stripe.android.model

/**
 * Keeps only four of the SDK model's fields.
 */
data class PaymentIntent(
    override val id: String?,
    override val clientSecret: String?,
    override val paymentMethodId: String?,
    override val status: StripeIntent.Status?
) : StripeIntent
