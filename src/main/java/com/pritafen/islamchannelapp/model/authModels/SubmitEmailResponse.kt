package com.pritafen.islamchannelapp.model.authModels

import java.io.Serializable

/**
 *Submit Email response.
 */
data class SubmitEmailResponse(
    val errors: ArrayList<ResponseError?>?,
    val message: String,
    val data: SubmitData?
) : Serializable
