package com.pritafen.islamchannelapp.model.authModels

import java.io.Serializable

/**
 * Property Class of error response.
 */
data class ResponseError(
    val status: Int?,
    val title: Any?,
    val detail: String?
):Serializable
