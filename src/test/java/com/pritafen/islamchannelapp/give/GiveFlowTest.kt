/*
 * Robolectric tests that walk the in-app donate flow against the stub server and check both the
 * screens and what the server recorded. The flow runs from the campaigns list through the campaign
 * detail, then through DonateFragment's steps: donation, an optional plan, Gift Aid, payment and
 * done. The top-level helpers are shared with AppealTest. idle() runs posted main-thread work,
 * row() and item() reach list rows for clicking, screen() and step() return the fragment on top of
 * the main graph and the step graph, and serverDonations() reads the signed-in donor's donations
 * back over HTTP. The private helpers chain: donate() goes through detail(), which goes through
 * campaigns(), each waiting for its data before the next click.
 */
package com.pritafen.islamchannelapp.give

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.os.Parcel
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.webkit.WebView
import android.widget.GridView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.wallet.WalletStandIn
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.StubApi
import com.pritafen.islamchannelapp.activity.AppealActivity
import com.pritafen.islamchannelapp.activity.AuthActivity
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.auth.answer
import com.pritafen.islamchannelapp.auth.tap
import com.pritafen.islamchannelapp.auth.view
import com.pritafen.islamchannelapp.dialogs.AddressDialog
import com.pritafen.islamchannelapp.dialogs.SignInOrUpDialog
import com.pritafen.islamchannelapp.fragment.donateFragments.DoneFragment
import com.pritafen.islamchannelapp.fragment.donateFragments.DonationFragment
import com.pritafen.islamchannelapp.fragment.donateFragments.GiftAidFragment
import com.pritafen.islamchannelapp.fragment.donateFragments.PaymentFragment
import com.pritafen.islamchannelapp.fragment.donateFragments.PlanFragment
import com.pritafen.islamchannelapp.fragment.mainFragments.CampaignDetailFragment
import com.pritafen.islamchannelapp.fragment.mainFragments.CampaignsFragment
import com.pritafen.islamchannelapp.fragment.mainFragments.DonateFragment
import com.pritafen.islamchannelapp.main.leaveFor
import com.pritafen.islamchannelapp.mainNavController
import com.pritafen.islamchannelapp.model.OccasionResponseModel
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import com.pritafen.islamchannelapp.model.campaignModels.DonationModel
import com.pritafen.islamchannelapp.model.campaignModels.HomePageModel
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.signedInDonor
import com.pritafen.islamchannelapp.waitFor
import com.shuhart.stepview.StepView
import com.stripe.android.StripeStandIn
import com.stripe.android.view.CardInputWidget
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubapi.PayPalStandIn
import java.time.Duration

/**
 * Moves the main looper's clock forward by 100 ms, running every task posted for that window, such
 * as navigation commits and spinner selection callbacks.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/**
 * Looks up inside the fragment's root view; requireView() throws if the fragment has no view, for
 * example after it has been left.
 */
internal fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

internal fun Fragment.text(id: Int) = find<TextView>(id).text.toString()

/** Lays the list out tall enough for every row and returns row [i]. */
internal fun RecyclerView.row(i: Int): View {
    // A fixed width of 1000 and a height of up to 20000 give the list room to bind every row, so
    // the view holder asked for below exists. Without this layout pass,
    // findViewHolderForAdapterPosition returns null and the !! throws.
    measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.AT_MOST))
    layout(0, 0, 1000, measuredHeight)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

/**
 * Builds a fresh view from the adapter with no convertView, so a click on it runs only the
 * listeners the adapter sets in getView, not the GridView's item click listener.
 */
internal fun GridView.item(i: Int): View = adapter.getView(i, null, this)

/**
 * The main container hosts a navigation graph; its child fragment manager holds the screens, and
 * the last one added is the one on top.
 */
internal fun MainActivity.screen(): Fragment {
    idle()
    // The !! fails the test if the container is empty.
    return supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.fragments.last()
}

/** The fragment shown inside DonateFragment's step graph. */
internal fun step(): Fragment {
    idle()
    // Goes one level deeper than screen(): DonateFragment's own container holds the step graph,
    // and its last child fragment is the current step.
    return DonateFragment.instance.childFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.fragments.last()
}

internal fun getString(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/**
 * Null when no toast has been shown yet, which is what the tests' waitFor { latestToast() != null
 * } loops rely on.
 */
internal fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** The server's answer to an unpaid confirmation. */
internal const val NOT_PAID = "Your payment was not completed. Please try again or use another payment method."

/** The first link on the PayPal sandbox page at [url]. */
internal fun firstPayPalLink(url: String): String {
    // Fetches the page itself over a plain OkHttp call, outside the WebView, so the test can read
    // its markup.
    val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.string()
    // Takes the first href value in the page; the !! fails the test when the page has no link.
    return Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1]
}

/** The donor's donations as the server lists them, newest last. */
internal fun serverDonations(): List<JsonObject> {
    // The access token comes from the auth answer saved in shared preferences by sign-in, so a
    // donor must be signed in before this is called.
    val token = AuthResponse.getFromSharedPrefs(RuntimeEnvironment.getApplication())!!.data!!.token!!.access_token
    // The Accept header asks for JSON, which the parse below expects.
    val body = OkHttpClient().newCall(
        Request.Builder().url(StubApi.server.baseUrl + "donor/profile/donations")
            .header("Authorization", "Bearer $token").header("Accept", "application/json").build()
    ).execute().body!!.string()
    // The list sits under data.data in the answer, and each element is returned as its own JSON
    // object.
    return JsonParser.parseString(body).asJsonObject.getAsJsonObject("data").getAsJsonArray("data").map { it.asJsonObject }
}

/**
 * The same fixed screen size as AppealTest, so rows and views are laid out the same way.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class GiveFlowTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        StubApi.server
    }

    /**
     * Puts the Gift Aid gateway back to "stripe" and clears the paid flags, because tests change
     * them through the flow and they would otherwise carry into later tests.
     */
    @After
    fun unpaid() {
        GiftAidFragment.gateway = "stripe"
        StripeStandIn.paid = false
        WalletStandIn.paid = false
        PayPalStandIn.paid = false
    }

    private fun campaigns(main: MainActivity): CampaignsFragment {
        val list = main.screen().find<RecyclerView>(R.id.rvList)
        // The campaigns arrive asynchronously, so the list is polled until its adapter has rows;
        // the fragment is looked up again afterwards.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        return main.screen() as CampaignsFragment
    }

    /** From the campaigns list into charity [index]'s detail, once its campaigns have loaded. */
    private fun detail(main: MainActivity, index: Int): CampaignDetailFragment {
        // The tap has to land on the row's campaign image, because that view carries the click
        // that opens the detail.
        campaigns(main).find<RecyclerView>(R.id.rvList).row(index).findViewById<View>(R.id.campaignImage).performClick()
        val detail = main.screen() as CampaignDetailFragment
        // The detail's list only gets an adapter once its campaigns have loaded, so rows can't be
        // typed into before then.
        waitFor { detail.find<RecyclerView>(R.id.rvList).adapter != null }
        return detail
    }

    /**
     * Types an amount into the price field of detail row [row]; the detail's total is recalculated
     * from these fields.
     */
    private fun type(detail: CampaignDetailFragment, row: Int, amount: String) =
        detail.find<RecyclerView>(R.id.rvList).row(row).findViewById<EditText>(R.id.edtPrice).setText(amount)

    /** Campaigns → detail of charity [index] with [amounts] by row → Next; returns the first donate step. */
    private fun donate(main: MainActivity, index: Int, amounts: Map<Int, String>): DonationFragment {
        val detail = detail(main, index)
        // Amounts are typed row by row in map order, and rows not in the map stay empty.
        amounts.forEach { (row, amount) -> type(detail, row, amount) }
        detail.find<Button>(R.id.nextBtn).performClick()
        return step() as DonationFragment
    }

    /**
     * Signs the donor in before MainActivity starts, so the activity starts as that donor.
     */
    private fun signedInMain(email: String): MainActivity {
        signedInDonor(email)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The step indicator's index: 0 is donation, 1 is the plan, 2 is Gift Aid and 3 is done, as
     * the tests assert along the flow.
     */
    private fun stepNow() = DonateFragment.instance.find<StepView>(R.id.stepView).currentStep

    /**
     * Clicks the Gift Aid step's payment option at [position]; across these tests, 1 is the Google
     * Pay path and 2 the PayPal path.
     */
    private fun payMethod(giftAid: GiftAidFragment, position: Int) =
        giftAid.find<GridView>(R.id.paymentList).item(position).performClick()

    /** Ten pounds to the second campaign, on through Gift Aid's defaults to the payment step. */
    private fun cardPayment(main: MainActivity): PaymentFragment {
        // £10 is typed into row 1 of charity 1, and Next is tapped on both the donation and Gift
        // Aid steps without changing any choice.
        donate(main, 1, mapOf(1 to "10")).find<Button>(R.id.btnNext).performClick()
        (step() as GiftAidFragment).find<Button>(R.id.btnNext).performClick()
        // The move to the payment step waits on the server creating the donation, so it is polled.
        waitFor { step() is PaymentFragment }
        return step() as PaymentFragment
    }

    private fun enterCard(payment: PaymentFragment, number: String) {
        val card = payment.find<CardInputWidget>(R.id.cardInputWidget)
        card.cardNumberEditText.setText(number)
        card.expiryDateEditText.setText("12/40")
        card.cvcEditText.setText("123")
    }

    /** A guest reaches the campaigns with the server's charities and tonight's appeal, whose Donate opens the appeal screen. */
    @Test
    fun guestSeesTheServersCharitiesAndTonightsAppeal() {
        // Starting from AuthActivity without signing in; its first screen's Next launches
        // MainActivity as a guest.
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        val first = auth.supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.fragments.last()
        first.find<TextView>(R.id.btnNext).performClick()
        val next = shadowOf(auth).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The intent recorded from AuthActivity is used to build the main activity, so it starts
        // the way the auth screen started it.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val campaigns = campaigns(main)
        assertEquals(3, campaigns.find<RecyclerView>(R.id.rvList).adapter!!.itemCount)
        // The three charities come in the server's order, and the appeal block is shown because
        // the answer includes today_appeals.
        assertEquals(listOf("Clear Water Trust", "Orphan Care Fund", "Harvest Relief"), campaigns.list!!.map { it.attributes?.name })
        assertEquals(View.VISIBLE, campaigns.find<View>(R.id.linearAppeal).visibility)
        assertTrue(campaigns.text(R.id.txtDetail).startsWith("Tonight we are raising money for blankets"))
        // Donate on the appeal block opens AppealActivity with the appeal (id 101) as the
        // todayAppeal extra; it does not navigate inside the main graph.
        campaigns.find<Button>(R.id.btnDonate).performClick()
        val appeal = shadowOf(main).nextStartedActivity
        assertEquals(AppealActivity::class.java.name, appeal.component?.className)
        assertEquals(101, (appeal.getSerializableExtra("todayAppeal") as CharityData).id)
        detail(main, 1)
        // Opening a charity then changes the main graph's destination to the campaign detail.
        assertEquals(R.id.campaignDetailFragment, Navigation.findNavController(main, R.id.container).currentDestination?.id)
    }

    /** From the cache: cached charities show at once, and with no appeal the block hides. */
    @Test
    fun cachedCharitiesWithoutAnAppealHideTheAppealBlock() {
        // Fetches the live charities answer and turns it into a JSON tree so a field can be
        // removed before caching.
        val home = Gson().toJsonTree(Api(app).campaignsEndpoints().getCharities().execute().body()).asJsonObject
        home.getAsJsonObject("data").remove("today_appeals")
        // Saving the trimmed answer as the cached response makes MainActivity show it at once,
        // which is why the count is asserted without waitFor.
        Gson().fromJson(home, HomePageModel::class.java).saveToResponse(app)
        val campaigns = Robolectric.buildActivity(MainActivity::class.java).setup().get().screen() as CampaignsFragment
        assertEquals(3, campaigns.find<RecyclerView>(R.id.rvList).adapter!!.itemCount)
        // Without today_appeals in the answer, the appeal block is hidden.
        assertEquals(View.GONE, campaigns.find<View>(R.id.linearAppeal).visibility)
    }

    /** The campaign detail, and a guest's first donate step: amounts make the running total; Next needs one; a guest is asked to sign in (Google keeps the step). */
    @Test
    fun detailTotalsTheAmountsAndAGuestIsAskedToSignIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val detail = detail(main, 0)
        assertEquals(3, detail.find<RecyclerView>(R.id.rvList).adapter!!.itemCount)
        assertEquals(View.VISIBLE, detail.find<View>(R.id.zakatDefn).visibility)
        assertTrue(detail.text(R.id.campaignDescrpt).startsWith("Clear Water Trust digs wells"))
        // Next with every amount empty shows the enter-an-amount toast and stays on the detail.
        detail.find<Button>(R.id.nextBtn).performClick()
        assertEquals("Please enter an amount", latestToast())
        type(detail, 0, "20")
        type(detail, 2, "15")
        assertEquals("£35.00", detail.text(R.id.totalPrice))
        // "05" starts with zero, so row 2 counts as nothing and the total drops from £35.00 back
        // to £20.00.
        type(detail, 2, "05")
        assertEquals("£20.00", detail.text(R.id.totalPrice))
        type(detail, 2, "15")
        detail.find<Button>(R.id.nextBtn).performClick()
        val donation = step() as DonationFragment
        assertEquals("Donate", main.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        // The donate screen carries the detail's £35.00 total. Its charity grid lists only the two
        // rows that have amounts, and row 1 of the grid shows row 2's £15.00.
        assertEquals("£35.00", DonateFragment.instance.text(R.id.totalPrice))
        val charities = donation.find<GridView>(R.id.charityList)
        assertEquals(2, charities.adapter.count)
        assertEquals("£15.00", charities.item(1).findViewById<TextView>(R.id.txtPrice).text.toString())
        // The night-split option stays hidden here, because this test has not cached any occasion.
        assertEquals(View.GONE, donation.find<View>(R.id.linearQadr).visibility)
        donation.find<Button>(R.id.btnNext).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is SignInOrUpDialog)
        // From the sign-in dialog the test goes to login and then picks Google. The signed-in name
        // in the drawer shows the answer arrived; no new activity starts and the donation step
        // stays on screen.
        ShadowDialog.getLatestDialog().view.tap(R.id.btnLogin)
        ShadowDialog.getLatestDialog().view.tap(R.id.googleLogin)
        main.answer(Activity.RESULT_OK, Intent().putExtra("email", "gwen.google@example.com"))
        waitFor { main.findViewById<TextView>(R.id.txtUserName).text.toString() == "Gwen Google" }
        assertNull(shadowOf(main).peekNextStartedActivity())
        assertTrue(step() is DonationFragment)
    }

    /** With recycled rows: a row view shown again for another campaign writes only that campaign's amount; a row's amount and campaign survive a parcel. */
    @Test
    fun detailRowsKeepTheirOwnAmountsWhenRecycledAndParcelled() {
        val detail = detail(Robolectric.buildActivity(MainActivity::class.java).setup().get(), 0)
        val list = detail.find<RecyclerView>(R.id.rvList)
        // With no view cache, a row scrolled away goes straight to the recycled pool and can be
        // bound again to another position.
        list.setItemViewCacheSize(0)
        fun shown(position: Int): View {
            list.scrollToPosition(position)
            // A height of exactly 1 leaves room for a single row, so each call binds only the row
            // asked for.
            list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 1)
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }
        val first = shown(0)
        shown(2)
        // Position 0's view, left behind by scrolling to 2, is reused for position 1; the same
        // object proves the recycling happened.
        assertSame(first, shown(1))
        first.findViewById<EditText>(R.id.edtPrice).setText("20")
        assertEquals("£20.00", detail.text(R.id.totalPrice))
        // Typing into the recycled view writes only position 1's price, so the other two stay at
        // 0.00 and the total is £20.00.
        assertEquals(listOf("0.00", "20.00", "0.00"), detail.adapter.prices.map { it.price })
        val parcel = Parcel.obtain()
        detail.adapter.prices[1].writeToParcel(parcel, 0)
        // Rewinding the parcel is needed before reading, or createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0)
        assertEquals(detail.adapter.prices[1], DonationModel.CREATOR.createFromParcel(parcel))
    }

    /** When leaving the detail: the campaigns' answer after the user left the detail is dropped; back on the detail from donating, the total starts afresh. */
    @Test
    fun detailAnswerAfterLeavingAndBackFromDonating() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        campaigns(main).find<RecyclerView>(R.id.rvList).row(0).findViewById<View>(R.id.campaignImage).performClick()
        // Running the pending navigation makes the detail exist and start loading its campaigns
        // before the test leaves it.
        main.supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.executePendingTransactions()
        main.leaveFor(R.id.btnAboutUs)
        // The progress dialog is still showing after leaving, so the detail's answer has not
        // arrived yet. Once it closes, that answer came in after the detail was gone and must not
        // break the next screens.
        assertTrue(progressDialog.isShowing)
        waitFor { !progressDialog.isShowing }
        main.onBackPressed()
        val detail = detail(main, 0)
        type(detail, 0, "20")
        detail.find<Button>(R.id.nextBtn).performClick()
        assertTrue(step() is DonationFragment)
        // Popping back from the donate screen rebuilds the detail's view, so the list is waited on
        // again. The total then reads £0.00, and Next needs a new amount.
        mainNavController.popBackStack()
        waitFor { detail.view?.findViewById<RecyclerView>(R.id.rvList)?.adapter != null }
        assertEquals("£0.00", detail.text(R.id.totalPrice))
        detail.find<Button>(R.id.nextBtn).performClick()
        assertEquals("Please enter an amount", latestToast())
    }

    /** By card, paid: Gift Aid with an empty field then the address lookup, an incomplete card, then the done step with the server's reference and Home. */
    @Test
    fun donorGivesWithGiftAidByCardAndGetsTheReference() {
        val main = signedInMain("give-card@example.com")
        // Amounts go to rows 0 and 2 (£20 and £15), making the two sub-donations the server is
        // checked for below.
        donate(main, 0, mapOf(0 to "20", 2 to "15")).find<Button>(R.id.btnNext).performClick()
        val giftAid = step() as GiftAidFragment
        assertEquals(2, stepNow())
        // Without a split, the Gift Aid step offers three payment options; the split test sees
        // two.
        assertEquals(3, giftAid.find<GridView>(R.id.paymentList).adapter.count)
        // The first-name field is filled from the signed-in donor's profile, which arrives
        // asynchronously.
        waitFor { giftAid.text(R.id.firstNameEdt) == "Test" }
        giftAid.find<View>(R.id.btnGiftAid).performClick()
        giftAid.find<View>(R.id.btnConfirm).performClick()
        assertEquals(View.VISIBLE, giftAid.find<View>(R.id.giftAddress).visibility)
        // With Gift Aid on and the first name cleared, Next shows both required markers and does
        // not leave the step.
        giftAid.find<EditText>(R.id.firstNameEdt).setText("")
        giftAid.find<Button>(R.id.btnNext).performClick()
        assertEquals(View.VISIBLE, giftAid.find<View>(R.id.firstNameRequired).visibility)
        assertEquals(View.VISIBLE, giftAid.find<View>(R.id.postalCodeRequired).visibility)
        assertTrue(step() is GiftAidFragment)
        giftAid.find<EditText>(R.id.firstNameEdt).setText("Amina")
        giftAid.find<Button>(R.id.findAdressButton).performClick()
        // Address lookup with no postcode only shows the postcode marker and opens no dialog.
        assertEquals(View.VISIBLE, giftAid.find<View>(R.id.postalCodeRequired).visibility)
        giftAid.find<EditText>(R.id.postalCodeEdt).setText("AB1 2CD")
        giftAid.find<Button>(R.id.findAdressButton).performClick()
        waitFor { ShadowDialog.getLatestDialog() is AddressDialog }
        val addresses = ShadowDialog.getLatestDialog() as AddressDialog
        val list = addresses.findViewById<RecyclerView>(R.id.rvAddress)
        assertEquals(3, list.adapter!!.itemCount)
        // Typing "flat" into the search field filters the three addresses to one, which is then
        // picked and confirmed.
        addresses.findViewById<EditText>(R.id.edtSearch).setText("flat")
        waitFor { list.adapter!!.itemCount == 1 }
        list.row(0).performClick()
        addresses.findViewById<Button>(R.id.ok).performClick()
        idle()
        assertEquals("Flat 3, 5 Example Street, Sampleton", giftAid.text(R.id.paymentFullAdressEditText))
        giftAid.find<Button>(R.id.btnNext).performClick()
        waitFor { step() is PaymentFragment }
        val payment = step() as PaymentFragment
        // A £35 donation with these defaults carries a £1.25 fee for £36.25.
        assertEquals("£1.25", payment.text(R.id.processingFee))
        assertEquals("£36.25", payment.text(R.id.totalPrice))
        waitFor { payment.find<Spinner>(R.id.spinnerCards).adapter != null }
        // "4242" is incomplete, so paying shows the card error; only the full number with paid set
        // reaches the done step.
        enterCard(payment, "4242")
        payment.find<Button>(R.id.btnHome).performClick()
        assertEquals(View.VISIBLE, payment.find<View>(R.id.cardError).visibility)
        StripeStandIn.paid = true
        enterCard(payment, "4242424242424242")
        payment.find<Button>(R.id.btnHome).performClick()
        waitFor { step() is DoneFragment }
        assertEquals(3, stepNow())
        val sent = serverDonations().last()
        val ref = sent.getAsJsonObject("attributes").get("reference_key").asString
        assertEquals("done", sent.getAsJsonObject("attributes").get("status").asString)
        // The server keeps the edited first name, Amina, in the gift_aid details and records one
        // sub-donation per charity with an amount.
        assertEquals("Amina", sent.getAsJsonObject("attributes").getAsJsonObject("gift_aid").get("gift_aid_first_name").asString)
        assertEquals(2, sent.getAsJsonObject("relationships").getAsJsonObject("sub_donations").getAsJsonArray("data").size())
        val done = step() as DoneFragment
        val shown = done.find<TextView>(R.id.btnRef).text as Spanned
        assertEquals("Your reference number: $ref", shown.toString())
        // The reference follows the 23-character "Your reference number: " prefix, which is where
        // the bold span starts.
        assertTrue(shown.getSpans(0, shown.length, StyleSpan::class.java).any { it.style == Typeface.BOLD && shown.getSpanStart(it) == 23 })
        // The permission is granted up front, so Share goes straight to the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        done.find<View>(R.id.btnShare).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivity.action)
        // Home leaves the donate flow for the campaigns list and resets the toolbar title.
        done.find<View>(R.id.btnHome).performClick()
        assertTrue(main.screen() is CampaignsFragment)
        assertEquals(getString(R.string.choose_a_charity), main.findViewById<TextView>(R.id.toolbarTitle).text.toString())
    }

    /** By card, unpaid: the server's message on the payment step; a paid retry completes the same donation; Back on Done lists the new card once. */
    @Test
    fun anUnpaidCardShowsTheServersMessageAndAPaidRetryCompletesIt() {
        val main = signedInMain("give-unpaid@example.com")
        val payment = cardPayment(main)
        assertEquals("£0.50", payment.text(R.id.processingFee))
        waitFor { payment.find<Spinner>(R.id.spinnerCards).adapter != null }
        enterCard(payment, "4242424242424242")
        payment.find<Button>(R.id.btnHome).performClick()
        // The charge is declined: the server's message appears, the payment step stays, and the
        // server's donation is failed.
        waitFor { latestToast() != null }
        assertEquals(NOT_PAID, latestToast())
        assertTrue(step() is PaymentFragment)
        assertEquals("failed", serverDonations().last().getAsJsonObject("attributes").get("status").asString)
        StripeStandIn.paid = true
        // Tapping pay again with paid set uses the same card. single() then proves the retry
        // completed the one failed donation and did not create a second.
        payment.find<Button>(R.id.btnHome).performClick()
        waitFor { step() is DoneFragment }
        assertEquals("done", serverDonations().single().getAsJsonObject("attributes").get("status").asString)
        main.onBackPressed()
        val cards = (step() as PaymentFragment).find<Spinner>(R.id.spinnerCards)
        waitFor { cards.adapter != null }
        // Going back from done reloads the cards: the placeholder plus the card just used, listed
        // once.
        assertEquals(2, cards.count)
        // Opens the spinner's dropdown with the reloaded list and runs its posted work; any
        // exception here fails the test.
        cards.performClick()
        idle()
    }

    /** With the special night: the plan shows the chosen split, that split is what the server records, and PayPal is not offered. */
    @Test
    fun splitDonationSendsTheChosenSplit() {
        // Caches the server's occasion so the donation step offers splitting the donation over the
        // nights.
        Api(app).campaignsEndpoints().getOccasions().execute().body()!!.saveToResponse(app)
        val main = signedInMain("give-split@example.com")
        val donation = donate(main, 0, mapOf(0 to "100"))
        assertEquals(View.VISIBLE, donation.find<View>(R.id.linearQadr).visibility)
        assertEquals("Split my donation over the last nights of Ramadan", donation.text(R.id.checkBox))
        donation.find<View>(R.id.checkBox).performClick()
        donation.find<Button>(R.id.btnNext).performClick()
        val plan = step() as PlanFragment
        assertEquals(1, stepNow())
        // The radio button with id 101; splitRules shows it gives the odd-night pattern.
        plan.find<RadioButton>(101).performClick()
        // The amounts are read as shown on the plan before moving on, to compare with what the
        // server stores.
        val shown = plan.find<GridView>(R.id.amountList).let { grid -> (0 until grid.adapter.count).map { grid.item(it).findViewById<TextView>(R.id.txtAmount).text.toString() } }
        plan.find<Button>(R.id.btnNext).performClick()
        val giftAid = step() as GiftAidFragment
        assertEquals(2, stepNow())
        // With splitting chosen, only two payment options are offered.
        assertEquals(2, giftAid.find<GridView>(R.id.paymentList).adapter.count)
        giftAid.find<Button>(R.id.btnNext).performClick()
        waitFor { step() is PaymentFragment }
        val sent = serverDonations().last().getAsJsonObject("relationships").getAsJsonObject("installments").getAsJsonArray("data")
        // Each installment the server holds is formatted the same way as the plan's labels, for
        // example 13.33 becomes "£13.33", so the lists must match in order.
        assertEquals(shown, sent.map { "£" + "%.2f".format(it.asJsonObject.getAsJsonObject("attributes").get("donation_amount").asDouble) })
        assertEquals("£13.33", shown[0])
        assertEquals(1, OccasionResponseModel.getOccasionData(app)?.data?.id)
    }

    /** The donate flow's back steps: the step buttons and the system back move the indicator and the screens by the step rules; a method chosen before going back is not kept. */
    @Test
    fun backStepsFollowTheStepRules() {
        Api(app).campaignsEndpoints().getOccasions().execute().body()!!.saveToResponse(app)
        val main = signedInMain("give-back@example.com")
        val donation = donate(main, 2, mapOf(0 to "30"))
        donation.find<View>(R.id.checkBox).performClick()
        donation.find<Button>(R.id.btnNext).performClick()
        (step() as PlanFragment).find<Button>(R.id.btnNext).performClick()
        (step() as GiftAidFragment).find<Button>(R.id.btnBack).performClick()
        assertTrue(step() is PlanFragment)
        assertEquals(1, stepNow())
        (step() as PlanFragment).find<Button>(R.id.btnBack).performClick()
        assertEquals(0, stepNow())
        assertTrue((step() as DonationFragment).find<CheckBox>(R.id.checkBox).isChecked)
        (step() as DonationFragment).find<View>(R.id.checkBox).performClick()
        (step() as DonationFragment).find<Button>(R.id.btnNext).performClick()
        assertTrue(step() is GiftAidFragment)
        assertEquals(2, stepNow())
        (step() as GiftAidFragment).find<Button>(R.id.btnBack).performClick()
        assertTrue(step() is DonationFragment)
        assertEquals(0, stepNow())
        (step() as DonationFragment).find<Button>(R.id.btnNext).performClick()
        // Method 2 is chosen and then the system back is pressed. After returning, the payment
        // step shows the card block and the server records stripe, so that choice was not kept.
        payMethod(step() as GiftAidFragment, 2)
        main.onBackPressed()
        assertTrue(step() is DonationFragment)
        assertEquals(0, stepNow())
        (step() as DonationFragment).find<Button>(R.id.btnNext).performClick()
        (step() as GiftAidFragment).find<Button>(R.id.btnNext).performClick()
        waitFor { step() is PaymentFragment }
        assertEquals(View.VISIBLE, (step() as PaymentFragment).find<View>(R.id.rlStripe).visibility)
        assertEquals("stripe", serverDonations().last().getAsJsonObject("attributes").get("gateway").asString)
    }

    /** By PayPal: the sandbox page cancelled shows the server's message; Back and Next reach a new page, whose paid return opens the done step. */
    @Test
    fun payPalPageReturnConfirmsThePayment() {
        val main = signedInMain("give-paypal@example.com")
        // £40 to charity 2, paid by method 2, carries a £1.50 fee.
        donate(main, 2, mapOf(0 to "40")).find<Button>(R.id.btnNext).performClick()
        val giftAid = step() as GiftAidFragment
        payMethod(giftAid, 2)
        assertEquals("£1.50", giftAid.text(R.id.processingFee))
        fun followFirstLink() {
            (step() as GiftAidFragment).find<Button>(R.id.btnNext).performClick()
            waitFor { step() is PaymentFragment }
            val view = (step() as PaymentFragment).find<WebView>(R.id.webView)
            // The first link on the PayPal page must be taken over by the app; whether the payment
            // is then paid depends on PayPalStandIn.
            assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, firstPayPalLink(shadowOf(view).lastLoadedUrl)))
        }
        followFirstLink()
        waitFor { latestToast() != null }
        assertEquals(NOT_PAID, latestToast())
        // Back returns to Gift Aid, and the next followFirstLink creates a new page that, now
        // paid, ends on the done step.
        main.onBackPressed()
        PayPalStandIn.paid = true
        followFirstLink()
        waitFor { step() is DoneFragment }
        val sent = serverDonations().last().getAsJsonObject("attributes")
        assertEquals("paypal" to "done", sent.get("gateway").asString to sent.get("status").asString)
    }

    /** Google Pay from the Gift Aid step: a paid Google Pay goes through Stripe and the server to the done step (the bar on Done); unpaid shows the server's message; a cancelled sheet just closes the progress. */
    @Test
    fun googlePayFromTheGiftAidStep() {
        val main = signedInMain("give-gpay@example.com")
        donate(main, 1, mapOf(0 to "25")).find<Button>(R.id.btnNext).performClick()
        var giftAid = step() as GiftAidFragment
        payMethod(giftAid, 1)
        giftAid.find<Button>(R.id.btnNext).performClick()
        // With Wallet unpaid, the sheet gives no payment; the progress closes and the step stays
        // on Gift Aid.
        waitFor { !progressDialog.isShowing }
        assertTrue(step() is GiftAidFragment)
        WalletStandIn.paid = true
        // The Wallet flag is paid but the Stripe flag is not, so the server answers NOT_PAID and
        // the step stays.
        giftAid.find<Button>(R.id.btnNext).performClick()
        waitFor { latestToast() != null }
        assertEquals(NOT_PAID, latestToast())
        assertTrue(step() is GiftAidFragment)
        StripeStandIn.paid = true
        // With both flags paid, the payment reaches done at indicator 3, and the reference shown
        // is the server's.
        giftAid.find<Button>(R.id.btnNext).performClick()
        waitFor { step() is DoneFragment }
        assertEquals(3, stepNow())
        val sent = serverDonations().last().getAsJsonObject("attributes")
        assertEquals("google_pay" to "done", sent.get("gateway").asString to sent.get("status").asString)
        assertTrue((step() as DoneFragment).text(R.id.btnRef).endsWith(sent.get("reference_key").asString))
    }

    /** Split rules over the nine nights: equal, more on odd nights, more on the special night (27th), the cents lost to rounding on the last night; a tapped charity's price is split instead of the total. */
    @Test
    fun splitRules() {
        Api(app).campaignsEndpoints().getOccasions().execute().body()!!.saveToResponse(app)
        // A £100 total (£60 and £40) is split over nine nights.
        val donation = donate(signedInMain("give-rules@example.com"), 0, mapOf(0 to "60", 1 to "40"))
        donation.find<View>(R.id.checkBox).performClick()
        donation.find<Button>(R.id.btnNext).performClick()
        val plan = step() as PlanFragment
        val grid = plan.find<GridView>(R.id.amountList)
        val nights = { (0 until grid.adapter.count).map { grid.item(it).findViewById<TextView>(R.id.txtAmount).text.toString().drop(1) } }
        // Equal split: 8 × 11.11 = 88.88, so the last night takes the remaining 11.12.
        assertEquals(List(8) { "11.11" } + "11.12", nights())
        plan.find<RadioButton>(101).performClick()
        // Odd nights get more. Five nights of 13.33 and four of 8.33 make 99.97, so the last
        // night's 13.33 rises to 13.36.
        assertEquals(listOf("13.33", "8.33", "13.33", "8.33", "13.33", "8.33", "13.33", "8.33", "13.36"), nights())
        plan.find<RadioButton>(102).performClick()
        // The seventh night gets 20 more than the 8.88 on the others. Those eight shares make
        // 91.04, so the last night takes 8.96.
        assertEquals(List(6) { "8.88" } + "28.88" + "8.88" + "8.96", nights())
        // Tapping charity row 1 splits its £40 instead of the total: 3.55 on the others, 11.55 on
        // the seventh, and 3.60 last, adding up to 40.
        plan.find<RecyclerView>(R.id.rvTop).row(1).performClick()
        assertEquals(List(6) { "3.55" } + "11.55" + "3.55" + "3.60", nights())
        plan.find<RadioButton>(100).performClick()
        // The equal split of £40 is 8 × 4.44 = 35.52 plus 4.48. Tapping row 1 again goes back to
        // splitting the £100 total.
        assertEquals(List(8) { "4.44" } + "4.48", nights())
        plan.find<RecyclerView>(R.id.rvTop).row(1).performClick()
        assertEquals(List(8) { "11.11" } + "11.12", nights())
    }

    /** The payment step: a result that is no payment's, before any payment, crashes nothing, nor does leaving it again before its saved cards arrive. */
    @Test
    fun thePaymentStepOutlivesAStrayResultAndAnEarlyLeave() {
        val main = signedInMain("give-leave@example.com")
        val payment = cardPayment(main)
        @Suppress("DEPRECATION")
        payment.onActivityResult(1, Activity.RESULT_CANCELED, null)
        waitFor { payment.find<Spinner>(R.id.spinnerCards).adapter != null }
        StripeStandIn.paid = true
        enterCard(payment, "4242424242424242")
        payment.find<Button>(R.id.btnHome).performClick()
        waitFor { step() is DoneFragment }
        // Kept so the step manager can still be read after the pops below, whatever step() would
        // resolve to.
        val steps = DonateFragment.instance.childFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager
        main.onBackPressed()
        steps.executePendingTransactions()
        // The first back from done lands on the payment step, which starts loading its saved cards
        // again.
        assertTrue(steps.fragments.last() is PaymentFragment)
        main.onBackPressed()
        steps.executePendingTransactions()
        // Leaving the payment step at once and sleeping lets its card request answer after the
        // step is gone; the test then passes only if that late answer breaks nothing and Gift Aid
        // is on top.
        Thread.sleep(500)
        assertTrue(step() is GiftAidFragment)
    }

    /** The special night already past: its share still goes onto the nights left, so they add up to the whole amount. */
    @Test
    fun aPastSpecialNightStillSplitsTheWholeAmount() {
        val occasion = Gson().toJsonTree(Api(app).campaignsEndpoints().getOccasions().execute().body()).asJsonObject
        occasion.getAsJsonObject("data").getAsJsonObject("relationships").getAsJsonObject("remainingDays").run {
            // Removes entries from the front until two nights remain and sets the count to match,
            // which is how this test stages a special night that has already passed.
            getAsJsonArray("data").run { while (size() > 2) remove(0) }
            addProperty("count", 2)
        }
        Gson().fromJson(occasion, OccasionResponseModel::class.java).saveToResponse(app)
        val donation = donate(signedInMain("give-past@example.com"), 0, mapOf(0 to "100"))
        donation.find<View>(R.id.checkBox).performClick()
        donation.find<Button>(R.id.btnNext).performClick()
        val plan = step() as PlanFragment
        plan.find<RadioButton>(102).performClick()
        val grid = plan.find<GridView>(R.id.amountList)
        // Whatever nights remain, the amounts shown must add up to the whole £100, within 0.001.
        assertEquals(100.0, (0 until grid.adapter.count).sumOf { grid.item(it).findViewById<TextView>(R.id.txtAmount).text.drop(1).toString().toDouble() }, 0.001)
    }
}
