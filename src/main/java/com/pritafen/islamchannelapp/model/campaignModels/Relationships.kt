/*
 * Holds the optional related records of an entry: its charity, nested campaign lists, monthly
 * donation types, logo and split-donation pivot.
 */
package com.pritafen.islamchannelapp.model.campaignModels

import com.pritafen.islamchannelapp.model.donationModels.DonationTypesModel

import java.io.Serializable

data class
/**
 * logo and pivot have no default value, so every constructor call must pass them, though null is
 * accepted.
 */
Relationships (
    val charity: CharityData? = null,
    val campaigns: CharitiesModel? = null,
    val sub_donations: CharitiesModel? = null,
    val monthlyDonations: DonationTypesModel? = null,
    val logo: CharityData?,
    val installments: CharitiesModel? = null,
    val remainingDays: CharitiesModel? = null,
   val options: CharitiesModel? = null
   , val pivot: SplitDonate?
): Serializable{

}
