/*
 * Holds app-wide values and shared objects: the API base address, request codes, navigation
 * controllers and a progress dialog that screens assign later, Facebook and Google sign-in setup,
 * an email pattern, and helpers that block or unblock touches and format numbers. Kotlin
 * initialises these top-level vals together when any member of the file is first used. Several of
 * them read MyApp.context, so it must be set before then. Each lateinit var throws if it is read
 * before a screen assigns it.
 */
package com.pritafen.islamchannelapp

import android.app.Activity
import android.content.Intent
import android.view.WindowManager
import androidx.navigation.NavController
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.MyApp
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.regex.Pattern

const val BASE_URL = "https://admin.giving-portal.example/api/"

const val LOAD_PAYMENT_DATA_REQUEST_CODE = 53

var DEVICE_TOKEN:String="device_token"
lateinit var progressDialog: ProgressDialog
lateinit var navController: NavController
lateinit var donateNavController: NavController
lateinit var mainNavController: NavController

val permissions = arrayListOf( "email", "public_profile", "user_status")
/**
 * The titles are resolved once, when the file is loaded, so later locale changes are not
 * reflected.
 */
val titleList = arrayListOf(MyApp.context.getString(R.string.choose_a_charity), MyApp.context.getString(R.string.aboutus), MyApp.context.getString(R.string.ourpartners), MyApp.context.getString(R.string.contactus), MyApp.context.getString(R.string.donation_history), MyApp.context.getString(R.string.myprofile), MyApp.context.getString(R.string.campaigns), MyApp.context.getString(R.string.donate))
val callbackManager = CallbackManager.Factory.create()
val EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")
var RC_SIGN_IN = 430
const val REQUEST_PERMISSION = 0

val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestServerAuthCode(MyApp.context.getString(R.string.client_id))
        .build()
/**
 * The client and its sign-in intent are built once and shared by every caller.
 */
val mGoogleSignInClient: GoogleSignInClient = GoogleSignIn.getClient(MyApp.context, gso)
val signInIntent: Intent = mGoogleSignInClient.getSignInIntent()


/**
 * Undoes setFlags. A null activity or window makes this do nothing.
 */
fun clearFlags(activity : Activity?){
    activity?.window?.run {
        clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}


/**
 * Always prints two decimals in UK format: 5 gives "5.00", and 0.5 gives ".50" because "#" drops a
 * zero integer part.
 */
fun dformat() = (NumberFormat.getNumberInstance(Locale.UK) as DecimalFormat).apply { applyPattern("#.00") }
/**
 * Prints up to two decimals: 5.0 gives "5", and 5.456 gives "5.46".
 */
fun decimalFormat() = (NumberFormat.getNumberInstance(Locale.UK) as DecimalFormat).apply { applyPattern("#.##") }

/**
 * Makes the window ignore touches until clearFlags is called on the same activity.
 */
fun setFlags(activity : Activity?){
    activity?.window?.run {
        setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}
