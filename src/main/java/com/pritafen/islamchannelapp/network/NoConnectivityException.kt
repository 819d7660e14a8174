/*
 * An IOException, so Retrofit reports it to onFailure; its message is fixed.
 */
package com.pritafen.islamchannelapp.network

import java.io.IOException

class NoConnectivityException : IOException() {

    override val message: String?
        get() = "No Internet Connection"
}
