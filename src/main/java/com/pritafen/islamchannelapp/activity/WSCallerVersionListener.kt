package com.pritafen.islamchannelapp.activity

/**
 * Receives the result of the store version check run by UpdateControlActivity, on the main thread.
 */
interface WSCallerVersionListener {
    fun onGetResponse(isUpdateAvailable: Boolean)
}
