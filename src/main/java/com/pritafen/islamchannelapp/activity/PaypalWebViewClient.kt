package com.pritafen.islamchannelapp.activity

import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pritafen.islamchannelapp.progressDialog
import kotlinx.android.synthetic.main.activity_appeal.*

/**
 * Watches the PayPal page of AppealActivity. PayPal ends by sending the browser back with the
 * payment's paymentId in the query (and PayerID once approved), or to a cancel URL (a path
 * containing "cancel"). Either one closes the page, shows the appeal form again and sends the
 * outcome to the server with the "paypal" gateway; every other page loads as usual.
 */
class PaypalWebViewClient(private val activity: AppealActivity) : WebViewClient() {

    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        // Opaque URLs (about:, mailto:, javascript:) have no query to read.
        if (uri.isOpaque) return false
        val paymentId = uri.getQueryParameter("paymentId")
        val cancelled = uri.path?.contains("cancel", true) == true
        if (paymentId == null && !cancelled) return false

        activity.paymentId = paymentId
        activity.statusType = if (cancelled || paymentId == null) "false" else "true"
        activity.webView.visibility = View.GONE
        activity.scrollDonate.visibility = View.VISIBLE
        activity.rlBtm.visibility = View.VISIBLE
        confirmAppealPayment(activity, "paypal", uri.getQueryParameter("PayerID"))
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The donate request left the progress dialog up until PayPal's page is shown.
        progressDialog.dismiss()
    }
}
