/*
 * Wraps exactly one non-null DonationData under a data field.
 */
package com.pritafen.islamchannelapp.model.donationModels

import java.io.Serializable

class CharityDetail(val data: DonationData): Serializable {

}
