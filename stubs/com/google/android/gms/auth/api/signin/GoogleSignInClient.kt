// Stand-in for play-services-auth's GoogleSignInClient. getSignInIntent is the Intent of Google's
// sign-in screen: started for result, it is answered (by whoever plays that screen, e.g. a test)
// with RESULT_OK and extras "email" (required), "id", "displayName", "serverAuthCode".
package com.google.android.gms.auth.api.signin

import android.content.Intent

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {

    fun getSignInIntent(): Intent = Intent(GoogleSignIn.ACTION_SIGN_IN)
        .setPackage("com.google.android.gms")
        .putExtra("requestEmail", options.requestEmail)
        .putExtra("serverClientId", options.serverClientId)
}
