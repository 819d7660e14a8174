// Stand-in for play-services-wallet's Wallet entry point: makes a PaymentsClient.
package com.google.android.gms.wallet

import android.app.Activity

/**
 * Ignores the activity; WalletOptions holds only the environment, without the library's theme
 * setting.
 */
object Wallet {

    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions) = PaymentsClient(options.environment)

    class WalletOptions private constructor(val environment: Int) {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_PRODUCTION

            fun setEnvironment(environment: Int): Builder {
                this.environment = environment
                return this
            }

            fun build() = WalletOptions(environment)
        }
    }
}
