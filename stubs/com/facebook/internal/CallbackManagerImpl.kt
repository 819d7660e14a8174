// Stand-in for the Facebook SDK's CallbackManagerImpl: the CallbackManager that
// CallbackManager.Factory makes, keeping one callback per request code.
package com.facebook.internal

import android.content.Intent
import com.facebook.CallbackManager

class CallbackManagerImpl : CallbackManager {

    fun interface Callback {
        fun onActivityResult(resultCode: Int, data: Intent?): Boolean
    }

    private val callbacks = HashMap<Int, Callback>()

    fun registerCallback(requestCode: Int, callback: Callback) {
        callbacks[requestCode] = callback
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        callbacks[requestCode]?.onActivityResult(resultCode, data) ?: false
}
