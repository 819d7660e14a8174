/*
 * Runs the donation checkout screen, either through Stripe with a saved or newly typed card, or
 * through PayPal in an embedded web page. onViewCreated reads the "clientSecret" argument and
 * picks the path: a value containing "sandbox" is loaded as a URL in the WebView, and any other
 * value is used as the Stripe payment intent secret. On the Stripe path, the spinner and radio
 * group set savedCard and paymentMethod, and the Next button reads them to decide how to confirm
 * the payment. Stripe's result comes back through onActivityResult to the result callbacks.
 */
package com.pritafen.islamchannelapp.fragment.donateFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.adapter.PaymentMethodsAdapter
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.dformat
import com.pritafen.islamchannelapp.dialogs.InfoDialog
import com.pritafen.islamchannelapp.fragment.mainFragments.DonateFragment
import com.pritafen.islamchannelapp.model.PaymentMethodData
import com.pritafen.islamchannelapp.model.PaymentMethods
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.PaymentEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.setFlags
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.ui.WebInterface
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.view.CardInputWidget
import retrofit2.Call
import retrofit2.Response

class PaymentFragment : Fragment() {
    lateinit var stripe: Stripe
    lateinit var paymentEndpoints: PaymentEndpoints
    private lateinit var donorId: String
    private lateinit var clientSecret: String
    lateinit var statusType: String
    /**
     * True means the Next button pays with the card picked in the spinner. It becomes false when
     * the user picks the new-card option or the donor has no saved cards.
     */
    var savedCard = true
    private var params: PaymentMethodCreateParams? = null
    /**
     * Id of the saved card picked in the spinner. It stays null while the placeholder at position
     * 0 is selected.
     */
    var paymentMethod: String? = null
    /**
     * Backs the spinner's adapter, so a spinner position is also an index into this list.
     */
    val savedCards = ArrayList<PaymentMethodData>()
    var paymentMethodId: String? = null
    var paymentId: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These must be set before either path runs, because both the card list call and the
        // payment start use them.
        paymentEndpoints = Api(requireContext()).paymentEndpoints()
        progressDialog = ProgressDialog((requireContext()))

        // Disable the postal code field
        view.findViewById<CardInputWidget>(R.id.cardInputWidget).postalCodeEnabled = false


        // If no user is stored, the safe calls give null and toString turns it into the text
        // "null", which is then sent as the donor id.
        donorId = AuthResponse.getFromSharedPrefs(requireContext())?.data?.user?.id.toString()

        // The listeners are attached before a path is chosen, so the Next button is already active
        // while the saved cards are still loading.
        setClickEvents()

        // The non-null assertion throws if the fragment was opened without this argument.
        clientSecret = arguments?.getString("clientSecret")!!

        // Check if payment is through PayPal
        if(clientSecret.contains("sandbox")){
            progressDialog.show()
            payWithPaypal()
        }else{
            requireView().findViewById<RelativeLayout>(R.id.rlStripe).visibility = View.VISIBLE
            requireView().findViewById<WebView>(R.id.webView).visibility = View.GONE
            initFragment()
        }
    }

    // Function to make payment through paypal. This will open a web view and will load the paypal URL
    private fun payWithPaypal() {
        requireView().findViewById<RelativeLayout>(R.id.rlStripe).visibility = View.GONE
        requireView().findViewById<WebView>(R.id.webView).visibility = View.VISIBLE

        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).addJavascriptInterface(
            WebInterface(requireContext()),
            "HTMLOUT"
        )
        // Always passed as false from here; this method never changes it.
        var isSubscribed = false
        requireView().findViewById<WebView>(R.id.webView).webViewClient =
            PayWithPaypalWebViewClient(this, isSubscribed)
        // The same string that the Stripe path would use as the secret is loaded here as a page
        // address.
        requireView().findViewById<WebView>(R.id.webView).loadUrl(clientSecret)
    }

    // Function to inititalize all the fields related to Stripe
    private fun initFragment() {
        // The Stripe path hides this layout and relabels the shared button to "next".
        requireView().findViewById<LinearLayout>(R.id.linear).visibility = View.GONE
        requireView().findViewById<Button>(R.id.btnHome).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btnHome).text = getString(R.string.next)

        val donationAmount = DonateFragment.sum

        // Grosses the donation up so that taking 2.9% plus 0.20 from the total still leaves the
        // full donation. For example, 10 gives (10.20 / 0.971) minus 10, about 0.5046.
        val fee = (((dformat().parse(donationAmount)!!.toDouble() + 0.2) / 0.971) - dformat().parse(donationAmount)!!.toDouble())

        // Fees below 1 get "£0" in front of the formatted number. Larger fees get only "£".
        if(fee<1){
            requireView().findViewById<TextView>(R.id.processingFee).text = "£0" + dformat().format(fee)
        }else{
            requireView().findViewById<TextView>(R.id.processingFee).text = "£" + dformat().format(fee)
        }
        requireView().findViewById<TextView>(R.id.donationAmount).text = "£" + donationAmount

        // Continuing the example, a donation of 10 gives a total of about 10.5046 before
        // formatting.
        val total = dformat().parse(donationAmount)!!.toDouble() + fee

        requireView().findViewById<TextView>(R.id.totalPrice).text = "£" + dformat().format(total)

        // Enable the list of credit card
        listCreditCards()

    }

    //Function to set all the click events of the fragment
    private fun setClickEvents() {
        requireView().findViewById<Button>(R.id.btnHome).setOnClickListener {
            // The saved-card path needs a spinner selection. Without one, it shows a toast and
            // does not call Stripe.
            if(savedCard){
                if(paymentMethod!=null){
                    progressDialog.show()
                    // A new Stripe client is made with the publishable key on every press.
                    // confirmPayment then reports back through onActivityResult.
                    stripe = Stripe(requireContext(), PaymentConfiguration.getInstance(requireContext()).publishableKey)
                    stripe.confirmPayment(this, ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethod!!, clientSecret))
                }else{
                    CustomToastMessage(requireContext(), getString(R.string.select_card),false)
                }
            }else{
                startStripePayment()
            }
        }

        requireView().findViewById<ImageView>(R.id.btnFeeInfo).setOnClickListener {
            InfoDialog(requireContext()).show()
        }

        // Only the useSameCard button is checked; any other checked button in the group switches
        // the screen to new-card entry.
        requireView().findViewById<RadioGroup>(R.id.radioGruop)
            .setOnCheckedChangeListener { _, _ ->
                if (requireView().findViewById<RadioButton>(R.id.useSameCard).isChecked) {
                    requireView().findViewById<Spinner>(R.id.spinnerCards).isEnabled = true
                    requireView().findViewById<Spinner>(R.id.spinnerCards).alpha = 1f
                    requireView().findViewById<Spinner>(R.id.spinnerCards).visibility =
                        View.VISIBLE

                    requireView().findViewById<LinearLayout>(R.id.linearStripe).visibility =
                        View.GONE
                    savedCard = true
                } else {
                    requireView().findViewById<Spinner>(R.id.spinnerCards).isEnabled = false
                    // Resetting to position 0 makes the item listener set paymentMethod back to
                    // null, so a card picked earlier cannot be charged after switching.
                    requireView().findViewById<Spinner>(R.id.spinnerCards).setSelection(0)
                    requireView().findViewById<Spinner>(R.id.spinnerCards).alpha = 0.5f
                    requireView().findViewById<Spinner>(R.id.spinnerCards).visibility =
                        View.GONE

                    requireView().findViewById<LinearLayout>(R.id.linearStripe).visibility =
                        View.VISIBLE

                    savedCard = false
                }
            }

        requireView().findViewById<Spinner>(R.id.spinnerCards)?.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?,
                                        view: View?,
                                        position: Int,
                                        id: Long) {
                // Position 0 is the placeholder, so only positions from 1 up map to a real card in
                // savedCards.
                paymentMethod = if (position != 0) {
                    savedCards[position].id

                } else {
                    null
                }
            }

        }
    }

    // Function to make an API call to Get a list of saved credit cards
    private fun listCreditCards() {
        // The placeholder must stay at index 0 so spinner positions line up with savedCards.
        // Position 0 then means no card chosen.
        savedCards.clear()
        // The placeholder item is filled with empty strings, so it has no usable card id.
        savedCards.add(PaymentMethodData(getString(R.string.choose_a_card), "","","",""))

        paymentEndpoints.getPaymentMethods(donorId).enqueue(object :CustomCallBack<PaymentMethods>(requireContext()) {
            override fun onResponse(
                call: Call<PaymentMethods>,
                response: Response<PaymentMethods>
            ) {
                super.onResponse(call, response)
                // The reply can arrive after the fragment's view is gone. Returning here avoids
                // requireView throwing.
                if (view == null) return
                if (response.isSuccessful) {
                    // An empty list dims the saved-card choice and opens the card entry form, so
                    // the Next button takes the new-card path.
                    if (response.body()?.data?.size == 0) {
                        savedCard = false

                        requireView().findViewById<RadioButton>(R.id.useSameCard).alpha = 0.5f
                        requireView().findViewById<Spinner>(R.id.spinnerCards).alpha = 0.5f
                        requireView().findViewById<LinearLayout>(R.id.linearStripe).visibility =
                            View.VISIBLE
                    } else {
                        // Cards are appended after the placeholder, so the first card sits at
                        // spinner position 1.
                        for (card in response.body()?.data!!) {
                            savedCards.add(card)
                        }
                        requireView().findViewById<Spinner>(R.id.spinnerCards).isEnabled = true
                        requireView().findViewById<Spinner>(R.id.spinnerCards).alpha = 1f

                        requireView().findViewById<LinearLayout>(R.id.linearStripe).visibility =
                            View.GONE
                    }
                }
                // The adapter is set even when the request fails. In that case the spinner shows
                // only the placeholder.
                val adapterPaymentMethod = PaymentMethodsAdapter(requireContext(), savedCards)
                requireView().findViewById<Spinner>(R.id.spinnerCards).adapter =
                    adapterPaymentMethod
            }
        })
    }

    // Function to call the Stripe payment SDK to handle the payment
    private fun startStripePayment() {
        // The widget returns null when the typed card details are incomplete or invalid. That
        // shows the error text instead of starting a payment.
        params = requireView().findViewById<CardInputWidget>(R.id.cardInputWidget).paymentMethodCreateParams


        if(params != null){
            requireView().findViewById<TextView>(R.id.cardError).visibility = View.GONE
            progressDialog.show()
            // These flags stay set until onResume clears them when the screen comes back after
            // Stripe's flow.
            setFlags(requireActivity())

            stripe =
                Stripe(requireContext(),
                    PaymentConfiguration.getInstance(requireContext()).publishableKey)
            // The card details typed in are sent with the intent secret, so Stripe creates the
            // payment method and confirms it in one call.
            stripe.confirmPayment(this,
                ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(params!!,
                    clientSecret))
        }else if(params == null){
            requireView().findViewById<TextView>(R.id.cardError).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.cardError).visibility = View.GONE
        }

    }

    // Function to Handle the payment result. In case of sucess or in case of failure.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both handlers receive every result. Each Stripe handler acts only when the request code
        // belongs to it. A screen made anew while Stripe's own screen was open has no Stripe yet.
        if (!::stripe.isInitialized) stripe = Stripe(requireContext(), PaymentConfiguration.getInstance(requireContext()).publishableKey)
        // The callbacks get this fragment so they can update the screen once the outcome is known.
        stripe.onPaymentResult(requestCode, data, PaymentResultCallback(this))
        stripe.onSetupResult(requestCode, data, SetupResultCallback(this))

    }

    // Clear the activity flags set when the payment was started
    override fun onResume() {
        super.onResume()

        clearFlags(requireActivity())
    }
}
