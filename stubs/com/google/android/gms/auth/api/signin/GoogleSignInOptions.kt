// Stand-in for play-services-auth's GoogleSignInOptions: what a Google sign-in asks for.
package com.google.android.gms.auth.api.signin

/**
 * Holds only the email request and the server client id, whereas the library's options also carry
 * ID, profile and scopes.
 */
class GoogleSignInOptions private constructor(
    val requestEmail: Boolean,
    val serverClientId: String?
) {
    class Builder(options: GoogleSignInOptions) {
        private var requestEmail = options.requestEmail
        private var serverClientId = options.serverClientId

        fun requestEmail(): Builder {
            requestEmail = true
            return this
        }

        fun requestServerAuthCode(serverClientId: String): Builder {
            require(this.serverClientId == null || this.serverClientId == serverClientId) {
                "two different server client ids provided"
            }
            this.serverClientId = serverClientId
            return this
        }

        fun build() = GoogleSignInOptions(requestEmail, serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(false, null)
    }
}
