// The switch of the Stripe stand-ins (this folder stands in for the Stripe Android SDK, which cannot
// reach Stripe here): whether a confirmed intent succeeds. Unpaid by default; only tests set it.
package com.stripe.android

object StripeStandIn {
    @JvmStatic
    var paid = false
}
