// Stand-in for play-services-wallet's AutoResolvableResult: a result that AutoResolveHelper puts
// into the result Intent.
package com.google.android.gms.wallet

import android.content.Intent

interface AutoResolvableResult {
    fun putIntoIntent(intent: Intent)
}
