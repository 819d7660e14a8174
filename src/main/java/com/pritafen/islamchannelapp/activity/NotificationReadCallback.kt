package com.pritafen.islamchannelapp.activity

import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
import com.pritafen.islamchannelapp.network.CustomCallBack
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

/**
 * Once the server has marked the notification read, MainActivity fetches the list again, so the
 * row keeps its expanded state at position, loses its unread look and the badge drops. The rows'
 * click handler there is the activity itself, as clickHandler is.
 */
class NotificationReadCallback(
    private val activity: MainActivity,
    private val position: Int,
    @Suppress("UNUSED_PARAMETER") clickHandler: RecyclerViewOnClick
) : CustomCallBack<ResponseBody>(activity) {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        super.onResponse(call, response)
        if (response.isSuccessful) {
            activity.getNotificationList(position)
        }
    }
}
