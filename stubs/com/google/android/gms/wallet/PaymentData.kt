// Stand-in for play-services-wallet's PaymentData: the Google Pay API response JSON (with the
// gateway token), carried in the result Intent.
package com.google.android.gms.wallet

import android.content.Intent

class PaymentData internal constructor(private val json: String) : AutoResolvableResult {

    fun toJson() = json

    override fun putIntoIntent(intent: Intent) {
        intent.putExtra(EXTRA_PAYMENT_DATA, json)
    }

    companion object {
        private const val EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData"

        @JvmStatic
        fun getFromIntent(data: Intent): PaymentData? =
            data.getStringExtra(EXTRA_PAYMENT_DATA)?.let { PaymentData(it) }
    }
}
