/*
 * Shows the single appeal passed in the intent and takes a donation for it. The user picks an
 * amount from a grid or types one, sees the processing fee and total, and may add gift aid
 * details. They then pay with a saved card, a new Stripe card, Google Pay or PayPal. The button
 * handler validates the input, and the app server is asked to create the payment; it returns a
 * client secret or a redirect link. That value drives the chosen payment flow, whose result comes
 * back through onActivityResult. The formatted donateAmount string, selectedPos, savedCard,
 * giftAid and clientSecret are shared by all steps, and init is rerun after a login.
 */
package com.pritafen.islamchannelapp.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ScrollView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.LOAD_PAYMENT_DATA_REQUEST_CODE
import com.pritafen.islamchannelapp.RC_SIGN_IN
import com.pritafen.islamchannelapp.adapter.DonateAmountAdapter
import com.pritafen.islamchannelapp.adapter.PaymentMethodAdapter
import com.pritafen.islamchannelapp.adapter.PaymentMethodsAdapter
import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
import com.pritafen.islamchannelapp.callbackManager
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.dformat
import com.pritafen.islamchannelapp.dialogs.InfoDialog
import com.pritafen.islamchannelapp.dialogs.SignInOrUpDialog
import com.pritafen.islamchannelapp.events.NotificationCenter
import com.pritafen.islamchannelapp.events.NotificationType
import com.pritafen.islamchannelapp.model.PaymentMethodData
import com.pritafen.islamchannelapp.model.PaymentMethods
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.model.authModels.ProfileResponse
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import com.pritafen.islamchannelapp.model.donationModels.GeneralModel
import com.pritafen.islamchannelapp.model.donationModels.PaymentResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.CustomCallBack
import com.pritafen.islamchannelapp.network.endpoints.PaymentEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.ui.WebInterface
import com.pritafen.islamchannelapp.utils.CustomToastMessage
import com.pritafen.islamchannelapp.utils.createPaymentDataRequest
import com.pritafen.islamchannelapp.utils.handleSignInResult
import com.pritafen.islamchannelapp.utils.openAddressDialog
import com.pritafen.islamchannelapp.utils.paypalFee
import com.pritafen.islamchannelapp.utils.showErrorMessage
import com.pritafen.islamchannelapp.utils.stripeFee
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import kotlinx.android.synthetic.main.activity_appeal.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response

class AppealActivity : BaseActivity(), RecyclerViewOnClick {

    /**
     * Rebuilds the screen when a login-success notification arrives, so a guest who signs in from
     * the dialog gets their saved cards and profile data. It is registered in onCreate and removed
     * in onDestroy.
     */
    private val onLoginSuccess: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            init()
        }
    }


    /**
     * When true, the gift aid form must pass getRequired before any payment starts; when false,
     * the button handler clears giftAid so no gift aid is sent.
     */
    var confirm = false
    lateinit var statusType: String
    private var giftAidTitle: String? = null
    var paymentMethodId: String? = null
    /**
     * Picks the payment path on submit: true charges a saved card through confirmPayment, false
     * goes through donateControls. It is set by the radio group and forced to false when the
     * server returns no saved cards.
     */
    var savedCard = true
    /**
     * Index 0 always holds a "choose a card" placeholder, so spinner position n maps to
     * savedCards[n]; position 0 means no card chosen.
     */
    val savedCards = ArrayList<PaymentMethodData>()
    private lateinit var paymentMethodAdapter: PaymentMethodAdapter
    /**
     * Index of the chosen payment method: 0 is a Stripe card, 1 is Google Pay and 2 is PayPal. It
     * selects both the fee formula in setPrices and the flow started after the server replies.
     */
    private var selectedPos = 0
    /**
     * Holds the Stripe client secret from the server, or the PayPal redirect link when selectedPos
     * is 2.
     */
    private var clientSecret: String? = null
    var paymentId: String? = null
    private var params: PaymentMethodCreateParams? = null
    /**
     * Created lazily, on the first Google Pay request.
     */
    private val paymentsClient: PaymentsClient by lazy {
        Wallet.getPaymentsClient(
            this,
            Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_TEST)
                .build()
        )
    }
    /**
     * Kept as a formatted string; "0.00" means no amount chosen and blocks every payment path.
     */
    var donateAmount: String = "0.00"
    private lateinit var donorId: String
    private val donateTypes = ArrayList<GeneralModel>()
    /**
     * Gateway name sent to the server for new-card payments; onItemClick keeps it in step with
     * selectedPos.
     */
    private var gateway = "stripe"
    internal lateinit var paymentEndpoints: PaymentEndpoints
    private var giftAid: PaymentEndpoints.GiftAid? = null
    private var titleList: ArrayList<String>? = null
    internal lateinit var todayAppeals: CharityData
    lateinit var adapter: DonateAmountAdapter
    lateinit var stripe: Stripe

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appeal)
        // The intent must carry a serializable "todayAppeal" extra; a missing one makes this cast
        // to a non-null type throw.
        todayAppeals = intent.extras?.getSerializable("todayAppeal") as CharityData
        val context: Context = this
        paymentEndpoints = Api(context).paymentEndpoints()

        progressDialog = ProgressDialog(context)
        stripe = Stripe(
            context,
            PaymentConfiguration.getInstance(context).publishableKey
        )

        // init needs paymentEndpoints, stripe and progressDialog, so it must run after they are
        // created.
        init()
        setClickEvents()
        NotificationCenter.addObserver(
            context,
            NotificationType.OnLoginSuccess,
            onLoginSuccess
        )
    }

    private fun init() {
        progressDialog.show()
        val context: Context = this

        toolbar_title.text = getString(R.string.tonight_s_appeal)
        campaignName.text = todayAppeals.attributes?.name

        // init also runs again after login, so each view state here is reset rather than assumed.
        linear.visibility = View.GONE
        btnHome.visibility = View.VISIBLE
        btnHome.text = getString(R.string.next)


        cardInputWidget.postalCodeEnabled = false
        // Posted so the scroll happens after layout, when the content height is known.
        scrollDonate.post(Runnable { scrollDonate.fullScroll(ScrollView.FOCUS_UP) })


        // With no stored user, the null id turns into the string "null", which the check below
        // uses to skip fetching cards.
        donorId = AuthResponse.getFromSharedPrefs(context)?.data?.user?.id.toString()

        val allPrices = arrayListOf("10", "25", "50", "100", "250", "500", "750", "1000")

        rvAmountList.layoutManager = GridLayoutManager(context, 4)
        adapter = DonateAmountAdapter(allPrices, this, -1)
        rvAmountList.adapter = adapter
        // Uses the current donateAmount, so rerunning init after login keeps any amount already
        // chosen.
        setPrices(donateAmount)

        // Cleared first so repeated init calls do not duplicate cards, then the placeholder is put
        // back at index 0.
        savedCards.clear()
        savedCards.add(PaymentMethodData(getString(R.string.choose_a_card), "", "", "", ""))
        if (donorId != "null")
            paymentEndpoints.getPaymentMethods(donorId)
                .enqueue(object :
                    CustomCallBack<PaymentMethods>(context) {
                    override fun onResponse(
                        call: Call<PaymentMethods>,
                        response: Response<PaymentMethods>
                    ) {
                        super.onResponse(call, response)
                        if (response.isSuccessful) {
                            // No saved cards: the saved-card controls are dimmed and the new-card
                            // path becomes the default.
                            if (response.body()?.data?.size == 0) {
                                savedCard = false
                                useSameCard.alpha = 0.5f
                                spinnerCards.alpha = 0.5f
                            } else {
                                for (card in response.body()?.data!!) {
                                    savedCards.add(card)
                                }
                                spinnerCards.alpha = 1.0f
                            }
                        }
                        // Set after every server response, including unsuccessful ones, in which
                        // case the spinner shows only the placeholder.
                        spinnerCards.adapter =
                            PaymentMethodsAdapter(context, savedCards)
                    }
                })

        paymentMethodAdapter =
            PaymentMethodAdapter(context, this, selectedPos, 3)
        methodList.adapter = paymentMethodAdapter

        // The order here must match the positions used in the spinnerTitle listener (0 MS, 1 MR, 2
        // MRS).
        titleList = arrayListOf("Ms", "Mr", "Mrs")
        val titleAdapter = ArrayAdapter(context, R.layout.item_list_spinner, titleList!!)
        titleAdapter.setDropDownViewResource(R.layout.item_list_spinner2_title)
        spinnerTitle.adapter = titleAdapter

        // Runs after titleList is built, because the profile title is matched against it.
        setGiftValues()

        progressDialog.dismiss()
    }

    private fun setClickEvents() {
        toolbar2.setNavigationOnClickListener { onBackPressed() }

        edtPrice.editTextWatcher()

        linear2.setOnClickListener {
            edtPrice.requestFocus()
            val inputMethodManager: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(edtPrice, InputMethodManager.SHOW_IMPLICIT)
        }

        // Saved card shows the card spinner and hides the new-card form and method list; different
        // card does the opposite and resets the spinner to the placeholder. Guests get both
        // buttons unchecked, and checkIfGuest has already opened the sign-in dialog.
        radioGruop.setOnCheckedChangeListener { group, checkedId ->
            if (!checkIfGuest()) {
                if (useSameCard.isChecked) {
                    spinnerCards.isEnabled = true
                    spinnerCards.visibility = View.VISIBLE
                    spinnerCards.alpha = 1.0f
                    linearStripe.visibility = View.GONE
                    methodList.visibility = View.GONE
                    savedCard = true
                }
                if (useDifferentCard.isChecked) {
                    spinnerCards.isEnabled = false
                    spinnerCards.visibility = View.GONE
                    spinnerCards.setSelection(0)
                    spinnerCards.alpha = 0.5f
                    linearStripe.visibility = View.VISIBLE
                    methodList.visibility = View.VISIBLE
                    savedCard = false
                }
            } else {
                if (useSameCard.isChecked)
                    useSameCard.isChecked = false
                if (useDifferentCard.isChecked)
                    useDifferentCard.isChecked = false
            }
        }

        // Guests only get the sign-in dialog. With gift aid confirmed, payment waits until all
        // required gift aid fields are filled.
        btnHome.setOnClickListener {
            if (!checkIfGuest()) {
                if (confirm) {
                    if (getRequired())
                        if (savedCard)
                            confirmPayment()
                        else donateControls()
                } else {
                    // Clears any gift aid left from an earlier validation, so an unconfirmed
                    // donation is sent without it.
                    giftAid = null
                    if (savedCard)
                        confirmPayment()
                    else donateControls()
                }
            }

        }

        findAdressButton.setOnClickListener {
            openFindAddressDialog()
        }

        btnFeeInfo.setOnClickListener {
            InfoDialog(this).show()
        }

        btnGiftAid.setOnCheckedChangeListener(GiftAidCheckedChangeListener(this))

        btnConfirm.setOnCheckedChangeListener(ConfirmCheckedChangeListener(this))

        spinnerTitle.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Maps the spinner position to the upper-case title sent with gift aid; it relies
                // on the order of titleList.
                when (position) {
                    0 -> {
                        giftAidTitle = "MS"
                    }
                    1 -> {
                        giftAidTitle = "MR"
                    }

                    2 -> {
                        giftAidTitle = "MRS"
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        spinnerCards?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The placeholder at position 0 clears the method id, which confirmPayment then
                // refuses.
                paymentMethodId = if (position != 0)
                    savedCards[position].id
                else null
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    /**
     * Keeps donateAmount in step with the typed amount. Empty text, or text starting with "0", is
     * cleared and resets the amount to "0.00", so "05" or "0" never count. A positive value clears
     * the grid selection, so only one amount source is active. The totals are always recomputed at
     * the end.
     */
    private fun EditText.editTextWatcher() {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (!editable.isNullOrEmpty() && !editable.toString().startsWith("0")) {
                    // Integer.parseInt throws on values beyond the Int range.
                    val value = Integer.parseInt(editable.toString())
                    donateAmount = dformat().format(value)
                    if (value > 0){
                        adapter.selectedPos = -1
                        adapter.notifyDataSetChanged()
                    }
                    linear2.alpha = 1.0f
                } else {
                    editable?.clear()
                    donateAmount = "0.00"
                    linear2.alpha = 0.5f
                }
                setPrices(donateAmount)
            }

        })
    }

    /**
     * Charges a saved card in two steps. First the server creates the donation with gateway
     * "stripe" and returns a client secret. Then Stripe confirms the payment intent with the
     * chosen saved payment method id. The outcome arrives in onActivityResult through
     * StripePaymentResultCallback.
     */
    private fun confirmPayment() {
        if (spinnerCards != null && spinnerCards.selectedItemPosition == 0) {
            CustomToastMessage(this, getString(R.string.select_card), false)
        } else if (donateAmount != "0.00") {
            progressDialog.show()

            // Strips the ".00" suffix before parsing, so a value such as "25.00" becomes 25.
            val amount = donateAmount.replace(".00", "").toInt()
            // The same type value is sent as in sendDonateRequest.
            val donateType = 5
            // A missing appeal id throws here.
            val appealId = todayAppeals.id!!
            // A saved card is charged through Stripe, whatever method was picked for a new card.
            val gateway = "stripe"

            val callGateway = paymentEndpoints.sendDonationTypes(
                PaymentEndpoints.DonateRequest(amount, "Appeal", donateType, appealId, gateway, giftAid, null, null, "android", null)
            )
            val context: Context = this
            callGateway.enqueue(object :
                CustomCallBack<PaymentResponse>(context) {
                override fun onResponse(
                    call: Call<PaymentResponse>,
                    response: Response<PaymentResponse>
                ) {
                    super.onResponse(call, response)

                    if (response.isSuccessful) {
                        clientSecret = response.body()?.data?.client_secret

                        // paymentMethodId is non-null here, because the spinner check above
                        // rejects the placeholder position.
                        stripe.confirmPayment(
                            this@AppealActivity, ConfirmPaymentIntentParams
                                .createWithPaymentMethodId(paymentMethodId!!, clientSecret!!)
                        )


                    } else {
                        progressDialog.dismiss()

                        // The progress dialog is closed before the server's error body is shown.
                        showErrorMessage(this@AppealActivity, response.errorBody()?.charStream()!!)
                    }
                }

                override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                    super.onFailure(call, t)
                    progressDialog.dismiss()
                }
            })

        } else if (donateAmount == "0.00") {
            CustomToastMessage(this, getString(R.string.charity_amount), false)
        }
    }

    /**
     * Checks the new-card and wallet paths before calling the server. For a Stripe card
     * (selectedPos 0), the card widget must give complete params, otherwise cardError is shown and
     * no request is made. Google Pay and PayPal need no card input, and a zero amount only shows a
     * toast.
     */
    private fun donateControls() {
        if (donateAmount != "0.00")
            if (selectedPos == 0) {
                // Stored in the field, because startStripePayment reads it after the server
                // replies.
                params = cardInputWidget.paymentMethodCreateParams
                if (params != null) {
                    sendDonateRequest()
                    cardError.visibility = View.GONE
                } else if (params == null) {
                    cardError.visibility = View.VISIBLE
                } else {
                    cardError.visibility = View.GONE
                }
            } else {
                sendDonateRequest()
            }
        else if (donateAmount == "0.00") {
            CustomToastMessage(this, getString(R.string.charity_amount), false)
        }
    }


    /**
     * Creates the donation on the server with the gateway chosen in onItemClick, then hands the
     * response to the flow for selectedPos. A Stripe card is confirmed with the stored params.
     * Google Pay opens the payment sheet. PayPal loads the returned redirect link. The progress
     * dialog stays open on success until that flow finishes.
     */
    private fun sendDonateRequest() {
        progressDialog.show()

        val amount = donateAmount.replace(".00", "").toInt()
        val donateType = 5
        val appealId = todayAppeals.id!!

        val callGateway = paymentEndpoints.sendDonationTypes(
            PaymentEndpoints.DonateRequest(amount, "Appeal", donateType, appealId, gateway, giftAid, null, null, "android", null)
        )
        val context: Context = this
        callGateway.enqueue(object :
            CustomCallBack<PaymentResponse>(context) {
            override fun onResponse(
                call: Call<PaymentResponse>,
                response: Response<PaymentResponse>
            ) {
                super.onResponse(call, response)

                if (response.isSuccessful) {
                    clientSecret = response.body()?.data?.client_secret

                    when (selectedPos) {
                        0 -> {
                            // Stripe Payment
                            startStripePayment()
                        }

                        1 -> {
                            // Google Pay Payment
                            payWithGoogle()
                        }

                        2 -> {
                            // Paypal Payment
                            clientSecret = response.body()?.data?.redirect_link
                            payWithPaypal()
                        }
                    }

                } else {
                    progressDialog.dismiss()

                    showErrorMessage(this@AppealActivity, response.errorBody()?.charStream()!!)
                }
            }

            override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
                super.onFailure(call, t)
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Swaps the donation form and bottom bar for the web view and loads the PayPal link in it.
     * JavaScript is enabled, and WebInterface is exposed to the page under the name "HTMLOUT";
     * PaypalWebViewClient receives the page navigation.
     */
    private fun payWithPaypal() {
        scrollDonate.visibility = View.GONE
        rlBtm.visibility = View.GONE
        webView.visibility = View.VISIBLE
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webView.addJavascriptInterface(WebInterface(this), "HTMLOUT")
        webView.webViewClient = PaypalWebViewClient(this) // extending webViewClient
        webView.loadUrl(clientSecret!!)
    }

    /**
     * Needs params from donateControls and clientSecret from the server; both are set before this
     * runs on the selectedPos 0 path.
     */
    private fun startStripePayment() {
        stripe.confirmPayment(
            this, ConfirmPaymentIntentParams
                .createWithPaymentMethodCreateParams(params!!, clientSecret!!)
        )
    }

    /**
     * Opens the Google Pay sheet; its result comes back to onActivityResult under
     * LOAD_PAYMENT_DATA_REQUEST_CODE.
     */
    private fun payWithGoogle() {
        AutoResolveHelper.resolveTask(
            paymentsClient.loadPaymentData(createPaymentDataRequest(this)),
            this,
            LOAD_PAYMENT_DATA_REQUEST_CODE
        )
    }

    /**
     * Every result goes first to the shared callbackManager, then through the cases below. Google
     * Pay results continue into a Stripe confirmation or close the progress dialog. Sign-in
     * results are handled and the screen is rebuilt. Stripe's handlers then get every result and
     * act on those from a Stripe confirmation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            LOAD_PAYMENT_DATA_REQUEST_CODE -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // A successful Google Pay result with no data intent does nothing further.
                        data?.let { intent ->
                            onGooglePayResult(intent)
                        }
                    }

                    Activity.RESULT_CANCELED -> {
                        progressDialog.dismiss()
                        // The user cancelled without selecting a payment method.
                    }

                    AutoResolveHelper.RESULT_ERROR -> {
                        progressDialog.dismiss()
                    }
                    else -> {
                        progressDialog.dismiss()
                    }
                }
            }

            RC_SIGN_IN -> {
                val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(this, task, false)
                // init is delayed by 1500 ms after handling the sign-in result, so it runs after
                // that handling instead of straight away.
                Handler().postDelayed({
                    init()
                }, 1500)
            }
        }
        stripe.onPaymentResult(requestCode, data, StripePaymentResultCallback(this))
        stripe.onSetupResult(requestCode, data, StripeSetupResultCallback(this))

    }

    /**
     * Turns the Google Pay token JSON into Stripe payment method params and confirms them against
     * the client secret from sendDonateRequest. Data that cannot be read from the intent is
     * ignored.
     */
    private fun onGooglePayResult(data: Intent) {
        PaymentData.getFromIntent(data)?.let { paymentData ->
            val params =
                PaymentMethodCreateParams.createFromGooglePay(JSONObject(paymentData.toJson()))
            stripe.confirmPayment(
                this, ConfirmPaymentIntentParams
                    .createWithPaymentMethodCreateParams(params, clientSecret!!)
            )
        }
    }

    /**
     * Updates every price label from a formatted amount. The gift aid line shows the amount plus a
     * quarter, so 20 becomes 25. The fee uses the PayPal formula when selectedPos is 2 and the
     * Stripe formula otherwise. The total is the amount plus that fee. An amount of "0.00" sets
     * every label to zero without computing a fee.
     */
    private fun setPrices(price: String) {
        totalPriceTop.text = "£$price"
        var platformFee = 0.0
        val base = dformat().parse(price).toDouble()
        val giftAidTotal =
            base + (dformat().parse(price).toDouble().div(4))

        val highlightFinalString =
            "<font color='#E10C0D'>£${dformat().format(giftAidTotal)}</font>"
        val highlightString = "<font color='#E10C0D'>£$price</font>"
        btnGiftAid.text = HtmlCompat
            .fromHtml(
                "I would like my $highlightString donation to become $highlightFinalString at no extra cost to me",
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )

        if (price == "0.00") {
            processingFee.text = "£$price"
            donationAmount.text = "£$price"
            totalPrice.text = "£$price"
        } else {
            if (selectedPos == 2) {
                // The fee functions take a whole-number amount, so any pence are dropped before
                // the fee is computed.
                platformFee = paypalFee(dformat().parse(price).toInt())
            } else {
                platformFee = stripeFee(dformat().parse(price).toInt(), false)
            }

            // Fees under 1 get a "0" written before the formatted number.
            if (platformFee < 1) {
                processingFee.text = "£0${dformat().format(platformFee)}"

            } else {
                processingFee.text = "£${dformat().format(platformFee)}"
            }

            donationAmount.text = "£$price"

            val finalPrice = dformat().parse(price).toDouble() + platformFee
            totalPrice.text = "£${dformat().format(finalPrice)}"
        }
    }

    /**
     * A postcode is required before the address lookup opens; the chosen address is written into
     * paymentFullAdressEditText.
     */
    private fun openFindAddressDialog() {
        if (postalCodeEdt.text.toString().isEmpty()) {
            postalCodeRequired.visibility = View.VISIBLE
        } else {
            postalCodeRequired.visibility = View.GONE
            openAddressDialog(
                this,
                postalCodeEdt.text.toString(),
                paymentFullAdressEditText
            )
        }
    }

    /**
     * Builds a new giftAid from the form and shows or hides an error label for each of the four
     * text fields. It returns true only when first name, last name, address and postcode are all
     * non-empty; the title is sent as picked and not checked. giftAid keeps the entered values
     * even when it returns false.
     */
    private fun getRequired(): Boolean {
        giftAid = PaymentEndpoints.GiftAid(null, null, null, null, null)

        giftAid?.gift_aid_first_name = firstNameEdt.text.toString()
        giftAid?.gift_aid_last_name = lastNameEdt.text.toString()
        giftAid?.gift_aid_post_code = postalCodeEdt.text.toString()
        giftAid?.gift_aid_address = paymentFullAdressEditText.text.toString()
        giftAid?.gift_aid_title = giftAidTitle

        if (giftAid?.gift_aid_first_name.isNullOrEmpty())
            firstNameRequired.visibility = View.VISIBLE
        else
            firstNameRequired.visibility = View.GONE

        if (giftAid?.gift_aid_last_name.isNullOrEmpty())
            lastNameRequired.visibility = View.VISIBLE
        else
            lastNameRequired.visibility = View.GONE

        if (giftAid?.gift_aid_post_code.isNullOrEmpty())
            postalCodeRequired.visibility = View.VISIBLE
        else
            postalCodeRequired.visibility = View.GONE

        if (giftAid?.gift_aid_address.isNullOrEmpty())
            paymentFullAdressErrorTextView.visibility = View.VISIBLE
        else
            paymentFullAdressErrorTextView.visibility = View.GONE

        return !giftAid?.gift_aid_first_name.isNullOrEmpty()
                && !giftAid?.gift_aid_last_name.isNullOrEmpty()
                && !giftAid?.gift_aid_address.isNullOrEmpty()
                && !giftAid?.gift_aid_post_code.isNullOrEmpty()
    }

    /**
     * Prefills the gift aid form from the stored profile, if there is one. The title is matched
     * without regard to case, so "mr" selects "Mr". Address and postcode are only set when
     * present, so they do not overwrite typed text with nothing.
     */
    private fun setGiftValues() {
        val profileResponse = ProfileResponse.getProfileInfo(this)
        if (profileResponse != null) {
            firstNameEdt.setText(profileResponse.data?.attributes?.first_name)
            lastNameEdt.setText(profileResponse.data?.attributes?.last_name)

            if (profileResponse.data?.attributes?.title != null) {
                for (i in titleList?.indices!!) {
                    if (profileResponse.data?.attributes?.title.equals(titleList!![i], true))
                        spinnerTitle?.setSelection(i)
                }
            }

            if (profileResponse.data?.attributes?.address != null)
                paymentFullAdressEditText.setText(profileResponse.data?.attributes?.address)

            if (profileResponse.data?.attributes?.post_code != null)
                postalCodeEdt.setText(profileResponse.data?.attributes?.post_code)
        }
    }

    /**
     * Handles clicks from both adapters. Position -1 comes from the payment method list: its
     * selected index becomes selectedPos, the fee is recomputed and the gateway and card form are
     * switched. Any other position is an index in the amount grid. For example, 2 picks "50",
     * clears the typed amount and highlights that cell.
     */
    override fun onItemClick(position: Int) {
        if (!checkIfGuest()) {
            if (position == -1) {
                selectedPos = paymentMethodAdapter.selectedPos
                setPrices(donateAmount)
                when (selectedPos) {
                    0 -> {
                        gateway = "stripe"
                        linearStripe.visibility = View.VISIBLE
                    }

                    1 -> {
                        gateway = "google_pay"
                        linearStripe.visibility = View.GONE
                    }

                    2 -> {
                        gateway = "paypal"
                        linearStripe.visibility = View.GONE

                    }
                }
            } else {
                // Clearing the typed text runs its watcher, which resets donateAmount to "0.00";
                // the lines below then set the grid amount.
                edtPrice.text.clear()
                adapter.selectedPos = position
                adapter.notifyDataSetChanged()
                donateAmount = dformat().format(adapter.list[position].toInt())
                setPrices(donateAmount)
                linear2.alpha = 0.5f

            }
        }
    }

    /**
     * Treats the user as a guest when no auth data is stored. In that case it also opens the
     * sign-in dialog, so callers only need to stop.
     */
    internal fun checkIfGuest(): Boolean {
        val context: Context = this
        val data = AuthResponse.getFromSharedPrefs(context)
        if (data == null) {
            SignInOrUpDialog(context, this).show()
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        clearFlags(this)
    }

    override fun onDestroy() {
        // Removed before the activity is destroyed, so no login broadcast reaches the finished
        // screen.
        NotificationCenter.removeObserver(this, onLoginSuccess)
        super.onDestroy()
    }
}
