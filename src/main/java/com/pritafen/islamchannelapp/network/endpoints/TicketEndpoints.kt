package com.pritafen.islamchannelapp.network.endpoints

import com.pritafen.islamchannelapp.model.authModels.AuthData
import com.pritafen.islamchannelapp.model.campaignModels.CharitiesModel
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface TicketEndpoints {

    @GET("donor/tickets")
    fun getTickets(
    ): Call<CharitiesModel>



    @POST("donor/tickets")
    fun createTicket(
        @Body requestBody: CreateTicket
    ): Call<AuthData>


    class CreateTicket(
        val subject: String,
        val message: String
    )



    /**
     * id fills a single path segment, like the other endpoints' path parameters.
     */
    @GET("donor/tickets/{id}")
    fun showTicket(
        @Path("id") id: String
    ): Call<CharitiesModel>



    @POST("donor/tickets/message")
    fun sendNewMessage(
        @Body requestBody: TicketMessage
    ): Call<ResponseBody>


    class TicketMessage(
        val ticket_id: Int,
        val message: String
    )



    /**
     * A guest's message: the name and email come from the form, not from a login.
     */
    @POST("contact-us")
    fun sendMessage(
        @Body requestBody: ContactUsModel
    ): Call<AuthData>


    class ContactUsModel(
        val name: String?,
        val email: String?,
        val subject: String?,
        val message: String?
    )

}
