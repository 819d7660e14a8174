// Stand-in for play-services-wallet's PaymentDataRequest: a Google Pay API request in JSON.
package com.google.android.gms.wallet

import org.json.JSONObject

class PaymentDataRequest private constructor(private val json: String) {

    fun toJson() = json

    companion object {
        @JvmStatic
        fun fromJson(json: String): PaymentDataRequest {
            JSONObject(json).getJSONArray("allowedPaymentMethods")
            return PaymentDataRequest(json)
        }
    }
}
