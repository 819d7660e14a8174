/*
 * Holds a confirmation reply whose PaymentData may be null and can be reassigned.
 */
package com.pritafen.islamchannelapp.model.donationModels

data class ConfirmResponse(
    var data: PaymentData?
)
