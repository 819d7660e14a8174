/*
 * Carries a payment reference key, which may be null and can be reassigned.
 */
package com.pritafen.islamchannelapp.model.donationModels

import java.io.Serializable

data class PaymentData(
    var reference_key: String?
) : Serializable
