/*
 * Holds payment details, namely client secret, total amount, redirect link and payment id, each
 * nullable.
 */
package com.pritafen.islamchannelapp.model.donationModels

import java.io.Serializable

data class PaymentMessage(
    var client_secret: String?,
    var total_amount: Double?,
    var redirect_link: String?,
    var payment_id: String?
) : Serializable
