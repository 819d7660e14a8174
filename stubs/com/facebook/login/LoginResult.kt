// Stand-in for the Facebook SDK's LoginResult: the token and permissions of a successful login.
package com.facebook.login

import com.facebook.AccessToken

class LoginResult(
    val accessToken: AccessToken,
    val recentlyGrantedPermissions: Set<String>,
    val recentlyDeniedPermissions: Set<String>
)
