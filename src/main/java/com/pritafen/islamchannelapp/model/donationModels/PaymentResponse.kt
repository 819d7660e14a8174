/*
 * Pairs an untyped message, which may be any value or null, with optional PaymentMessage data.
 */
package com.pritafen.islamchannelapp.model.donationModels

import java.io.Serializable

data class PaymentResponse(
    var message: Any?,
    var data: PaymentMessage?
) : Serializable
