/*
 * Declares donation and payment calls: listing payment methods, fetching a client secret, placing
 * one-off and monthly donations, confirming a payment per gateway and status, and looking up
 * addresses by postcode. The nested classes are request bodies. DonateRequest, GiftAid and
 * SubDonation implement Serializable, so a whole one-off donation can be Java-serialized.
 * MonthlyDonateRequest and ConfirmPayment are plain classes.
 */
package com.pritafen.islamchannelapp.network.endpoints

import com.pritafen.islamchannelapp.model.AddressModel
import com.pritafen.islamchannelapp.model.PaymentMethods
import com.pritafen.islamchannelapp.model.donationModels.ConfirmResponse
import com.pritafen.islamchannelapp.model.donationModels.PaymentResponse
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PaymentEndpoints {

    /**
     * This POST sends donor_id only as a query parameter, with no body.
     */
    @POST("donor/payment-methods")
    fun getPaymentMethods(
            @Query("donor_id") id: String
    ): Call<PaymentMethods>





    /**
     * Java serialization throws NotSerializableException if any non-transient field holds a
     * non-Serializable object, which is why GiftAid and SubDonation also implement it.
     * donate_date_array is a LinkedHashMap, so its entries keep their insertion order.
     */
    class DonateRequest(
        var total_amount : Int,
        var donation_for : String,
        var donate_type: Int?,
        var donationable_id : Int,
        var gateway: String,
        var gift_aid: GiftAid?,
        var donate_date_array: LinkedHashMap<String, String>?,
        var sub_donations: ArrayList<SubDonation>?,
        var source : String,
        var occasion_id : Int?,
    ) : Serializable



    class SubDonation(
        var id: Int,
        var amount: Int,
        var type: String,
    ) : Serializable

    class GiftAid(
        var gift_aid_title : String?,
        var gift_aid_first_name : String?,
        var gift_aid_last_name : String?,
        var gift_aid_address : String?,
        var gift_aid_post_code : String?,
    ) : Serializable

    class DonateDateArray(
        val dateMap: HashMap<String, Any>
    ) : Serializable



    @POST("donate")
    fun sendDonationTypes(
        @Body requestBody: DonateRequest,
    ): Call<PaymentResponse>



    class ConfirmPayment(
            var payment_method : String?,
            var payment_intent_id : String?,
    )



    @POST("donor/client-secret")
    fun getClientSecret(
            @Query("donor_id") id: String
    ): Call<PaymentResponse>





    class MonthlyDonateRequest(
        var amount : Int,
        var receiver_id: Int,
        var gateway: String,
        var source: String,
        var payment_method: String?,
        var gift_aid : GiftAid?
    )


    @POST("monthly-donation/subscribe")
    fun monthlyDonate(
        @Body requestBody: MonthlyDonateRequest,
    ): Call<ConfirmResponse>



    /**
     * gateway and status fill the two path segments: gateway g with status s gives
     * confirm-donation/success/g/s. Both fields of the ConfirmPayment body may be null.
     */
    @POST("confirm-donation/success/{gateway}/{status}")
    fun sendConfirmPayment(
        @Body requestBody: ConfirmPayment,
        @Path("gateway") gateway: String,
        @Path("status") status: String,
    ): Call<ConfirmResponse>


    /**
     * The postcode is URL-encoded into the path, so a space becomes %20. The key is sent as the
     * api-key query parameter.
     */
    @GET("find/{postcode}")
    fun getAddress(
        @Path("postcode") postcode: String,
        @Query("api-key") apiKey: String
    ): Call<AddressModel>

}
