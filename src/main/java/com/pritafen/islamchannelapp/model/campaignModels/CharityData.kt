/*
 * One charity entry in which every field is optional and defaults to null.
 */
package com.pritafen.islamchannelapp.model.campaignModels

import java.io.Serializable

data class CharityData(
    val id: Int? = null,
    val type: String? = null,
    val attributes: Attributes? = null,
    val links: Links? = null,
    var price: Int? = null,


    val relationships: Relationships? = null
) : Serializable
