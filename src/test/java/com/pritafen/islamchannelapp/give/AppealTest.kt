/*
 * Robolectric tests that drive the appeal screen end to end against the stub server. Each test
 * either signs a donor in or stays a guest, opens AppealActivity with tonight's appeal fetched
 * from the server, and taps presets, payment methods and Next. It then checks the screen and the
 * donations the server recorded. The extension helpers find views by id and click them, done()
 * waits for the activity to finish and returns the intent it started, and lastStatus() reads the
 * newest server donation. donor() must run before appeal(), because appeal() waits for the
 * saved-card list only when signedIn is set.
 */
package com.pritafen.islamchannelapp.give

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.wallet.WalletStandIn
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.StubApi
import com.pritafen.islamchannelapp.activity.AppealActivity
import com.pritafen.islamchannelapp.activity.AppealDoneActivity
import com.pritafen.islamchannelapp.activity.MonthlyDonationActivity
import com.pritafen.islamchannelapp.dialogs.SignInOrUpDialog
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.signedInDonor
import com.pritafen.islamchannelapp.waitFor
import com.stripe.android.StripeStandIn
import com.stripe.android.view.CardInputWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import stubapi.PayPalStandIn

/**
 * The fixed 411dp by 1200dp screen keeps the layout the same in every test, so the rows and views
 * looked up by id exist.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class AppealTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The value of StubApi.server is read and thrown away, so the read happens only for whatever
     * evaluating it does before each test.
     */
    @Before
    fun server() {
        StubApi.server
    }

    /**
     * Tests set these paid flags to true partway through; resetting them here stops one test's
     * paid state from leaking into the next.
     */
    @After
    fun unpaid() {
        StripeStandIn.paid = false
        WalletStandIn.paid = false
        PayPalStandIn.paid = false
    }

    private fun appeal(): AppealActivity {
        // The appeal comes from the server's own charities answer, so the id asserted in done()
        // (101) is whatever the stub server returns for today_appeals; the !! calls fail the test
        // if the body or data is missing.
        val tonight = Api(app).campaignsEndpoints().getCharities().execute().body()!!.data!!.today_appeals
        val appeal = Robolectric.buildActivity(AppealActivity::class.java, Intent().putExtra("todayAppeal", tonight)).setup().get()
        // A guest has no saved cards, so only a signed-in donor waits for the card spinner's
        // adapter; waiting as a guest would never end.
        if (signedIn) waitFor { appeal.findViewById<Spinner>(R.id.spinnerCards).adapter != null }
        return appeal
    }

    /**
     * Set only by donor(), and read by appeal() to decide whether to wait for saved cards.
     */
    private var signedIn = false

    private fun donor(email: String) {
        signedInDonor(email)
        signedIn = true
    }

    private fun AppealActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicks the amount preset at adapter position i; row() lays the list out first so that
     * position has a view holder.
     */
    private fun AppealActivity.preset(i: Int) = findViewById<RecyclerView>(R.id.rvAmountList).row(i).performClick()

    /**
     * Clicks payment method i. The view comes from the adapter, so only click listeners set in
     * getView run. Across these tests, 1 is the option that records google_pay and 2 the one that
     * records paypal.
     */
    private fun AppealActivity.method(i: Int) = findViewById<GridView>(R.id.methodList).item(i).performClick()

    private fun AppealActivity.next() = findViewById<Button>(R.id.btnHome).performClick()

    /**
     * Fills all three card fields. The expiry 12/40 is what a saved card later shows in its row,
     * and the number alone decides whether the card counts as complete ("4242" does not, a full
     * sixteen digits does).
     */
    private fun AppealActivity.card(number: String) = findViewById<CardInputWidget>(R.id.cardInputWidget).apply {
        cardNumberEditText.setText(number)
        expiryDateEditText.setText("12/40")
        cvcEditText.setText("123")
    }

    /** The done screen the appeal opened once the server confirmed a paid payment. */
    private fun done(appeal: AppealActivity): Intent {
        // The appeal finishes itself after the server confirms, so waiting for isFinishing is what
        // marks the end of the payment call chain.
        waitFor { appeal.isFinishing }
        // nextStartedActivity consumes the recorded intent, so each done() call checks the launch
        // that followed this payment and no earlier one.
        val next = shadowOf(appeal).nextStartedActivity
        assertEquals(AppealDoneActivity::class.java.name, next.component?.className)
        // The done screen must carry the same appeal (id 101) that appeal() passed in as
        // todayAppeal.
        assertEquals(101, (next.getSerializableExtra("appeal") as CharityData).id)
        return next
    }

    /**
     * Returns the gateway and status of the newest donation on the server, for example "stripe" to
     * "failed" after a declined charge.
     */
    private fun lastStatus(): Pair<String, String> =
        serverDonations().last().getAsJsonObject("attributes").let { it.get("gateway").asString to it.get("status").asString }

    /** For a guest: choosing an amount, a card option or Next asks to sign in first. */
    @Test
    fun aGuestIsAskedToSignInBeforeGiving() {
        // A guest is not signed in, so appeal() does not wait for saved cards here.
        val appeal = appeal()
        assertEquals("Winter Warmth Appeal", appeal.text(R.id.campaignName))
        appeal.preset(1)
        // The preset tap opens the sign-in dialog instead of choosing an amount, which is why the
        // total below stays £0.00.
        assertTrue(ShadowDialog.getLatestDialog() is SignInOrUpDialog)
        assertEquals("£0.00", appeal.text(R.id.totalPriceTop))
        // Clearing the recorded dialogs makes the next getLatestDialog() check prove that a new
        // dialog opened, not the one from the preset.
        ShadowDialog.reset()
        appeal.findViewById<RadioButton>(R.id.useDifferentCard).performClick()
        // The radio button stays unchecked, because the tap only led to the sign-in prompt.
        assertFalse(appeal.findViewById<RadioButton>(R.id.useDifferentCard).isChecked)
        assertTrue(ShadowDialog.getLatestDialog() is SignInOrUpDialog)
        ShadowDialog.reset()
        appeal.next()
        assertTrue(ShadowDialog.getLatestDialog() is SignInOrUpDialog)
    }

    /** A new card and the done screen: an amount, an incomplete then a paid new card, then the reference in bold, share (asking for storage first) and the monthly link. */
    @Test
    fun donorGivesByNewCardAndTheDoneScreenSharesAndLinksMonthly() {
        // Signs in before appeal(), so appeal() waits for the card spinner.
        donor("appeal-card@example.com")
        val appeal = appeal()
        appeal.next()
        // Next with no amount chosen shows the charity_amount message and goes no further.
        assertEquals(getString(R.string.charity_amount), latestToast())
        appeal.preset(2)
        // "4242" is an incomplete card number, so Next must show the card error and not start a
        // payment.
        appeal.card("4242")
        appeal.next()
        assertEquals(View.VISIBLE, appeal.findViewById<View>(R.id.cardError).visibility)
        // Set only after the incomplete attempt, so any charge made now is confirmed as paid.
        StripeStandIn.paid = true
        appeal.card("4242424242424242")
        appeal.next()
        val next = done(appeal)
        assertEquals("stripe" to "done", lastStatus())
        // The server's reference for this donation must be the same one the appeal handed to the
        // done screen as "ref".
        val ref = serverDonations().last().getAsJsonObject("attributes").get("reference_key").asString
        assertEquals(ref, next.getStringExtra("ref"))
        val doneScreen = Robolectric.buildActivity(AppealDoneActivity::class.java, next).setup().get()
        val shown = doneScreen.findViewById<TextView>(R.id.btnRef).text as Spanned
        assertEquals("Your reference number: $ref", shown.toString())
        // "Your reference number: " is 23 characters long, so a bold span starting at 23 covers
        // exactly the reference that follows it.
        assertTrue(shown.getSpans(0, shown.length, StyleSpan::class.java).any { it.style == Typeface.BOLD && shown.getSpanStart(it) == 23 })
        doneScreen.findViewById<View>(R.id.btnShare2).performClick()
        // Without the storage permission, the first Share only asks for it; Robolectric records
        // that request both as the last requested permission and as a started activity with the
        // request-permissions action.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(doneScreen).lastRequestedPermission.requestedPermissions[0])
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(doneScreen).nextStartedActivity.action)
        // Once the permission is granted, the same Share button goes straight to the system
        // chooser.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        doneScreen.findViewById<View>(R.id.btnShare2).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(doneScreen).nextStartedActivity.action)
        doneScreen.findViewById<View>(R.id.btnMonthlyDonate).performClick()
        val monthly = shadowOf(doneScreen).nextStartedActivity
        assertEquals(MonthlyDonationActivity::class.java.name, monthly.component?.className)
        // The monthly screen gets the same charity (id 101), and the done screen closes itself
        // after launching it.
        assertEquals(101, (monthly.getSerializableExtra("charityData") as CharityData).id)
        assertTrue(doneScreen.isFinishing)
    }

    /** With a saved card: listed as typed; the placeholder is refused; unpaid shows the server's message; paid ends on done. */
    @Test
    fun aSavedCardIsListedAsTypedAndAnUnpaidChargeShowsTheServersMessage() {
        donor("appeal-saved@example.com")
        // The first payment is made paid so the donor ends up with a saved card, the Mastercard
        // number 5555555555554444, before the real checks begin.
        StripeStandIn.paid = true
        appeal().apply { preset(0); card("5555555555554444"); next(); done(this) }
        // From here on, charges are declined until the flag is set again further down.
        StripeStandIn.paid = false
        val appeal = appeal()
        val cards = appeal.findViewById<Spinner>(R.id.spinnerCards)
        // Two entries means the spinner holds a placeholder at position 0 plus the one card saved
        // by the payment above.
        assertEquals(2, cards.adapter.count)
        val saved = cards.adapter.getView(1, null, cards)
        // The saved card is shown with its last four digits behind masked groups, and with the
        // expiry typed by card().
        assertEquals("**** **** **** 4444" to "12/40", saved.findViewById<TextView>(R.id.txtCardNumber).text.toString() to saved.findViewById<TextView>(R.id.txtDate).text.toString())
        assertEquals(R.drawable.master_card, shadowOf(saved.findViewById<ImageView>(R.id.cardIcon).drawable).createdFromResId)
        appeal.preset(0)
        // With useSameCard on and the spinner still on its placeholder at 0, Next must refuse with
        // select_card.
        appeal.findViewById<RadioButton>(R.id.useSameCard).performClick()
        appeal.next()
        assertEquals(getString(R.string.select_card), latestToast())
        appeal.findViewById<Spinner>(R.id.spinnerCards).setSelection(1)
        // Running posted main-thread work lets the spinner's selection reach the activity before
        // Next is tapped.
        idle()
        appeal.next()
        // The charge is declined, so the server's NOT_PAID text appears as a toast and the appeal
        // stays open with a failed donation.
        waitFor { latestToast() == NOT_PAID }
        assertFalse(appeal.isFinishing)
        assertEquals("stripe" to "failed", lastStatus())
        // Switching to a new card and to method 2, then back to the saved card and reselecting it,
        // must still give a working saved-card charge.
        appeal.findViewById<RadioButton>(R.id.useDifferentCard).performClick()
        appeal.method(2)
        appeal.findViewById<RadioButton>(R.id.useSameCard).performClick()
        appeal.findViewById<Spinner>(R.id.spinnerCards).setSelection(1)
        idle()
        StripeStandIn.paid = true
        // With paid now true, the same saved card completes the payment and the newest server
        // donation becomes done.
        appeal.next()
        done(appeal)
        assertEquals("stripe" to "done", lastStatus())
    }

    /** On the appeal: Google Pay's card goes through Stripe's confirmation and the server to the done screen. */
    @Test
    fun googlePayOnTheAppealReachesTheDoneScreen() {
        donor("appeal-gpay@example.com")
        val appeal = appeal()
        // Preset 3 with method 1. The Wallet flag and the Stripe flag must both be paid, because
        // this path goes through the Google Pay sheet and then Stripe's confirmation before the
        // server records google_pay.
        appeal.preset(3)
        appeal.method(1)
        WalletStandIn.paid = true
        StripeStandIn.paid = true
        appeal.next()
        done(appeal)
        assertEquals("google_pay" to "done", lastStatus())
    }

    /** By PayPal: unpaid, the page only cancels, with the server's message; paid, its return URL confirms the payment. */
    @Test
    fun payPalOnTheAppealReachesTheDoneScreen() {
        donor("appeal-paypal@example.com")
        val appeal = appeal()
        appeal.preset(0)
        appeal.method(2)
        // Method 2 makes Next load a PayPal page into the web view, not charge a card; the wait
        // below is for that page's URL.
        appeal.next()
        val view = appeal.findViewById<WebView>(R.id.webView)
        waitFor { shadowOf(view).lastLoadedUrl != null }
        val web = shadowOf(view)
        val unpaid = web.lastLoadedUrl
        assertTrue(unpaid.contains("sandbox"))
        // Following the page's first link through the web view client has to be taken over by the
        // app (true); while PayPal is unpaid, that gives the server's NOT_PAID message.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(view, firstPayPalLink(unpaid)))
        waitFor { latestToast() == NOT_PAID }
        // After the failed PayPal attempt the donate form is visible again, so Next can be tapped
        // to retry.
        assertEquals(View.VISIBLE, appeal.findViewById<View>(R.id.scrollDonate).visibility)
        assertEquals("paypal" to "failed", lastStatus())
        PayPalStandIn.paid = true
        appeal.next()
        // The retry loads a new page URL, which shows that a fresh PayPal payment was created
        // instead of the old page being reused.
        waitFor { web.lastLoadedUrl != unpaid }
        // With paid now true, following the new page's first link confirms the payment and the
        // appeal moves on to the done screen.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(view, firstPayPalLink(web.lastLoadedUrl)))
        done(appeal)
        assertEquals("paypal" to "done", lastStatus())
    }

    /** Amount-entry and fee rules on the appeal: presets and typed amounts (a leading zero clears), the Gift Aid sentence, and each method's fee. */
    @Test
    fun amountEntryAndFeeRules() {
        donor("appeal-rules@example.com")
        val appeal = appeal()
        val typed = appeal.findViewById<EditText>(R.id.edtPrice)
        appeal.preset(0)
        // Preset 0 is £10.00, with a £0.50 fee making £10.50.
        assertEquals(listOf("£10.00", "£0.50", "£10.50"), listOf(R.id.totalPriceTop, R.id.processingFee, R.id.totalPrice).map { appeal.text(it) })
        // The Gift Aid sentence repeats the chosen amount and a sum a quarter higher: £10.00
        // becomes £12.50.
        assertEquals("I would like my £10.00 donation to become £12.50 at no extra cost to me", appeal.text(R.id.btnGiftAid))
        appeal.method(2)
        // The fee depends on the method. With method 2, the same £10.00 carries £0.61 for a £10.61
        // total; with method 1 it goes back to £0.50.
        assertEquals(listOf("£0.61", "£10.61"), listOf(R.id.processingFee, R.id.totalPrice).map { appeal.text(it) })
        appeal.method(1)
        assertEquals("£0.50", appeal.text(R.id.processingFee))
        // A typed amount clears the preset selection (selectedPos -1). With method 1 still chosen,
        // £1000 carries a £30.07 fee for £1030.07.
        typed.setText("1000")
        assertEquals(-1, appeal.adapter.selectedPos)
        assertEquals(listOf("£1000.00", "£30.07", "£1030.07"), listOf(R.id.totalPriceTop, R.id.processingFee, R.id.totalPrice).map { appeal.text(it) })
        // A typed amount starting with 0 is wiped from the field, leaving the amount at 0.00 and
        // every total at £0.00.
        typed.setText("05")
        assertEquals("", typed.text.toString())
        assertEquals("0.00", appeal.donateAmount)
        assertEquals(listOf("£0.00", "£0.00", "£0.00"), listOf(R.id.totalPriceTop, R.id.processingFee, R.id.totalPrice).map { appeal.text(it) })
        typed.setText("7")
        // Choosing a preset clears the typed 7, and the total becomes preset 4's £250.00.
        appeal.preset(4)
        assertEquals("", typed.text.toString())
        assertEquals("£250.00", appeal.text(R.id.totalPriceTop))
    }
}
