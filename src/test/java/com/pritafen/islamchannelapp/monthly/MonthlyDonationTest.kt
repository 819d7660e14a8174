/*
 * Robolectric tests for monthly giving: sending from MonthlyDonationActivity with a new or a saved
 * card, the checks that stop a send, and the reference and links on MonthlyDoneActivity. Screens
 * start with a charity fetched from the stub server's list, and a send is driven through next(),
 * which clicks the button and waits until either an activity was started or a toast appeared.
 * StripeStandIn.paid decides in these tests whether a send goes through; it is cleared after each
 * test, and toasts are reset before a send so an old toast cannot end the wait early.
 */
package com.pritafen.islamchannelapp.monthly

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.StubApi
import com.pritafen.islamchannelapp.activity.AppealDoneActivity
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.activity.MonthlyDonationActivity
import com.pritafen.islamchannelapp.activity.MonthlyDoneActivity
import com.pritafen.islamchannelapp.dialogs.SignInOrUpDialog
import com.pritafen.islamchannelapp.give.NOT_PAID
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.signedInDonor
import com.pritafen.islamchannelapp.waitFor
import com.stripe.android.StripeStandIn
import com.stripe.android.view.CardInputWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MonthlyDonationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        StubApi.server
    }

    /**
     * Clears the flag even when a test fails, so it cannot leak into the next test.
     */
    @After
    fun unpaid() {
        StripeStandIn.paid = false
    }

    /**
     * First charity from the server's list; any missing level fails the test through !!.
     */
    private fun charity(): CharityData =
        Api(app).campaignsEndpoints().getCharities().execute().body()!!.data!!.charities!!.data!![0]

    /**
     * The default argument fetches a charity at call time, once for each screen built without one.
     */
    private fun monthlyScreen(charity: CharityData = charity()) = Robolectric.buildActivity(
        MonthlyDonationActivity::class.java, Intent(app, MonthlyDonationActivity::class.java).putExtra("charityData", charity)
    ).setup().get()

    /**
     * The caller's declared type decides T, so one helper serves every widget type.
     */
    private fun <T : View> MonthlyDonationActivity.view(id: Int): T = findViewById(id)

    private fun MonthlyDonationActivity.pickPreset(position: Int) =
        view<RecyclerView>(R.id.rvAmountList).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    /**
     * Expiry and CVC stay fixed, so only the card number decides whether the card input passes the
     * screen's check.
     */
    private fun MonthlyDonationActivity.enterCard(number: String) = view<CardInputWidget>(R.id.cardInputWidget).run {
        cardNumberEditText.setText(number)
        expiryDateEditText.setText("12/34")
        cvcEditText.setText("123")
    }

    /**
     * Returns the started Intent, or null when only a toast appeared; peekNextStartedActivity
     * leaves the Intent queued, and nextStartedActivity then takes it.
     */
    private fun MonthlyDonationActivity.next(): Intent? {
        view<Button>(R.id.btnHome).performClick()
        waitFor { shadowOf(this).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null }
        return shadowOf(this).nextStartedActivity
    }

    /** From the appeal's done screen a donor gives monthly with a new card saved through a setup intent, then to a charity with that saved card and a typed amount (unpaid first: the server's message, nothing saved). */
    @Test
    fun monthlyDonationsWithANewCardThenTheSavedCardReachTheDoneScreenWithTheServersReference() {
        signedInDonor("monthly-new@example.com")
        // Raised before the first send, so the new card is saved and the monthly donation is
        // accepted.
        StripeStandIn.paid = true
        val appeal = Api(app).campaignsEndpoints().getCharities().execute().body()!!.data!!.today_appeals
        val appealDone = Robolectric.buildActivity(AppealDoneActivity::class.java,
            Intent(app, AppealDoneActivity::class.java).putExtra("appeal", appeal).putExtra("ref", "REF-APPEAL")).setup().get()
        appealDone.findViewById<View>(R.id.btnMonthlyDonate).performClick()
        val first = Robolectric.buildActivity(MonthlyDonationActivity::class.java, shadowOf(appealDone).nextStartedActivity).setup().get()
        assertEquals("Winter Warmth Appeal", first.view<TextView>(R.id.campaignName).text.toString())
        // With no saved card yet, the screen switches to the different-card option once it has
        // loaded.
        waitFor { first.view<RadioButton>(R.id.useDifferentCard).isChecked }
        first.pickPreset(1)
        // Preset 1 sets the total to £20.00.
        assertEquals("£20.00", first.view<TextView>(R.id.totalPriceTop).text.toString())
        first.enterCard("4242424242424242")
        val done = first.next()!!
        assertEquals(MonthlyDoneActivity::class.java.name, done.component?.className)

        val second = monthlyScreen()
        // Once the card is saved, the next screen loads 2 spinner entries and preselects the
        // saved-card option.
        waitFor { second.view<Spinner>(R.id.spinnerCards).count == 2 }
        assertTrue(second.view<RadioButton>(R.id.useSameCard).isChecked)
        second.view<Spinner>(R.id.spinnerCards).setSelection(1)
        second.view<EditText>(R.id.edtPrice).setText("15")
        StripeStandIn.paid = false
        ShadowToast.reset()
        // With the flag off, the send stops with the NOT_PAID toast and starts nothing.
        assertNull(second.next())
        assertEquals(NOT_PAID, ShadowToast.getTextOfLatestToast())
        StripeStandIn.paid = true
        ShadowToast.reset()
        val doneAgain = second.next()!!

        val subscriptions = Api(app).donationEndpoints().getMonthlyDonations().execute().body()!!.data!!.data!!
        // The server lists both subscriptions in order, with the references the done screens got,
        // amounts 20 and 15, their charities and status active.
        assertEquals(listOf(done.getStringExtra("ref"), doneAgain.getStringExtra("ref")), subscriptions.map { it.attributes?.reference_key })
        assertEquals(listOf(20.0, 15.0), subscriptions.map { it.attributes?.amount })
        assertEquals(listOf("Orphan Care Fund", "Clear Water Trust"), subscriptions.map { it.relationships?.charity?.attributes?.name })
        assertTrue(subscriptions.all { it.attributes?.status == "active" })
    }

    /** Guests are asked to sign in; no amount, an incomplete card, blank Gift Aid fields, an unsaved card and a server refusal each stop with their message. */
    @Test
    fun theMonthlyScreenRefusesWhatItCannotSend() {
        // Unsigned, the send button opens SignInOrUpDialog instead of sending.
        val guest = monthlyScreen()
        guest.view<Button>(R.id.btnHome).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is SignInOrUpDialog)

        signedInDonor("monthly-refused@example.com")
        // The charity id is changed to 999 so the last send reaches the server and is refused
        // there.
        val screen = monthlyScreen(charity().copy(id = 999))
        waitFor { screen.view<RadioButton>(R.id.useDifferentCard).isChecked }
        screen.view<Button>(R.id.btnHome).performClick()
        assertEquals(app.getString(R.string.charity_amount), ShadowToast.getTextOfLatestToast())

        // Typing "05" leaves the field empty, so an amount cannot start with a zero.
        screen.view<EditText>(R.id.edtPrice).setText("05")
        assertEquals("", screen.view<EditText>(R.id.edtPrice).text.toString())
        screen.pickPreset(0)
        // This number leaves the card input incomplete and shows cardError.
        screen.enterCard("4242424242424241")
        screen.view<Button>(R.id.btnHome).performClick()
        assertEquals(View.VISIBLE, screen.view<TextView>(R.id.cardError).visibility)

        screen.enterCard("4242424242424242")
        // Gift Aid with blank name and address shows both required errors and stops the send.
        screen.view<CheckBox>(R.id.btnGiftAid).isChecked = true
        screen.view<CheckBox>(R.id.btnConfirm).isChecked = true
        screen.view<Button>(R.id.btnHome).performClick()
        assertEquals(View.VISIBLE, screen.view<TextView>(R.id.firstNameRequired).visibility)
        assertEquals(View.VISIBLE, screen.view<TextView>(R.id.paymentFullAdressErrorTextView).visibility)

        screen.view<CheckBox>(R.id.btnGiftAid).isChecked = false
        ShadowToast.reset()
        assertNull(screen.next())
        // With the flag off the send stops with card_not_saved; with it on, the server's refusal
        // of charity 999 is shown.
        assertEquals(app.getString(R.string.card_not_saved), ShadowToast.getTextOfLatestToast())

        StripeStandIn.paid = true
        ShadowToast.reset()
        assertNull(screen.next())
        assertEquals("The selected charity is invalid.", ShadowToast.getTextOfLatestToast())
    }

    /** The done screen shows the reference in bold; Home and Back return to MainActivity; a social button opens its page; share offers the text. */
    @Test
    fun theMonthlyDoneScreenShowsTheReferenceAndLeadsOn() {
        val intent = Intent(app, MonthlyDoneActivity::class.java).putExtra("ref", "REF-MONTHLY1")
        val done = Robolectric.buildActivity(MonthlyDoneActivity::class.java, intent).setup().get()
        // The reference line is a Spanned, and exactly one bold StyleSpan covers just the
        // reference.
        val ref = done.findViewById<TextView>(R.id.btnRef).text as Spanned
        assertEquals("Your reference number: REF-MONTHLY1", ref.toString())
        val bold = ref.getSpans(0, ref.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        assertEquals("REF-MONTHLY1", ref.subSequence(ref.getSpanStart(bold), ref.getSpanEnd(bold)).toString())

        fun clickOpens(id: Int): Intent {
            done.findViewById<View>(id).performClick()
            return shadowOf(done).nextStartedActivity
        }
        // A social button starts a view Intent whose data is that page's address.
        assertEquals("https://www.facebook.com/examplechannel/", clickOpens(R.id.facebook).dataString)

        done.findViewById<View>(R.id.btnShare2).performClick()
        // The first share click only asks for WRITE_EXTERNAL_STORAGE; after the permission is
        // granted, a second click starts a chooser wrapping ACTION_SEND.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(done).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val chooser = clickOpens(R.id.btnShare2)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        // Home starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the done screen.
        val home = clickOpens(R.id.btnHome)
        assertEquals(MainActivity::class.java.name, home.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        assertTrue(done.isFinishing)
        val again = Robolectric.buildActivity(MonthlyDoneActivity::class.java, intent).setup().get()
        // Back behaves like Home, shown on a fresh instance because the first one has already
        // finished.
        again.onBackPressed()
        val back = shadowOf(again).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        assertTrue(again.isFinishing)
    }
}
