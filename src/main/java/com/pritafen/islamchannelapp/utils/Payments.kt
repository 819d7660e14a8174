package com.pritafen.islamchannelapp.utils

import android.app.Activity
import com.google.android.gms.wallet.PaymentDataRequest
import com.stripe.android.GooglePayConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Google Pay request of the appeal screen, the same as GiftAidFragment's own copy: cards on
 * four networks, a minimal billing address with a phone number, and Stripe's tokenization.
 */
fun createPaymentDataRequest(activity: Activity): PaymentDataRequest {
    val cardPaymentMethod = JSONObject()
        .put("type", "CARD")
        .put(
            "parameters",
            JSONObject()
                .put(
                    "allowedAuthMethods",
                    JSONArray()
                        .put("PAN_ONLY")
                        .put("CRYPTOGRAM_3DS")
                )
                .put(
                    "allowedCardNetworks",
                    JSONArray()
                        .put("AMEX")
                        .put("DISCOVER")
                        .put("MASTERCARD")
                        .put("VISA")
                )
                .put("billingAddressRequired", true)
                .put(
                    "billingAddressParameters",
                    JSONObject()
                        .put("format", "MIN")
                        .put(
                            "phoneNumberRequired",
                            true
                        )
                )
        )
        .put(
            "tokenizationSpecification", GooglePayConfig(activity)
                .tokenizationSpecification
        )

    val cardPaymentMethods = JSONArray().put(cardPaymentMethod)
    val paymentDataRequest = JSONObject()
        .put("apiVersion", 2)
        .put("apiVersionMinor", 0)
        .put("allowedPaymentMethods", cardPaymentMethods)
        .put(
            "transactionInfo",
            JSONObject()
                .put("totalPrice", "10.00")
                .put("totalPriceStatus", "FINAL")
                .put("currencyCode", "USD")
        )
        .put("merchantInfo", JSONObject().put("merchantName", "Example Merchant"))
        .put("emailRequired", true)

    return PaymentDataRequest.fromJson(paymentDataRequest.toString())
}

/**
 * The PayPal fee added on top of a donation of amount pounds, grossed up like the card fee so
 * that PayPal's 2.9% and 0.30 leave the whole donation: 10 gives 10.3 / 0.971 - 10 = 0.61.
 */
fun paypalFee(amount: Int): Double {
    return ((amount + 0.3) / 0.971) - amount
}

/**
 * The card fee (Stripe, and Google Pay through Stripe) added on top of a donation of amount
 * pounds, so that 2.9% and 0.20 taken off the total leave the donation: 10 gives 0.50, the fee
 * PaymentFragment shows too. A split over the nights is still one payment of the whole amount, so
 * split does not change the fee.
 */
@Suppress("UNUSED_PARAMETER")
fun stripeFee(amount: Int, split: Boolean): Double {
    return ((amount + 0.2) / 0.971) - amount
}
