/*
 * Runs the app's main screen: a navigation drawer of sections, a right-hand notification drawer,
 * the signed-in or guest user header, and the end of the Google Pay and Stripe payment flow.
 * onCreate builds the endpoints, the shared nav controller and the Stripe client, then wires the
 * drawer clicks and loads the user info. setToolbarTitle records the current section in `active`,
 * and the drawer clicks and back handling both read it. A Google Pay result goes from
 * onActivityResult to stripe.confirmPayment. Stripe's result comes back through onActivityResult,
 * and confirmPayment reports it to the backend before handing the reference key to
 * GiftAidFragment.
 */
package com.pritafen.islamchannelapp.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.LOAD_PAYMENT_DATA_REQUEST_CODE
import com.pritafen.islamchannelapp.adapter.NotificationAdapter
import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
import com.pritafen.islamchannelapp.callbackManager
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.dialogs.LogoutDialog
import com.pritafen.islamchannelapp.dialogs.UpdateDialog
import com.pritafen.islamchannelapp.fragment.donateFragments.GiftAidFragment
import com.pritafen.islamchannelapp.fragment.mainFragments.DonateFragment
import com.pritafen.islamchannelapp.mainNavController
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.model.authModels.ProfileResponse
import com.pritafen.islamchannelapp.model.donationModels.ConfirmResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.network.endpoints.CampaignsEndpoints
import com.pritafen.islamchannelapp.network.endpoints.PaymentEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.RC_SIGN_IN
import com.pritafen.islamchannelapp.titleList
import com.pritafen.islamchannelapp.utils.handleSignInResult
import com.pritafen.islamchannelapp.utils.showErrorMessage
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import ru.nikartm.support.ImageBadgeView
import java.util.Locale

/**
 * Also serves as the version-check listener through onGetResponse and as the click listener for
 * notification rows through onItemClick.
 */
class MainActivity : BaseActivity(), WSCallerVersionListener, RecyclerViewOnClick {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Public and lateinit; it is created in onCreate and must exist before onActivityResult runs,
     * because every result is passed to it.
     */
    lateinit var stripe: Stripe

    private lateinit var authEndpoints: AuthEndpoints

    private lateinit var campaignsEndpoints: CampaignsEndpoints
    /**
     * Loaded from shared preferences by setUserInfo; null means the user is treated as a guest.
     */
    private var authResponse: AuthResponse? = null
    /**
     * onItemClick reads adapter.data by position, so this must be assigned before a notification
     * row can be clicked.
     */
    lateinit var adapter: NotificationAdapter
    private lateinit var updateDialog: UpdateDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and setContentView, so the companion's instance already points
        // here while the layout and its fragments are being created.
        instance = this
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        campaignsEndpoints = Api(this).campaignsEndpoints()
        authEndpoints = Api(this).authEndpoints()
        findViewById<RecyclerView>(R.id.rvNotification)?.layoutManager = LinearLayoutManager(this)
        // Stored in a shared top-level property; the drawer handlers, onBackPressed and
        // onItemClick all navigate through it.
        mainNavController = Navigation.findNavController(this, R.id.container)
        // Uses the publishable key held by PaymentConfiguration, which must have been initialised
        // for this context before this line runs.
        stripe = Stripe(
            this,
            PaymentConfiguration.getInstance(this).publishableKey
        )
        setClickEvents()
        // Starts on index 0, the campaigns section, which matches the initial value of active.
        setToolbarTitle(0)
        setUserInfo()
        setFirebaseAnalytics()
        this.sendBroadcast(Intent("finish_activity"))
    }

    /**
     * Takes one of three paths: no saved auth gives the guest layout; saved auth with a cached
     * profile calls showProfile at once; saved auth without a cached profile fetches the profile
     * from the network first. It is public, so it can be called again to refresh the header.
     */
    fun setUserInfo() {
        authResponse = AuthResponse.getFromSharedPrefs(this)
        if (authResponse != null) {
            val response: ProfileResponse? = ProfileResponse.getProfileInfo(this)
            if (response != null) {
                showProfile(response)
            } else {
                getProfileInfo()
            }

        } else {
            findViewById<LinearLayout>(R.id.editProfile).setVisibility(View.GONE)
            findViewById<ImageBadgeView>(R.id.notificationIcon)?.setVisibility(View.GONE)
            // Locks the right-hand notification drawer closed for guests, so it cannot be swiped
            // open either.
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                findViewById<NavigationView>(R.id.navViewRight)
            );
            findViewById<TextView>(R.id.btnSignIn).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.btnLogout).setVisibility(View.GONE)
            findViewById<TextView>(R.id.txtUserName).setText("Guest User")
        }
    }

    @SuppressLint("SetTextI18n")
    fun showProfile(profileResponse: ProfileResponse) {
        findViewById<ImageBadgeView>(R.id.notificationIcon)?.setVisibility(View.VISIBLE)
        getNotificationList(-1)
        findViewById<LinearLayout>(R.id.editProfile).setVisibility(View.VISIBLE)
        val firstName = profileResponse.data?.attributes?.first_name
            ?.replaceFirstChar {
                it.titlecase(
                    Locale.ROOT
                )
            }
        val lastName = profileResponse.data?.attributes?.last_name
            ?.replaceFirstChar {
                it.titlecase(
                    Locale.ROOT
                )
            }
        val name = "$firstName $lastName"
        findViewById<TextView>(R.id.btnSignIn).setVisibility(View.GONE)
        findViewById<TextView>(R.id.btnLogout).setVisibility(View.VISIBLE)
        findViewById<TextView>(R.id.txtUserName).setText(name)
    }

    /**
     * A successful body is saved to preferences so the next setUserInfo call finds the cached
     * profile; the body is then force-unwrapped, so a successful response must carry one.
     */
    private fun getProfileInfo() {
        authEndpoints.getProfileInfo().enqueue(object : CustomCallBack<ProfileResponse>(this) {
            override fun onResponse(
                call: Call<ProfileResponse>,
                response: Response<ProfileResponse>
            ) {
                super.onResponse(call, response)
                if (response.isSuccessful) {
                    response.body()?.saveProfile(this@MainActivity)
                    showProfile(response.body()!!)
                }
            }
        })
    }


    /**
     * Always starts seenCount at 0; position is passed to the callback unchanged, and showProfile
     * passes -1.
     */
    fun getNotificationList(position: Int) {
        var seenCount = 0
        campaignsEndpoints.getNotifications()
            .enqueue(NotificationListCallback(this, seenCount, position, this))

    }

    /**
     * Each section item navigates only when its index differs from active, and otherwise just
     * closes the start drawer. The indices are campaigns 0, about us 1, partners 2, contact 3,
     * donation history 4 and profile 5.
     */
    private fun setClickEvents() {
        findViewById<ImageView>(R.id.menu_icon).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START);
        }

        // The notification badge opens the end (right) drawer, while the menu icon opens the start
        // drawer.
        findViewById<ImageBadgeView>(R.id.notificationIcon).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.END);
        }

        findViewById<LinearLayout>(R.id.editProfile).setOnClickListener {
            if (active != 5) {
                mainNavController.navigate(R.id.profileFragment)
                setToolbarTitle(5)
            } else {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
                    GravityCompat.START
                )
            }
        }

        findViewById<TextView>(R.id.btnCampaigns).setOnClickListener {
            if (active != 0) {
                mainNavController.navigate(R.id.campaginsFragment)
                setToolbarTitle(0)

            } else {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
                    GravityCompat.START
                )
            }
        }

        findViewById<TextView>(R.id.btnAboutUs).setOnClickListener {
            if (active != 1) {

                mainNavController.navigate(R.id.aboutUsFragment)
                setToolbarTitle(1)

            } else {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
                    GravityCompat.START
                )
            }

        }

        findViewById<TextView>(R.id.btnOurPartners).setOnClickListener {
            if (active != 2) {
                mainNavController.navigate(R.id.ourPartnersFragment)
                setToolbarTitle(2)

            } else {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
                    GravityCompat.START
                )
            }
        }

        findViewById<TextView>(R.id.btnContactUs).setOnClickListener {
            if (active != 3) {
                mainNavController.navigate(R.id.contactUsFragment)
                setToolbarTitle(3)

            } else {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
                    GravityCompat.START
                )
            }
        }

        findViewById<TextView>(R.id.btnDonationHistory).setOnClickListener {
            if (active != 4) {
                mainNavController.navigate(R.id.donationHistoryFragment)
                setToolbarTitle(4)

            } else {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
                    GravityCompat.START
                )
            }
        }

        findViewById<TextView>(R.id.btnLogout).setOnClickListener {
            // The dialog is shown first, then the start drawer is closed behind it.
            val dialog = LogoutDialog(this)
            dialog.show()

            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
                GravityCompat.START
            )
        }
        // Opens AuthActivity with the login extra set to true and FLAG_ACTIVITY_CLEAR_TOP, then
        // finishes this activity.
        findViewById<TextView>(R.id.btnSignIn).setOnClickListener {
            val intent = Intent(this, AuthActivity::class.java)
            intent.putExtra("login", true)
            intent.setFlags(FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent)
            finish()
        }

    }

    /**
     * act indexes titleList, so a value outside its range throws. It also updates active and
     * closes the start drawer, which is why the click handlers do not close the drawer themselves
     * after navigating.
     */
    fun setToolbarTitle(act: Int) {
        findViewById<TextView>(R.id.toolbarTitle)?.setText(titleList[act])
        active = act
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
    }

    /**
     * Logs one SELECT_ITEM event with fixed parameter values and subscribes to the "announcement"
     * topic; the completion is handled by SubscribeCompleteListener.
     */
    private fun setFirebaseAnalytics() {
        Firebase.analytics.also { firebaseAnalytics = it }
        val bundle = ParametersBuilder().apply {
            param(FirebaseAnalytics.Param.ITEM_ID, "id")
            param(FirebaseAnalytics.Param.ITEM_NAME, "name")
            param(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
        }.bundle
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)
        Firebase.messaging.subscribeToTopic("announcement")
            .addOnCompleteListener(SubscribeCompleteListener)
    }

    override fun onStart() {
        super.onStart()
        // Runs the update check on every start, not only on first creation, with this activity as
        // the second argument.
        UpdateControlActivity(this.applicationContext, this).execute();
    }

    /**
     * Index of the section on screen, kept in step with the toolbar title by setToolbarTitle. The
     * value 7 is checked by onBackPressed for the donate flow.
     */
    private var active = 0

    /**
     * Handles back in this order: an open start drawer, an open end drawer, donate steps, exit
     * from campaigns, otherwise a return to campaigns. For example, with active 7 and
     * DonateFragment.currentStep 3, setBack(1) is called. With active 7 on any step other than 2
     * or 3, the last branch returns to campaigns.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
        }else if (active==7 && DonateFragment.currentStep == 2){
            DonateFragment.instance.setBack(2)
        }else if (active==7 && DonateFragment.currentStep == 3){
            DonateFragment.instance.setBack(1)
        }
        else if (active == 0) {
            this.finish()
        } else {
            // Pops up to and including the existing campaigns entry before navigating to it, so
            // back from another section does not stack a second campaigns screen.
            mainNavController.navigate(
                R.id.campaginsFragment,
                null,
                NavOptions.Builder().setPopUpTo(R.id.campaginsFragment, true).build()
            )
            setToolbarTitle(0)
        }
    }

    companion object {
        /**
         * Points at the running MainActivity between onCreate and onDestroy.
         */
        var instance: MainActivity? = null
    }

    override fun onDestroy() {
        // A newer MainActivity may already have taken the field, so only this one is cleared.
        if (instance === this) instance = null
        super.onDestroy()
    }


    /**
     * Only logs the update flag; no other action is taken on it.
     */
    override fun onGetResponse(isUpdateAvailable: Boolean) {
        Log.e("ResultAPPMAIN", isUpdateAvailable.toString())
    }

    /**
     * Every result goes to callbackManager first, whatever the request code.
     * LOAD_PAYMENT_DATA_REQUEST_CODE is handled as a Google Pay result: only RESULT_OK with data
     * goes on to payment, and every other result code just closes the progress dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // RC_SIGN_IN results go to Google sign-in handling. Any request code that is neither
        // sign-in nor Google Pay goes through clearFlags.
        when (requestCode) {
            RC_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(this,task, true)
            }
            LOAD_PAYMENT_DATA_REQUEST_CODE -> {
                when (resultCode) {
                    RESULT_OK -> data?.let { onGooglePayResult(it) }
                    RESULT_CANCELED -> {
                        progressDialog.dismiss()
                    }
                    AutoResolveHelper.RESULT_ERROR -> {
                        progressDialog.dismiss()
                    }
                    else -> {
                        progressDialog.dismiss()
                    }
                }
            }
            else -> {
                clearFlags(this)
            }
        }
        // Called for every request code, including the sign-in and Google Pay results above.
        // Stripe only acts on results from its own confirmPayment.
        stripe.onPaymentResult(
            requestCode,
            data,
            object : ApiResultCallback<PaymentIntentResult> {
                @SuppressLint("LogNotTimber")
                override fun onSuccess(result: PaymentIntentResult) {
                    val paymentIntent = result.intent
                    // The backend is told the outcome either way: "true" for Succeeded and "false"
                    // for any other status, along with the payment method and intent ids.
                    if (paymentIntent.status == StripeIntent.Status.Succeeded) {
                        // Payment completed successfully
                        confirmPayment("true", paymentIntent.paymentMethodId,paymentIntent.id)
                    } else {
                        // Payment did not succeed
                        confirmPayment("false", paymentIntent.paymentMethodId,paymentIntent.id)
                    }
                }

                @SuppressLint("LogNotTimber")
                override fun onError(e: Exception) {
                }
            })

    }

    /**
     * Turns the Google Pay data into JSON, builds Stripe payment method params from it, and
     * confirms the payment intent. Stripe's answer returns later through onActivityResult and
     * stripe.onPaymentResult. GiftAidFragment.clientSecret must already be set, since the !!
     * throws when it is null.
     */
    private fun onGooglePayResult(data: Intent) {

            PaymentData.getFromIntent(data)?.let {
                val paymentMethodCreateParams =
                    PaymentMethodCreateParams.createFromGooglePay(JSONObject(it.toJson()))

                stripe.confirmPayment(
                    this,
                    ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
                        paymentMethodCreateParams,
                        GiftAidFragment.clientSecret!!
                    )
                )
            }
    }

    /**
     * Sends the method id, intent id, GiftAidFragment.gateway and the succeeded flag. The progress
     * dialog is dismissed on both a response and a failure.
     */
    private fun confirmPayment(succeeded: String, methodId: String?, intentId: String?) {
        Api(this).paymentEndpoints().sendConfirmPayment(
            PaymentEndpoints.ConfirmPayment(
                methodId,intentId
            ), GiftAidFragment.gateway, succeeded
        ).enqueue(object : CustomCallBack<ConfirmResponse>(this) {
            override fun onResponse(
                call: Call<ConfirmResponse>,
                response: Response<ConfirmResponse>
            ) {
                super.onResponse(call, response)
                progressDialog.dismiss()
                if (response.isSuccessful) {
                    // A successful response must contain data.reference_key, which is
                    // force-unwrapped. When GiftAidFragment.instance is null, nothing further
                    // happens.
                    GiftAidFragment.instance?.sendNextStep(response.body()?.data?.reference_key!!)
                } else {
                    // Error responses are expected to carry an error body, which is
                    // force-unwrapped.
                    showErrorMessage(this@MainActivity, response.errorBody()?.charStream()!!)
                }
            }

            override fun onFailure(call: Call<ConfirmResponse>, t: Throwable) {
                super.onFailure(call, t)
                progressDialog.dismiss()
            }

        })

    }

    /**
     * Unlike the drawer items, this navigates to donation history even when it is already shown.
     * position indexes adapter.data and is passed on to the read callback along with the
     * notification id.
     */
    override fun onItemClick(position: Int) {
        mainNavController.navigate(R.id.donationHistoryFragment)
        setToolbarTitle(4)
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
        val data = adapter.data[position]
        campaignsEndpoints.readedNotification(data.id).enqueue(NotificationReadCallback(this,position, this))
    }
}
