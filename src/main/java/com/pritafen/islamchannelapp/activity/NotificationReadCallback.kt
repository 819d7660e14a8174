package com.pritafen.islamchannelapp.activity

import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

/**
 * Once the server has marked the notification read, the list is fetched again, so the row keeps
 * its expanded state at position, loses its unread look and the badge drops.
 */
class NotificationReadCallback(
    private val activity: MainActivity,
    private val position: Int,
    private val clickHandler: RecyclerViewOnClick
) : CustomCallBack<ResponseBody>(activity) {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        super.onResponse(call, response)
        if (response.isSuccessful) {
            Api(activity).campaignsEndpoints().getNotifications()
                .enqueue(NotificationListCallback(activity, 0, position, clickHandler))
        }
    }
}
