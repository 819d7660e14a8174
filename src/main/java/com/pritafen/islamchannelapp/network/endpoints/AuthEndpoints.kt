/*
 * Declares the Retrofit interface for donor account calls: login, registration and activation,
 * password reset, social sign-in, guest email submission, profile read and update, and device
 * registration. Each method returns an unexecuted Call that the caller must run with execute() or
 * enqueue(). A Call runs only once, so a retry needs clone(). The nested classes are request
 * bodies that the Retrofit converter builds from their properties, and some of them serve more
 * than one endpoint.
 */
package com.pritafen.islamchannelapp.network.endpoints

import com.pritafen.islamchannelapp.model.authModels.AuthData
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.model.authModels.ProfileResponse
import com.pritafen.islamchannelapp.model.authModels.SubmitEmailResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

interface AuthEndpoints {

    /**
     * Gson writes these property names as the body keys, so the snake_case names must stay as
     * they are.
     */
    class LoginRequest(
        var email: String,
        var password: String
    )

    @POST("donor/login")
    fun login(
        @Body requestBody: LoginRequest
    ): Call<AuthResponse>



    @POST("donor/register")
    fun register(
        @Body requestBody: RegisterRequest
    ): Call<AuthResponse>



    /**
     * password is nullable, so a registration request can be built without one, while first_name,
     * last_name and email are required.
     */
    class RegisterRequest(
        var first_name: String,

        var email: String,

        var last_name: String,

        var password: String?,
    )




    @POST("donor/activate")
    fun activateAccount(
        @Body requestBody: ActivateAccount
    ): Call<AuthResponse>




    class ActivateAccount(
        var email: String,
        var code: String
    )



    /**
     * This body carries only an email and is used by resendCode, forgetPassword and submitEmail
     * alike, so adding a field here changes all three requests.
     */
    class ResendCode(
        var email: String
    )

    @POST("donor/resend-code")
    fun resendCode(
        @Body requestBody: ResendCode
    ): Call<AuthResponse>

    /**
     * This is sent as a POST with no parameters or body, and its reply is parsed as AuthData
     * rather than AuthResponse.
     */
    @POST("donor/me")
    fun userData(
    ): Call<AuthData>

    /**
     * The token key here is reset_password_code_token, while ResetPassword below uses
     * reset_password_token, so the two bodies are not interchangeable.
     */
    class ResetPasswordToken(
        val reset_password_code_token: String,
        val code: String
    )


    @POST("donor/forget-password/check-code")
    fun checkCode(
        @Body requestBody: ResetPasswordToken
    ): Call<AuthResponse>

    class ResetPassword(
        val reset_password_token: String,
        val password: String
    )


    @POST("donor/forget-password/reset")
    fun resetPassword(
        @Body requestBody: ResetPassword
    ): Call<AuthResponse>



    @POST("donor/forget-password")
    fun forgetPassword(
        @Body requestBody: ResendCode
    ): Call<AuthResponse>


    /**
     * logout and refreshToken return a raw OkHttp ResponseBody, which the caller must close after
     * reading it to release the connection.
     */
    @POST("donor/logout")
    fun logout(): Call<ResponseBody>


    @POST("donor/refresh")
    fun refreshToken(): Call<ResponseBody>


    @POST("donor/check/facebook/token")
    fun loginWithFacebook(
        @Body requestBody: LoginWithFacebook
    ): Call<AuthResponse>


    /**
     * This shares the LoginWithFacebook body with loginWithFacebook and differs only in its path.
     */
    @POST("donor/check/google/token")
    fun loginWithGoogle(
        @Body requestBody: LoginWithFacebook
    ): Call<AuthResponse>



    /**
     * is_android is nullable, so a token can be sent without it.
     */
    class LoginWithFacebook(
        val token: String,
        val is_android: Boolean?
    )


    /**
     * This takes GuestActivate, which needs both code and token, and its reply is parsed as
     * SubmitEmailResponse, the same as submitEmail.
     */
    @POST("donor/check-donation-token")
    fun checkDonationToken(
        @Body requestBody: GuestActivate
    ): Call<SubmitEmailResponse>

    @POST("donor/guest")
    fun submitEmail(
        @Body requestBody: ResendCode
    ): Call<SubmitEmailResponse>

    class GuestActivate(
        var code: String,
        var token: String
    )



    @GET("donor/profile")
    fun getProfileInfo(): Call<ProfileResponse>


    @PUT("donor/profile/update")
    fun updateProfile(
        @Body requestBody: ProfileUpdate
    ): Call<ProfileResponse>

    /**
     * Every field is nullable, so a caller can build an update with only some values set.
     * change_password is a flag kept separate from password.
     */
    class ProfileUpdate(
        var first_name: String?,
        var last_name: String?,
        var email: String?,
        var password: String?,
        var change_password: Boolean?,
        var address: String?,
        var title: String?,
        var post_code: String?
    )



    @POST("donor/device")
    fun sendDeviceToken(
        @Body requestBody: DeviceTokenModel
    ): Call<ResponseBody>


    class DeviceTokenModel(
        var device_type: String,
        var device_token: String
    )



}
