/*
 * Describes one donation entry by id, type and attributes, with related records attached when
 * present.
 */
package com.pritafen.islamchannelapp.model.donationModels

import com.pritafen.islamchannelapp.model.campaignModels.Attributes
import com.pritafen.islamchannelapp.model.campaignModels.Relationships

import java.io.Serializable

/**
 * Only relationships may be null; id, type and attributes must always be supplied.
 */
class   DonationData(
                          val id:Int,
                          val type:String,
                          val attributes: Attributes,
                          val relationships:Relationships?
):Serializable{

}
