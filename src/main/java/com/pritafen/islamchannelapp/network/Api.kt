/*
 * Builds the Retrofit service interfaces the app calls, all with one setup: a lenient Gson
 * converter, RxJava2 call adapters, and an OkHttp client with 20-second timeouts and three
 * interceptors. Every endpoint accessor goes through retrofit(), which builds a new OkHttpClient
 * through provideOkHttpClient(), so each returned service gets its own client.
 */
package com.pritafen.islamchannelapp.network

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.network.endpoints.CampaignsEndpoints
import com.pritafen.islamchannelapp.network.endpoints.DonationEndpoints
import com.pritafen.islamchannelapp.network.endpoints.PaymentEndpoints
import com.pritafen.islamchannelapp.network.endpoints.TicketEndpoints
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class Api(val context: Context) {

    /**
     * Lenient mode lets the converter accept JSON that strict Gson would reject, such as unquoted
     * names or single-quoted strings.
     */
    val gson: Gson = GsonBuilder()
        .setLenient()
        .create()

    /**
     * Called on every accessor, so nothing here is cached. The api.base.url system property
     * overrides the built-in base URL.
     */
    private fun retrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("api.base.url", "https://admin.donations.example/api/"))
        .client(provideOkHttpClient())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    private fun provideOkHttpClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor()
        // Request and response bodies may carry passwords and tokens, so only the request line is logged
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
        // Application interceptors run in the order they are added. The logger therefore sees each
        // request before the auth headers are added, and the connectivity check runs last, after
        // the stored token has been read.
        return OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(loggingInterceptor)
            .addInterceptor(ApiInterceptor(context))
            .addInterceptor(NetworkConnectionInterceptor())
            .build()

    }


    fun campaignsEndpoints(): CampaignsEndpoints = retrofit().create(CampaignsEndpoints::class.java)
    fun authEndpoints(): AuthEndpoints = retrofit().create(AuthEndpoints::class.java)
    fun paymentEndpoints(): PaymentEndpoints = retrofit().create(PaymentEndpoints::class.java)
    fun donationEndpoints(): DonationEndpoints = retrofit().create(DonationEndpoints::class.java)
    fun ticketEndpoints(): TicketEndpoints = retrofit().create(TicketEndpoints::class.java)
}
