package com.pritafen.islamchannelapp.model.authModels

import java.io.Serializable

/**
 * Token data of an auth response.
 */
data class TokenData(
    val access_token: String,
    val token_type: String,
    val expires_in: Int

):Serializable
