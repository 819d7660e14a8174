/*
 * Shows a splash screen that loads startup data and then routes the user. onCreate forces light
 * mode, plays a GIF, and enqueues three requests, for charities, donation types and occasions.
 * Each successful body is saved through its model's own save method. A fixed 4-second timer then
 * opens MainActivity if stored auth data exists, and AuthActivity otherwise. The timer does not
 * wait for the requests, so navigation can happen before they finish.
 */
package com.pritafen.islamchannelapp.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.Fade

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.bumptech.glide.Glide
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.model.OccasionResponseModel
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.model.campaignModels.HomePageModel
import com.pritafen.islamchannelapp.model.donationModels.DonationTypesModel
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.CampaignsEndpoints

import kotlinx.android.synthetic.main.activity_splash_screen.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Response

class SplashScreenActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the coroutine starts, and all three fetch methods depend on that
     * order.
     */
    private lateinit var campaignsEndpoints: CampaignsEndpoints
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default night mode applies to the whole app, not only this screen, and is set before
        // the layout inflates.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setContentView(R.layout.activity_splash_screen)
        Glide
            .with(this)
            .asGif()
            .load(R.drawable.splash_gif)
            .into(mainImageView)

        campaignsEndpoints = Api(this).campaignsEndpoints()
        // Each enqueue returns at once, so the three requests run at the same time and the
        // coroutine finishes almost immediately.
        GlobalScope.launch {
            getCharitiesList()
            getDonationTypes()
            getOccasions()
        }
        // The 4000 ms delay is fixed and does not depend on whether any request has completed.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                checkAuthBeforeLaunch()
            },
            4000
        )
        setupWindowAnimations()
    }

    private fun setupWindowAnimations() {
        val fade = Fade()
        fade.duration = 1000
        // The 1000 ms fade is used as this window's exit transition.
        window.exitTransition = fade
    }

    private fun checkAuthBeforeLaunch() {
        val user = AuthResponse.getFromSharedPrefs(this)
        // Any non-null stored AuthResponse counts as signed in; no further check happens here.
        if (user != null) {
            startActivity(Intent(this, MainActivity::class.java))
            // Both branches finish the splash screen, so back from the next screen does not return
            // here.
            finish()
        } else {
            startActivity(Intent(this, AuthActivity::class.java))
            finish()
        }
    }

    private fun getCharitiesList() {
        campaignsEndpoints.getCharities()
            .enqueue(object : CustomCallBack<HomePageModel>(this) {
                override fun onResponse(
                    call: Call<HomePageModel>,
                    response: Response<HomePageModel>
                ) {
                    // The super call comes first, so CustomCallBack's own handling runs before the
                    // body is used.
                    super.onResponse(call, response)
                    if (response.isSuccessful) {
                        // Saves only when the charities list has at least one entry, so an empty
                        // list skips the save.
                        if (response.body()?.data?.charities!!.data!!.size > 0) {
                            response.body()?.saveToResponse(this@SplashScreenActivity)
                        }
                    }
                }
            })
    }
    private fun getDonationTypes() {
        campaignsEndpoints.getDonationTypes()
            .enqueue(object : CustomCallBack<DonationTypesModel>(this) {
                override fun onResponse(
                    call: Call<DonationTypesModel>,
                    response: Response<DonationTypesModel>
                ) {
                    super.onResponse(call, response)
                    if (response.isSuccessful) {
                        // Unlike charities, donation types are saved with no size check.
                        response.body()?.saveToDonationTypes(this@SplashScreenActivity)
                    }
                }
            })
    }
    private fun getOccasions() {
        campaignsEndpoints.getOccasions()
            .enqueue(object : CustomCallBack<OccasionResponseModel>(this) {
                override fun onResponse(
                    call: Call<OccasionResponseModel>,
                    response: Response<OccasionResponseModel>
                ) {
                    super.onResponse(call, response)
                    if (response.isSuccessful) {
                        response.body()?.saveToResponse(this@SplashScreenActivity)
                    }
                }

                // Adds nothing beyond CustomCallBack's own failure handling.
                override fun onFailure(call: Call<OccasionResponseModel>, t: Throwable) {
                    super.onFailure(call, t)
                }
            })
    }
}
