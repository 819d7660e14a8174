/*
 * Declares the donor's donation history calls, both parsed as HomeDataModel, and the monthly
 * subscription cancel and update calls, which return raw ResponseBody.
 */
package com.pritafen.islamchannelapp.network.endpoints

import com.pritafen.islamchannelapp.model.campaignModels.HomeDataModel
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface DonationEndpoints {



    @GET("donor/profile/donations")
    fun getDonations(
    ): Call<HomeDataModel>

    @GET("donor/profile/monthly-donations")
    fun getMonthlyDonations(
    ): Call<HomeDataModel>


    /**
     * donation_id travels in the query string as a String even on this POST, while UpdateAmount
     * sends the same id as an Int in the body.
     */
    @POST("monthly-donation/cancel")
    fun cancelSubscription(
            @Query("donation_id") donation_id: String
    ): Call<ResponseBody>


    @PUT("monthly-donation/update")
    fun updateAmount(
            @Body requestBody : UpdateAmount
    ): Call<ResponseBody>



    class UpdateAmount(
            var donation_id : Int,
            var amount : Int
    )




}
