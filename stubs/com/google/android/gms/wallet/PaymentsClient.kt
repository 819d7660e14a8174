// Stand-in for play-services-wallet's PaymentsClient: loadPaymentData plays the Google Pay sheet.
// With WalletStandIn.paid it returns the wallet's test card tokenized for the request's gateway;
// otherwise the sheet is cancelled (a Task failing with CANCELED).
package com.google.android.gms.wallet

import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.UUID

/**
 * Shows no sheet and reaches no gateway: unless WalletStandIn.paid, the Task fails with CANCELED;
 * otherwise it answers from the first allowed payment method with a made-up Visa 4242 token (tok_
 * for the stripe gateway), and the environment is only logged.
 */
class PaymentsClient internal constructor(private val environment: Int) {

    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> {
        if (!WalletStandIn.paid) {
            Log.i(TAG, "loadPaymentData: sheet cancelled")
            return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        }
        val requestJson = JSONObject(request.toJson())
        val method = requestJson.getJSONArray("allowedPaymentMethods").getJSONObject(0)
        val tokenization = method.getJSONObject("tokenizationSpecification")
        val gateway = tokenization.optJSONObject("parameters")?.optString("gateway")
        val tokenId = (if (gateway == "stripe") "tok_" else "token_") +
            UUID.randomUUID().toString().replace("-", "").take(24)
        val response = JSONObject()
            .put("apiVersion", requestJson.optInt("apiVersion", 2))
            .put("apiVersionMinor", requestJson.optInt("apiVersionMinor", 0))
            .put(
                "paymentMethodData", JSONObject()
                    .put("type", method.getString("type"))
                    .put("description", "Visa •••• 4242")
                    .put("info", JSONObject().put("cardNetwork", "VISA").put("cardDetails", "4242"))
                    .put(
                        "tokenizationData", JSONObject()
                            .put("type", tokenization.getString("type"))
                            .put("token", JSONObject().put("id", tokenId).toString())
                    )
            )
        Log.i(TAG, "loadPaymentData (environment $environment): token $tokenId")
        return Tasks.forResult(PaymentData(response.toString()))
    }

    private companion object {
        const val TAG = "WalletStandIn"
    }
}
