// Stand-in for Stripe's PaymentMethodCreateParams: the details a new payment method is made from
// (a card from CardInputWidget, or a Google Pay token).
package com.stripe.android.model

import org.json.JSONObject

class PaymentMethodCreateParams private constructor(
    val type: String,
    internal val details: Map<String, String>
) {
    override fun toString() = "$type $details"

    companion object {
        /** Reads the Stripe token that Google Pay returned in PaymentData's JSON. */
        @JvmStatic
        fun createFromGooglePay(googlePayPaymentData: JSONObject): PaymentMethodCreateParams {
            val paymentMethodData = googlePayPaymentData.getJSONObject("paymentMethodData")
            val token = JSONObject(
                paymentMethodData.getJSONObject("tokenizationData").getString("token")
            )
            val details = mutableMapOf("token" to token.getString("id"))
            googlePayPaymentData.optString("email").takeIf { it.isNotEmpty() }
                ?.let { details["email"] = it }
            return PaymentMethodCreateParams("card", details)
        }

        internal fun createCard(
            number: String,
            expMonth: Int,
            expYear: Int,
            postalCode: String?
        ): PaymentMethodCreateParams {
            val details = mutableMapOf(
                "brand" to brandOf(number),
                "last4" to number.takeLast(4),
                "exp_month" to expMonth.toString(),
                "exp_year" to expYear.toString()
            )
            postalCode?.let { details["postal_code"] = it }
            return PaymentMethodCreateParams("card", details)
        }

        /** The card brand, as Stripe names it, by the number's first two digits. */
        private fun brandOf(number: String) = when (number.take(2).toInt()) {
            in 40..49 -> "visa"
            34, 37 -> "amex"
            in 51..55, in 22..27 -> "mastercard"
            60, 64, 65 -> "discover"
            35 -> "jcb"
            else -> "unknown"
        }
    }
}
