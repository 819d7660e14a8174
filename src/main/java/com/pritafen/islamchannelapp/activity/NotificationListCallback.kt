package com.pritafen.islamchannelapp.activity

import androidx.recyclerview.widget.RecyclerView
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.adapter.NotificationAdapter
import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
import com.pritafen.islamchannelapp.model.NotificationModel
import com.pritafen.islamchannelapp.network.CustomCallBack
import retrofit2.Call
import retrofit2.Response
import ru.nikartm.support.ImageBadgeView

/**
 * Fills the notification drawer of MainActivity: a new adapter on activity.adapter (onItemClick
 * reads it) whose rows report to clickHandler, the row at position expanded (-1 = none), and the
 * unread count, added to seenCount, on the notification icon's badge.
 */
class NotificationListCallback(
    private val activity: MainActivity,
    private val seenCount: Int,
    private val position: Int,
    private val clickHandler: RecyclerViewOnClick
) : CustomCallBack<NotificationModel>(activity) {

    override fun onResponse(call: Call<NotificationModel>, response: Response<NotificationModel>) {
        super.onResponse(call, response)
        val notifications = response.body()?.data
        if (response.isSuccessful && notifications != null) {
            activity.adapter = NotificationAdapter(notifications, clickHandler)
            if (position != -1)
                activity.adapter.setPos(position)
            activity.findViewById<RecyclerView>(R.id.rvNotification)?.adapter = activity.adapter
            // A notification is unread while the server has no read_at for it.
            val unread = seenCount + notifications.count { it.attributes.read_at == null }
            activity.findViewById<ImageBadgeView>(R.id.notificationIcon)?.setBadgeValue(unread)
        }
    }
}
