/*
 * Wraps one notification's id and type around its Serializable attributes.
 */
package com.pritafen.islamchannelapp.model

import java.io.Serializable

data class NotificationData(
    val id: String,
    val type: String,
    val attributes: NotificationAttributes
): Serializable {

}
