// Stand-in for the Facebook SDK's AccessToken: the token a Facebook login grants.
package com.facebook

class AccessToken(
    val token: String,
    val applicationId: String,
    val userId: String,
    permissions: Collection<String?>?
) {
    val permissions: Set<String?> = permissions?.toSet() ?: emptySet()
}
