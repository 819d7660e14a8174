/*
 * Timestamps are nullable strings, and NotificationDetail must also be Serializable for this
 * object to serialize.
 */
package com.pritafen.islamchannelapp.model

import java.io.Serializable

data class NotificationAttributes(
    val type: String,
    val data: NotificationDetail,
    val read_at: String?,
    val created_at: String?,
    val updated_at: String?,
    val deleted_at: String?
): Serializable {

}
