/*
 * Carries the pivot of a split donation: occasion and option ids, a date and a label, all
 * nullable.
 */
package com.pritafen.islamchannelapp.model.campaignModels

import java.io.Serializable

data class SplitDonate(val occasion_id: Int?,
                  val option_id: Int?,
                  val date: String?,
                  val label: String?) : Serializable{

}
