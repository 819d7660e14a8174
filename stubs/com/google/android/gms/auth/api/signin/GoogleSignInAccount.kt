// Stand-in for play-services-auth's GoogleSignInAccount: the signed-in Google account.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount internal constructor(
    val id: String?,
    val email: String?,
    val displayName: String?,
    val serverAuthCode: String?
)
