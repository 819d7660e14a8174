/*
 * Collects an optional UK Gift Aid declaration, shows the fee and total for the chosen payment
 * method, and sends the donation to the server before handing off to a payment screen.
 * onViewCreated runs initFragment, which sets up the grid, price labels, title spinner and a
 * profile prefill, then setClickEvents. Picking a method in the grid updates selectedPos and the
 * companion's gateway, and setPrice recomputes the totals. The Next button gathers the gift-aid
 * fields only when confirm is set, then calls sendDonationRequest, whose reply picks card, Google
 * Pay or PayPal by selectedPos. The amounts come from static state on DonateFragment and
 * DonationFragment, and the companion stores instance, clientSecret and gateway for reach beyond
 * one fragment.
 */
package com.pritafen.islamchannelapp.fragment.donateFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.LOAD_PAYMENT_DATA_REQUEST_CODE
import com.pritafen.islamchannelapp.adapter.PaymentMethodAdapter
import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
import com.pritafen.islamchannelapp.callbackManager
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.dformat
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.RC_SIGN_IN
import com.pritafen.islamchannelapp.dialogs.InfoDialog
import com.pritafen.islamchannelapp.fragment.mainFragments.DonateFragment
import com.pritafen.islamchannelapp.model.authModels.AuthData
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.model.donationModels.PaymentResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.PaymentEndpoints
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.utils.handleSignInResult
import com.pritafen.islamchannelapp.utils.openAddressDialog
import com.pritafen.islamchannelapp.utils.paypalFee
import com.pritafen.islamchannelapp.utils.showErrorMessage
import com.pritafen.islamchannelapp.utils.stripeFee
import com.stripe.android.GooglePayConfig
import com.stripe.android.PaymentConfiguration
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response

class GiftAidFragment : Fragment(), RecyclerViewOnClick {

    /**
     * Shared across all instances: instance is set in onViewCreated, clientSecret is overwritten
     * by each successful donation reply, and gateway follows the last grid choice.
     */
    companion object {
        var instance: GiftAidFragment? = null
        var clientSecret: String? = null
        var gateway: String = "stripe"
    }

    var titleList: ArrayList<String>? = null
    /**
     * Set only by the confirm checkbox; when true, Next requires and sends the gift-aid details,
     * and when false it sends a null declaration.
     */
    var confirm = false
    /**
     * Read from the "donateDate" argument; its presence also decides which step the Back button
     * returns to.
     */
    var donateDateArray: LinkedHashMap<String, String>? = null
    /**
     * Grid index of the payment method: 0 card, 1 Google Pay, 2 PayPal; it drives both the fee
     * formula and the branch taken after the server replies.
     */
    var selectedPos: Int = 0

    /**
     * Runs at construction, before any grid click, so a new instance starts with the same gateway
     * as selectedPos 0.
     */
    init {
        gateway = "stripe"
    }

    /**
     * Copied from DonationFragment.specialNight in initFragment; it narrows the grid to two
     * columns and is passed into stripeFee.
     */
    var split: Boolean = false
    /**
     * Captured once when the fragment is built; sendDonationRequest reads DonateFragment.sum again
     * rather than this copy.
     */
    val price: String = DonateFragment.sum
    private var address: String? = null
    private var postalCode: String? = null
    private var title: String? = null
    private var firstName: String? = null
    private var lastName: String? = null
    /**
     * Assigned in initFragment, so sendDonationRequest must not run before onViewCreated.
     */
    private lateinit var paymentEndpoints: PaymentEndpoints
    lateinit var adapter: PaymentMethodAdapter

    //Google Pay Payment Data
    private val paymentsClient: PaymentsClient by lazy {
        // Built lazily on first payWithGoogle call, which needs the fragment attached to an
        // activity.
        Wallet.getPaymentsClient(
            requireActivity(),
            Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_TEST)
                .build()
        )
    }

    /**
     * Builds a Google Pay API version 2.0 request for card payments with billing address (minimal
     * format plus phone) and email; the tokenization block comes from Stripe's GooglePayConfig, so
     * the returned token is meant for Stripe.
     */
    private fun createPaymentDataRequest(): PaymentDataRequest {
        val cardPaymentMethod = JSONObject()
            .put("type", "CARD")
            .put(
                "parameters",
                JSONObject()
                    .put(
                        "allowedAuthMethods",
                        JSONArray()
                            .put("PAN_ONLY")
                            .put("CRYPTOGRAM_3DS")
                    )
                    .put(
                        "allowedCardNetworks",
                        JSONArray()
                            .put("AMEX")
                            .put("DISCOVER")
                            .put("MASTERCARD")
                            .put("VISA")
                    )
                    .put("billingAddressRequired", true)
                    .put(
                        "billingAddressParameters",
                        JSONObject()
                            .put("format", "MIN")
                            .put(
                                "phoneNumberRequired",
                                true
                            )
                    )
            )
            .put(
                "tokenizationSpecification", GooglePayConfig(requireContext())
                    .tokenizationSpecification
            )

        val cardPaymentMethods = JSONArray().put(cardPaymentMethod)
        val paymentDataRequest = JSONObject()
            .put("apiVersion", 2)
            .put("apiVersionMinor", 0)
            .put("allowedPaymentMethods", cardPaymentMethods)
            .put(
                "transactionInfo",
                JSONObject()
                    .put("totalPrice", "10.00")
                    .put("totalPriceStatus", "FINAL")
                    .put("currencyCode", "USD")
            )
            .put("merchantInfo", JSONObject().put("merchantName", "Example Merchant"))
            .put("emailRequired", true)

        return PaymentDataRequest.fromJson(paymentDataRequest.toString())
    }

    /**
     * Reached only from the donation reply when selectedPos is 1, after the server has stored the
     * donation.
     */
    private fun payWithGoogle() {
        val paymentDataRequest = createPaymentDataRequest()
        val future = paymentsClient.loadPaymentData(paymentDataRequest)

        // The result goes to the activity's onActivityResult under LOAD_PAYMENT_DATA_REQUEST_CODE,
        // not to this fragment's handler.
        AutoResolveHelper.resolveTask(
            future,
            requireActivity(),
            LOAD_PAYMENT_DATA_REQUEST_CODE
        )
    }
    //Google Pay End

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gift_aid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set before anything else so other code holding the companion reference reaches this live
        // fragment.
        instance = this
        super.onViewCreated(view, savedInstanceState)
        initFragment()
        setClickEvents()
    }

    private fun initFragment() {
        // An absent argument leaves donateDateArray null, which the request sends as is and the
        // Back button checks.
        donateDateArray = arguments?.getSerializable("donateDate") as LinkedHashMap<String, String>?
        split = DonationFragment.specialNight


        //set payment methods grid
        adapter = if (split || DonateFragment.data.attributes?.paypal_email == null) {
            // Two columns when the split flag is set or the donation has no PayPal email, three
            // otherwise; the column count is passed to the adapter too.
            requireView().findViewById<GridView>(R.id.paymentList).numColumns = 2
            PaymentMethodAdapter(requireContext(), this, selectedPos, 2)
        } else {
            requireView().findViewById<GridView>(R.id.paymentList).numColumns = 3
            PaymentMethodAdapter(requireContext(), this, selectedPos, 3)
        }

        requireView().findViewById<GridView>(R.id.paymentList).adapter = adapter
        // Must be assigned before any Next click, because sendDonationRequest uses it directly.
        paymentEndpoints = Api(requireContext()).paymentEndpoints()
        // Re-initialises Stripe with the key it already holds, so it depends on
        // PaymentConfiguration having been set up earlier.
        PaymentConfiguration.init(
            requireContext(),
            PaymentConfiguration.getInstance(requireContext()).publishableKey
        )

        //set progress
        progressDialog = ProgressDialog(requireContext())

        // Needs selectedPos and split already set, since they pick the fee formula.
        setPrice()


        //set gift aid text
        val giftAidedPrice = dformat().parse(price)!!.toDouble() + (dformat().parse(price)?.toDouble()!!) / 4
        val donatePrice = "<font color='#E10C0D'><b>£" + dformat().format(giftAidedPrice) + "</b></font>"
        val currentPrice = "<font color='#E10C0D'><b>£$price</b></font>"
        requireView().findViewById<CheckBox>(R.id.btnGiftAid).text = HtmlCompat.fromHtml(
            "I would like my $currentPrice donation to become $donatePrice at no extra cost to me",
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )

        //setSpinner
        titleList = arrayListOf("Ms", "Mr", "Mrs")
        // Spinner order matches titleList, which the spinner listener and the profile prefill both
        // index into.
        ArrayAdapter(
            requireContext(),
            R.layout.item_list_spinner,
            titleList!!
        ).also { adapter ->
            adapter.setDropDownViewResource(R.layout.item_list_spinner2_title)
            requireView().findViewById<Spinner>(R.id.spinnerTitle).adapter = adapter
        }

        //Get Data
        if (AuthResponse.getFromSharedPrefs(requireContext()) != null) {
            // Only a stored sign-in triggers the profile fetch; anonymous donors fill the gift-aid
            // form by hand.
            setGiftValues()
        }
    }

    override fun onItemClick(position: Int) {
        // Reads the selection from the adapter rather than the clicked position argument.
        selectedPos = adapter.selectedPos

        setPrice()

        // Positions outside 0..2 leave the gateway unchanged. gateway lives in the companion
        // object, so each new instance sets it back to "stripe" to match its selectedPos.
        when (selectedPos) {
            0 -> {
                gateway = "stripe"
            }
            1 -> {
                gateway = "google_pay"
            }
            2 -> {
                gateway = "paypal"
            }
        }
    }

    /**
     * Recomputes the fee, donation and total labels for the current selectedPos.
     */
    private fun setPrice() {
        val fee = if (selectedPos == 2) {
            // The price is parsed and cut to a whole number before the fee call, so "12.50" gives
            // 12.
            val paypalAmount = dformat().parse(price)?.toInt()!!
            paypalFee(paypalAmount)
        } else {
            val stripeAmount = dformat().parse(price)?.toInt()!!
            stripeFee(stripeAmount, split)
        }

        // Below 1, the label gets an extra "0" ahead of whatever dformat returns; the value itself
        // is not changed.
        if (fee < 1)
            requireView().findViewById<TextView>(R.id.processingFee).text =
                "£0" + dformat().format(fee)
        else
            requireView().findViewById<TextView>(R.id.processingFee).text =
                "£" + dformat().format(fee)

        requireView().findViewById<TextView>(R.id.donationAmount).text =
            "£$price"

        // Total is the full parsed price, fractions kept, plus the fee; with a price of 20 and a
        // fee of 0.5 it is 20.5 before formatting.
        val total = dformat().parse(price)!!.toDouble() + fee
        requireView().findViewById<TextView>(R.id.totalPrice).text =
            "£" + dformat().format(total)
    }

    private fun setClickEvents() {

        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
            // With confirm set, a failed getRequired sends nothing and leaves its error labels
            // visible.
            if (confirm) {
                if (getRequired()) {
                    val giftAid =
                        PaymentEndpoints.GiftAid(title, firstName, lastName, address, postalCode)
                    sendDonationRequest(giftAid)
                }

            } else {
                sendDonationRequest(null)
            }
        }
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
            // No donation date means the user came from step 2; otherwise Back goes to step 1.
            if (donateDateArray == null)
                DonateFragment.instance.setBack(2)
            else
                DonateFragment.instance.setBack(1)
        }

        requireView().findViewById<CheckBox>(R.id.btnGiftAid).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                requireView().findViewById<LinearLayout>(R.id.giftDetail).visibility = View.VISIBLE
                // The scroll is posted so it runs after the newly visible section is laid out and
                // reaches the new bottom.
                requireView().findViewById<ScrollView>(R.id.scroll).post {
                    requireView().findViewById<ScrollView>(R.id.scroll).fullScroll(View.FOCUS_DOWN)
                }
            } else {
                requireView().findViewById<LinearLayout>(R.id.giftDetail).visibility = View.GONE
                confirm = false
                // Unchecking Gift Aid also unchecks confirm, which fires the confirm listener and
                // hides the address section as well.
                requireView().findViewById<CheckBox>(R.id.btnConfirm).isChecked = false
            }
        }

        // Only this listener and the Gift Aid listener change confirm, so the flag follows this
        // checkbox.
        requireView().findViewById<CheckBox>(R.id.btnConfirm).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                requireView().findViewById<View>(R.id.giftAddress).visibility = View.VISIBLE
                confirm = true
                requireView().findViewById<ScrollView>(R.id.scroll).post {
                    requireView().findViewById<ScrollView>(R.id.scroll).fullScroll(View.FOCUS_DOWN)
                }
            } else {
                requireView().findViewById<View>(R.id.giftAddress).visibility = View.GONE
                confirm = false

            }

        }

        requireView().findViewById<Button>(R.id.findAdressButton).setOnClickListener {
            openFindAddressDialog()
        }

        requireView().findViewById<ImageView>(R.id.btnFeeInfo).setOnClickListener {
            InfoDialog(requireContext()).show()
        }

        requireView().findViewById<Spinner>(R.id.spinnerTitle).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Maps the spinner index to the uppercase code the server gets; title stays
                    // null until the spinner reports a selection.
                    when (position) {
                        0 -> {
                            title = "MS"
                        }
                        1 -> {
                            title = "MR"
                        }
                        2 -> {
                            title = "MRS"
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
    }

    private fun openFindAddressDialog() {
        // An empty postcode shows its error and skips the lookup; otherwise the dialog writes the
        // chosen address into the full-address field.
        if (requireView().findViewById<EditText>(R.id.postalCodeEdt).text.toString()
                .isEmpty()
        ) {
            requireView().findViewById<TextView>(R.id.postalCodeRequired).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.postalCodeRequired).visibility =
                View.GONE
            val postal = requireView().findViewById<EditText>(R.id.postalCodeEdt).text.toString()
            openAddressDialog(requireContext(),
                postal,
                requireView().findViewById(R.id.paymentFullAdressEditText)
            )
        }
    }

    /**
     * Prefills the gift-aid form from the signed-in user's profile; fields the server leaves null
     * keep their current text.
     */
    private fun setGiftValues() {
        progressDialog.show()


        Api(requireContext()).authEndpoints().userData().enqueue(object :
            CustomCallBack<AuthData>(requireContext()) {
            override fun onResponse(call: Call<AuthData>, response: Response<AuthData>) {
                super.onResponse(call, response)
                progressDialog.dismiss()

                if (response.isSuccessful) {
                    requireView().findViewById<EditText>(R.id.firstNameEdt)
                        ?.setText(response.body()?.data?.attributes?.first_name)
                    requireView().findViewById<EditText>(R.id.lastNameEdt)
                        ?.setText(response.body()?.data?.attributes?.last_name)
                    response.body()?.data?.attributes?.title?.let {
                        // Matches the stored title case-insensitively against titleList, so "MR"
                        // selects index 1 ("Mr").
                        titleList!!.forEachIndexed { index, element ->
                            if (response.body()?.data?.attributes?.title!!.equals(
                                    element,
                                    true
                                )
                            ) {
                                requireView().findViewById<Spinner>(R.id.spinnerTitle)
                                    ?.setSelection(index)
                            }
                        }
                    }
                    response.body()?.data?.attributes?.address?.let {
                        requireView().findViewById<EditText>(R.id.paymentFullAdressEditText)
                            .setText(response.body()?.data?.attributes?.address)
                    }
                    response.body()?.data?.attributes?.post_code?.let {
                        requireView().findViewById<EditText>(R.id.postalCodeEdt)
                            .setText(response.body()?.data?.attributes?.post_code)
                    }
                }
            }

            override fun onFailure(call: Call<AuthData>, t: Throwable) {
                super.onFailure(call, t)
                // On failure the form stays as it was and only the progress dialog is closed.
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Copies the four form fields into the properties the GiftAid model is built from, so it must
     * run just before that model is made.
     */
    private fun getRequired(): Boolean {

        firstName = requireView().findViewById<EditText>(R.id.firstNameEdt).text.toString()
        lastName = requireView().findViewById<EditText>(R.id.lastNameEdt).text.toString()
        postalCode = requireView().findViewById<EditText>(R.id.postalCodeEdt).text.toString()
        address = requireView().findViewById<EditText>(R.id.paymentFullAdressEditText).text.toString()

        // Each field is checked on its own rather than stopping at the first gap, so every missing
        // field shows its error at once.
        if (firstName.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.firstNameRequired).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.firstNameRequired).visibility = View.GONE

        }

        if (lastName.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.lastNameRequired).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.lastNameRequired).visibility = View.GONE

        }

        if (postalCode.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.postalCodeRequired).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.postalCodeRequired).visibility = View.GONE
        }

        if (address.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.paymentFullAdressErrorTextView).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.paymentFullAdressErrorTextView).visibility = View.GONE
        }


        // True only when all four fields are non-empty; EditText text is never null, so these
        // checks test only for empty strings.
        return !(firstName.isNullOrEmpty() || lastName.isNullOrEmpty()  || address.isNullOrEmpty() || postalCode.isNullOrEmpty())
    }

    private fun sendDonationRequest(giftAid: PaymentEndpoints.GiftAid?) {
        progressDialog.show()
        // Each entry of DonationFragment.priceList becomes a sub-donation; a price of "10.00"
        // becomes 10, and a missing id, type or price throws.
        val sub = ArrayList<PaymentEndpoints.SubDonation>()
        DonationFragment.priceList!!.forEach {
            sub.add(
                PaymentEndpoints.SubDonation(
                    it.data!!.id!!,
                    it.price!!.replace(".00", "").toInt(),
                    it.data!!.type!!
                )
            )
        }
        // An occasion id is sent only for a special-night donation; otherwise the field is null.
        val occasionId = if (DonationFragment.specialNight) DonationFragment.occasionModel?.data?.id else null

        // The amount has to be a whole number, optionally ending in ".00": "25.00" gives 25, while
        // a string like "12.50" fails toInt and throws.
        val model = PaymentEndpoints.DonateRequest(
            DonateFragment.sum.replace(".00", "").toInt(),
            "Charity",
            DonationFragment.donationType,
            DonateFragment.donateId,
            gateway,
            giftAid,
            donateDateArray,
            sub,
            "android",
            occasionId
        )
        paymentEndpoints.sendDonationTypes(model).enqueue(object :
            CustomCallBack<PaymentResponse>(requireContext()) {
            override fun onResponse(
                call: Call<PaymentResponse>,
                response: Response<PaymentResponse>
            ) {
                super.onResponse(call, response)

                if (response.isSuccessful) {
                    // Stored in the companion before branching, so the card path and any later
                    // reader see the same value.
                    clientSecret = response.body()?.data?.client_secret

                    when (selectedPos) {
                        0 -> {
                            progressDialog.dismiss()
                            findNavController().navigate(
                                R.id.action_giftAidFragment_to_paymentFragment,
                                bundleOf("clientSecret" to clientSecret)
                            )
                        }

                        // The progress dialog stays open while Google Pay runs; onResume closes it
                        // when the fragment resumes.
                        1 -> {
                            //Google Pay
                            payWithGoogle()
                        }

                        2 -> {
                            progressDialog.dismiss()
                            // For PayPal the redirect link is passed under the "clientSecret" key,
                            // so the payment screen receives it in the same argument slot as a
                            // card secret.
                            findNavController().navigate(
                                R.id.action_giftAidFragment_to_paymentFragment,
                                bundleOf("clientSecret" to response.body()?.data?.redirect_link)
                            )
                        }
                    }
                } else {
                    progressDialog.dismiss()
                    // A non-success reply closes the dialog and shows the server's error body; the
                    // user stays on this screen.
                    showErrorMessage(
                        requireContext(),
                        response.errorBody()!!.charStream()
                    )
                }
            }

            override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                super.onFailure(call, t)
                progressDialog.dismiss()
            }
        })
    }

    //GoogleSign in
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to callbackManager first; then only the sign-in code goes to
        // the Google sign-in handler, and all other codes clear the window flags.
        callbackManager.onActivityResult(requestCode, resultCode, data)


        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(requireContext(), task, true)
        } else {
            clearFlags(requireActivity())
        }
    }



    override fun onResume() {
        super.onResume()
        // Closes a dialog left open across another activity, such as the Google Pay sheet.
        progressDialog?.dismiss()
        clearFlags(requireActivity())
    }

    /**
     * Public so code holding the companion instance can finish the flow: it moves the parent to
     * step 1 and opens the done screen with the reference key.
     */
    fun sendNextStep(refKey: String) {
        DonateFragment.instance.setNext(1)
        findNavController().navigate(
            R.id.action_giftAidFragment_to_doneFragment,
            bundleOf("ref" to refKey)
        )

    }
}
