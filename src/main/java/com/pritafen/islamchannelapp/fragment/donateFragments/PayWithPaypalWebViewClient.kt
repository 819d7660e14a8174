package com.pritafen.islamchannelapp.fragment.donateFragments

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pritafen.islamchannelapp.progressDialog

/**
 * Follows the PayPal page that PaymentFragment loads. PayPal sends the donor back to the return
 * URL with paymentId (and PayerID) once the payment is approved, or to a cancel URL (a path
 * containing "cancel"). Either one is handled in the app instead of being loaded: the API is told
 * the outcome, and an approved payment goes on to the done step. isSubscribed turns true once a
 * return was handled, so a later redirect is not confirmed twice.
 */
class PayWithPaypalWebViewClient(val fragment: PaymentFragment, var isSubscribed: Boolean) :
    WebViewClient() {

    // The WebResourceRequest form calls this one by default, so both reach it.
    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return handleReturn(Uri.parse(url ?: return false))
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        progressDialog.dismiss()
        // Hands the loaded page to the "HTMLOUT" interface.
        view?.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
    }

    /**
     * True when url is PayPal's return or cancel URL, which is then handled here and not loaded.
     */
    private fun handleReturn(url: Uri): Boolean {
        if (url.isOpaque) return false
        val paymentId = url.getQueryParameter("paymentId")
        val payerId = url.getQueryParameter("PayerID")
        val cancelled = url.path?.contains("cancel", true) == true
        val approved = paymentId != null && !cancelled
        if (!approved && !cancelled) return false
        if (!isSubscribed) {
            isSubscribed = true
            fragment.paymentId = paymentId ?: url.getQueryParameter("token")
            fragment.paymentMethodId = payerId
            fragment.statusType = if (approved) "true" else "false"
            progressDialog.show()
            confirmDonation(fragment)
        }
        return true
    }
}
