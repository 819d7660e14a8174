/*
 * Groups an optional count with an optional list of CharityData, both null by default.
 */
package com.pritafen.islamchannelapp.model.campaignModels

import java.io.Serializable

data class CharitiesModel(
    val count: Int? = null,
    val data: ArrayList<CharityData>? = null


) : Serializable
