package com.pritafen.islamchannelapp.utils

import android.app.Application
import android.content.Context
import com.pritafen.islamchannelapp.R
import com.stripe.android.PaymentConfiguration

/**
 * The application class named in the manifest. Constants.kt reads MyApp.context while its
 * top-level values first initialise, and NetworkConnectionInterceptor reads MyApp.instance.context,
 * so both are set before anything else in onCreate.
 */
class MyApp : Application() {

    /**
     * Reached as MyApp.instance.context; a companion member cannot be read through an instance.
     */
    val context: Context
        get() = applicationContext

    companion object {
        lateinit var context: Context
        lateinit var instance: MyApp
    }

    override fun onCreate() {
        super.onCreate()
        // Qualified, because the bare name context means the instance member here.
        MyApp.instance = this
        MyApp.context = applicationContext
        // Every screen that pays reads PaymentConfiguration.getInstance, which throws unless the
        // publishable key was set here first.
        PaymentConfiguration.init(this, getString(R.string.stripe_key))
    }
}
