/*
 * Hosts the sign-in navigation graph. It logs the app's signing-certificate hashes, then stores
 * this screen's NavController in the shared navController. When launched with "login" set to true,
 * it jumps straight to the login screen.
 */
package com.pritafen.islamchannelapp.activity

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.util.Log
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.navController
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class AuthActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        printHashKey(applicationContext)
        // The assignment must come before any fragment reads the shared navController.
        navController = Navigation.findNavController(this, R.id.container)
        // Popping inclusively up to firstFragment removes it from the back stack, so Back from
        // login does not return to it.
        if (intent.getBooleanExtra("login", false)) navController.navigate(R.id.loginFragment, null, NavOptions.Builder().setPopUpTo(R.id.firstFragment, true).build())
    }

    // Logs the Base64 SHA hash of each app signing certificate
    private fun printHashKey(pContext: Context) {

        try {
            // With GET_SIGNATURES the result holds the signatures that the loop hashes.
            val info: PackageInfo = pContext.getPackageManager()
                .getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                // A fresh digest for each signature keeps one certificate's bytes out of the next
                // hash.
                val md: MessageDigest = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                // Base64.DEFAULT ends the logged string with a line break.
                val hashKey = String(Base64.encode(md.digest(), Base64.DEFAULT))
                Log.i("TAG", "printHashKey() Hash Key: $hashKey")
            }
        } catch (e: NoSuchAlgorithmException) {
            Log.e("TAG", "printHashKey()", e)
        } catch (e: Exception) {
            Log.e("TAG", "printHashKey()", e)
        }
    }
}
