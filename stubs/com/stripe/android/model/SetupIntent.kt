// Stand-in for Stripe's SetupIntent model.
package com.stripe.android.model

/**
 * Keeps only four of the SDK model's fields.
 */
data class SetupIntent(
    override val id: String?,
    override val clientSecret: String?,
    override val paymentMethodId: String?,
    override val status: StripeIntent.Status?
) : StripeIntent
