/*
 * Holds a user's required names and email and optional postcode, address and title.
 */
package com.pritafen.islamchannelapp.model.authModels

import java.io.Serializable

data class UserAttributes(
    val first_name: String,
    val last_name: String,
    val email: String,
    val post_code: String? ,
    val address: String?,
    val title: String?
) : Serializable
