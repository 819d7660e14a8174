/*
 * Fails a request with NoConnectivityException when the device reports no network that is active,
 * connected and available, so the request is never sent; otherwise it forwards the request
 * unchanged.
 */
package com.pritafen.islamchannelapp.network

import android.content.Context
import android.net.ConnectivityManager
import com.pritafen.islamchannelapp.utils.MyApp
import okhttp3.Interceptor
import okhttp3.Response

class NetworkConnectionInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!isConnected()) throw NoConnectivityException()

        val builder = chain.request().newBuilder()
        return chain.proceed(builder.build())
    }


    private fun isConnected(): Boolean {
        // Uses the application context from MyApp, not one passed in.
        val connectivityManager = MyApp.instance.context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected && networkInfo.isAvailable
    }
}
