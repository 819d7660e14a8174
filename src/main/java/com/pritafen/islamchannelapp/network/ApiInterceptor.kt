/*
 * Adds a bearer Authorization header and an Accept: application/json header to every outgoing
 * request. The saved login response is read from shared preferences on each request, so a new
 * sign-in or sign-out applies from the next call.
 */
package com.pritafen.islamchannelapp.network

import android.content.Context
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import okhttp3.Interceptor
import okhttp3.Response

class ApiInterceptor(private val context: Context) : Interceptor {

    /**
     * Both fields are overwritten on every intercepted request and become null when nothing is
     * stored. An empty token counts as absent, so no Authorization header is sent.
     */
    companion object {
        var authToken: String? = null
        var socialToken: String? = null
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val authResponse = AuthResponse.getFromSharedPrefs(context)

        authToken = authResponse?.data?.token?.access_token
        socialToken = authResponse?.token

        val originalRequest = chain.request()
        val builder = originalRequest.newBuilder()

        // The account token takes precedence over the social login token
        when {
            !authToken.isNullOrEmpty() -> builder.addHeader(
                "Authorization",
                "Bearer $authToken"
            )

            !socialToken.isNullOrEmpty() -> builder.addHeader(
                "Authorization",
                "Bearer $socialToken"
            )

        }

        builder.addHeader("Accept", "application/json")

        val newRequest = builder.build()
        return chain.proceed(newRequest)
    }
}
