/*
 * A Gson-mapped pair of a client_secret string and a nullable donor_generated_id, which stays null
 * when that key is missing.
 */
package com.pritafen.islamchannelapp.model

import com.google.gson.annotations.SerializedName

class DonationRequestModel(@SerializedName("client_secret")
                           val client_secret: String,
                           @SerializedName("donor_generated_id")
                           val donor_generated_id: Int?)
