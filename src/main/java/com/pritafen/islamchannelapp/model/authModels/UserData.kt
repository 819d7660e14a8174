/*
 * Wraps UserAttributes, possibly null, with a required integer id and a type string.
 */
package com.pritafen.islamchannelapp.model.authModels

import java.io.Serializable

data class UserData(
    val id: Int,
    val type: String,
    val attributes: UserAttributes?
): Serializable
