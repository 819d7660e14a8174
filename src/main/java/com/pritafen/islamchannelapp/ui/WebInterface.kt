package com.pritafen.islamchannelapp.ui

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

/**
 * Bridge added to the payment WebViews under the name "HTMLOUT". The page's script hands its HTML
 * to processHTML once a page has loaded, and it is written to the log.
 */
class WebInterface(val context: Context) {

    @JavascriptInterface
    fun processHTML(html: String) {
        Log.d("WebInterface", html)
    }
}
