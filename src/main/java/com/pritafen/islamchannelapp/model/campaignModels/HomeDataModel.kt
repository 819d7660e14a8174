/*
 * Bundles several optional CharitiesModel lists with a single optional today_appeals CharityData.
 */
package com.pritafen.islamchannelapp.model.campaignModels

import java.io.Serializable

data class HomeDataModel(
    val charities: CharitiesModel? = null,
    val campaigns: CharitiesModel? = null,
    val donation_types: CharitiesModel? = null,
    val today_appeals: CharityData? = null,
    val data: CharitiesModel? = null

) : Serializable
