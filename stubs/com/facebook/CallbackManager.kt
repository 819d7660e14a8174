// Stand-in for the Facebook SDK's CallbackManager: hands activity results to the callbacks
// registered for their request codes (LoginManager registers the login one).
package com.facebook

import android.content.Intent
import com.facebook.internal.CallbackManagerImpl

interface CallbackManager {
    /** Returns true when the result belonged to a registered Facebook request code. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}
