/*
 * Holds an optional self link string, null by default.
 */
package com.pritafen.islamchannelapp.model.campaignModels

import java.io.Serializable

data class Links(
    val self: String? = null
): Serializable
