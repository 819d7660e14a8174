/*
 * The title and body text of a notification, kept Serializable for its parents.
 */
package com.pritafen.islamchannelapp.model

import java.io.Serializable

data class NotificationDetail(
    val title: String,
    val body: String
): Serializable {

}
