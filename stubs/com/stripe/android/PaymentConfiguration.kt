// Stand-in for Stripe's PaymentConfiguration: keeps the publishable key set by init, in memory and in
// SharedPreferences, and throws from getInstance when init was never called.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(val publishableKey: String) {

    companion object {
        private const val PREFS = "PaymentConfiguration"
        private const val KEY = "key_publishable_key"
        private var instance: PaymentConfiguration? = null

        @JvmStatic
        fun init(context: Context, publishableKey: String) {
            instance = PaymentConfiguration(publishableKey)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, publishableKey).apply()
        }

        @JvmStatic
        fun getInstance(context: Context): PaymentConfiguration {
            return instance
                ?: context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
                    ?.let { PaymentConfiguration(it).also { config -> instance = config } }
                ?: throw IllegalStateException(
                    "PaymentConfiguration was not initialized. Call PaymentConfiguration.init()."
                )
        }
    }
}
