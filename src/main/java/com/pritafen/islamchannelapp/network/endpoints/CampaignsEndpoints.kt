/*
 * Declares read-only GET calls for the home page, the charity list and a charity's details,
 * donation types, occasions and the donor's notifications. Each returns an unexecuted Retrofit
 * Call that is parsed into its model.
 */
package com.pritafen.islamchannelapp.network.endpoints

import com.pritafen.islamchannelapp.model.NotificationModel
import com.pritafen.islamchannelapp.model.OccasionResponseModel
import com.pritafen.islamchannelapp.model.campaignModels.HomeDataModel
import com.pritafen.islamchannelapp.model.campaignModels.HomePageModel
import com.pritafen.islamchannelapp.model.donationModels.CharityDetail
import com.pritafen.islamchannelapp.model.donationModels.DonationTypesModel
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface CampaignsEndpoints {

    @GET("home-page")
    fun getCharities(
    ): Call<HomePageModel>


    @GET("donor/notifications")
    fun getNotifications(
    ): Call<NotificationModel>

    @GET("donation-types")
    fun getDonationTypes(
    ): Call<DonationTypesModel>


    @GET("occasions")
    fun getOccasions(
    ): Call<OccasionResponseModel>


    @GET("home-page/charities")
    fun getOurPartners(): Call<HomeDataModel>


    /**
     * This marks one notification as read using a GET. Retrofit URL-encodes id into the path, and
     * the raw ResponseBody reply must be closed by the caller.
     */
    @GET("donor/notifications/mark-as-read/{id}")
    fun readedNotification(
        @Path("id") id : String
    ): Call<ResponseBody>

    @GET("home-page/charities/{slug}")
    fun getCampaigns(
        @Path("slug") slug : String
    ): Call<CharityDetail>



}
