/*
 * count is a separate field and is not derived from data's size.
 */
package com.pritafen.islamchannelapp.model

import java.io.Serializable
import java.util.ArrayList

data class NotificationModel(
    val count: Int,
    val data: ArrayList<NotificationData>
): Serializable {
}
