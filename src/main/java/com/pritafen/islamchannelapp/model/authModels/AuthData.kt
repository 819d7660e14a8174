package com.pritafen.islamchannelapp.model.authModels

import java.io.Serializable

/**
 * Auth Data carried by an auth response
 */

data class AuthData(
    val message: String,
    val reset_password_code_token : String?,
    val reset_password_token : String?,
    val token: TokenData?,
    val user: UserData?,
    val data: UserData?
):Serializable
