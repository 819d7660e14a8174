/*
 * Robolectric tests for the donation history: each test first gives through the app's own Api
 * endpoints against the stub server, then drives the history list in MainActivity or the
 * DonationHistoryActivity detail and checks rows, tabs, colours and messages. The list and detail
 * load asynchronously, so checks wait with waitFor before reading rows, and RecyclerViews are
 * measured and laid out by hand because a view holder for a position only exists after a layout
 * pass. A row click is read back as the Intent the fragment started and fed into detail(), so list
 * and detail are exercised as one path. State shared across steps is the signed-in donor, the
 * server's records for that donor and the StripeStandIn.paid flag set around the monthly call.
 */
package com.pritafen.islamchannelapp.monthly

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.StubApi
import com.pritafen.islamchannelapp.activity.AuthActivity
import com.pritafen.islamchannelapp.activity.DonationHistoryActivity
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.dialogs.CancelSubscriptionDialog
import com.pritafen.islamchannelapp.dialogs.ChangeAmountDialog
import com.pritafen.islamchannelapp.fragment.mainFragments.DonationHistoryFragment
import com.pritafen.islamchannelapp.main.leaveFor
import com.pritafen.islamchannelapp.mainNavController
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.endpoints.PaymentEndpoints
import com.pritafen.islamchannelapp.network.endpoints.PaymentEndpoints.DonateRequest
import com.pritafen.islamchannelapp.network.endpoints.PaymentEndpoints.SubDonation
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.signedInDonor
import com.pritafen.islamchannelapp.ui.ProgressDialog
import com.pritafen.islamchannelapp.waitFor
import com.pritafen.islamchannelapp.withAnswers
import com.stripe.android.StripeStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DonationHistoryTest {
    /**
     * Application context used to build Api clients and to resolve the colours and strings the
     * assertions compare against.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * ISO date (yyyy-MM-dd) of the run day; it keys the first night of the split donation and is
     * the date expected on the first installment and on the subscription's start date.
     */
    private val today = LocalDate.now().toString()

    /**
     * Touches StubApi.server before each test, ahead of any Api call the test makes.
     */
    @Before
    fun server() {
        StubApi.server
    }

    /** Gives through the app's donate and confirm calls, paid by card. */
    private fun donate(request: DonateRequest) {
        // Confirming needs the client_secret from the first call, so the two calls must run in
        // this order; the !! chain fails the test at once if the server sends no body or no data.
        val payments = Api(app).paymentEndpoints()
        val secret = payments.sendDonationTypes(request).execute().body()!!.data!!.client_secret
        payments.sendConfirmPayment(PaymentEndpoints.ConfirmPayment("pm_visa_4242_12_2034", secret), "stripe", "true").execute()
    }

    /**
     * Builds the split charity donation: the two SubDonation amounts 20 + 10 add up to the 30 at
     * the front, and the last argument is 1 when nights are given and null when nights is null,
     * which gives the unsplit donation used in the empty-installments check.
     */
    private fun splitCharityDonation(nights: LinkedHashMap<String, String>?) = DonateRequest(
        30, "Charity", 1, 1, "stripe", null, nights,
        arrayListOf(SubDonation(11, 20, "campaigns"), SubDonation(12, 10, "campaigns")), "android", nights?.let { 1 }
    )

    /** A donor with a split charity donation over two nights, an appeal donation and a monthly donation of £25. */
    private fun donorWithHistory(email: String) {
        // Two nights, today → 10 and tomorrow → 20, so the detail later lists two installments
        // with today's first; the appeal donation of 15 and the monthly 25 give the £15.00 and
        // £25.00 rows.
        signedInDonor(email)
        donate(splitCharityDonation(linkedMapOf(today to "10", LocalDate.now().plusDays(1).toString() to "20")))
        donate(DonateRequest(15, "Appeal", 5, 101, "stripe", null, null, null, "android", null))
        // The flag is raised only around monthlyDonate and cleared right after, so every later
        // step in a test starts with it off.
        StripeStandIn.paid = true
        Api(app).paymentEndpoints().monthlyDonate(
            PaymentEndpoints.MonthlyDonateRequest(25, 2, "stripe", "android", "pm_visa_4242_12_2034", null)
        ).execute()
        StripeStandIn.paid = false
    }

    /**
     * Opens history the way a user does and returns the controller too, so a test can pause and
     * resume MainActivity around a detail screen.
     */
    private fun history(): Pair<ActivityController<MainActivity>, DonationHistoryFragment> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.btnDonationHistory).performClick()
        // Idles the main looper so the click's pending navigation has run before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val host = controller.get().supportFragmentManager.findFragmentById(R.id.container)!!
        // single() fails the test if the host holds anything besides the one history fragment.
        return controller to host.childFragmentManager.fragments.single() as DonationHistoryFragment
    }

    private fun DonationHistoryFragment.rows(): RecyclerView = requireView().findViewById(R.id.rvList)

    private fun DonationHistoryFragment.row(position: Int, id: Int): TextView {
        // Without this measure and layout, findViewHolderForAdapterPosition returns null; the
        // 1000×2000 box is large enough for the rows these tests read.
        rows().measure(0, 0)
        rows().layout(0, 0, 1000, 2000)
        return rows().findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    /**
     * Tab 0 is Donations and tab 1 is Subscriptions, as the assertions on the item counts show.
     */
    private fun DonationHistoryFragment.showTab(position: Int) =
        requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(position)!!.select()

    private fun DonationHistoryFragment.openRow(position: Int): Intent {
        // Called only for its layout pass, so the view holder at this position exists before it is
        // clicked.
        row(position, R.id.charityName)
        rows().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // nextStartedActivity removes the Intent from the shadow's queue, so each openRow sees
        // only its own click.
        return shadowOf(requireActivity()).nextStartedActivity
    }

    /**
     * Tests pass the item under "data" with "type" 0 for a donation and 1 for a subscription,
     * matching what a row click sends.
     */
    private fun detail(intent: Intent) = Robolectric.buildActivity(DonationHistoryActivity::class.java, intent).setup().get()

    private fun colour(id: Int) = ContextCompat.getColor(app, id)

    /** The Donations and Subscriptions tabs list the donor's items from the server; a row opens the detail with the item and the tab type. */
    @Test
    fun historyTabsListTheDonorsDonationsAndSubscriptionsAndOpenTheirDetail() {
        donorWithHistory("history-list@example.com")
        val (_, fragment) = history()
        // Waits for the asynchronous load: 2 donations are expected, the split £30.00 one first
        // and the appeal second.
        waitFor { fragment.rows().adapter?.itemCount == 2 }
        assertEquals("Clear Water Trust", fragment.row(0, R.id.charityName).text.toString())
        assertEquals("£30.00", fragment.row(0, R.id.txtAmount).text.toString())
        assertEquals("Active", fragment.row(0, R.id.btnStatus).text.toString())
        assertEquals("Orphan Care Fund", fragment.row(1, R.id.charityName).text.toString())
        // Opening the second row must carry type 0 and the appeal's CharityData, whose
        // donation_for names the appeal.
        val donation = fragment.openRow(1)
        assertEquals(DonationHistoryActivity::class.java.name, donation.component?.className)
        assertEquals(0, donation.getIntExtra("type", -1))
        assertEquals("Winter Warmth Appeal", (donation.getSerializableExtra("data") as CharityData).attributes?.donation_for)

        fragment.showTab(1)
        // The Subscriptions tab reloads to the single £25 monthly donation, opened with type 1 and
        // amount 25.0.
        waitFor { fragment.rows().adapter?.itemCount == 1 }
        assertEquals("Orphan Care Fund", fragment.row(0, R.id.charityName).text.toString())
        assertEquals("£25.00", fragment.row(0, R.id.txtAmount).text.toString())
        val subscription = fragment.openRow(0)
        assertEquals(1, subscription.getIntExtra("type", -1))
        assertEquals(25.0, (subscription.getSerializableExtra("data") as CharityData).attributes?.amount)
    }

    /** An answer after the user left is dropped; quick tab switches close every spinner; back to history after Subscriptions, the Donations tab shows donations. */
    @Test
    fun historyAfterLeavingQuickSwitchesAndReturning() {
        donorWithHistory("history-return@example.com")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Leaving for another screen right after opening history means the history answer arrives
        // after the user left and must be dropped without a crash.
        main.leaveFor(R.id.btnDonationHistory)
        main.leaveFor(R.id.btnAboutUs)
        // The progress dialog started by the dropped request has to close on its own before the
        // test goes on.
        waitFor { !progressDialog.isShowing }
        main.leaveFor(R.id.btnDonationHistory)
        // last() is used because the child fragment manager may still hold an earlier history
        // fragment besides the newly shown one.
        val fragment = main.supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.fragments.last() as DonationHistoryFragment
        fragment.showTab(1)
        fragment.showTab(0)
        fragment.showTab(1)
        // Tabs 1, 0, 1 in quick succession start overlapping loads; none of their ProgressDialogs
        // may stay open.
        val spinning = { ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing } }
        waitFor { !spinning() }
        main.leaveFor(R.id.btnAboutUs)
        // Coming back through the back stack after leaving on the Subscriptions tab, the list must
        // hold 2 items (the donations, not the 1 subscription) and row 0 must open with type 0.
        mainNavController.popBackStack()
        waitFor { !spinning() && fragment.view?.findViewById<RecyclerView>(R.id.rvList)?.adapter?.itemCount == 2 }
        assertEquals(0, fragment.openRow(0).getIntExtra("type", -1))
    }

    /** A split donation's detail lists its sub-donations and, on the second tab, its installments coloured by status; an appeal donation shows its summary. */
    @Test
    fun donationDetailShowsSubDonationsInstallmentsAndTheAppealSummary() {
        donorWithHistory("history-detail@example.com")
        // getDonations lists the split donation first and the appeal second, the order these
        // checks index by.
        val donations = Api(app).donationEndpoints().getDonations().execute().body()!!.data!!.data!!
        val split = detail(Intent().putExtra("data", donations[0]).putExtra("type", 0))
        val list = split.findViewById<RecyclerView>(R.id.rvListDonation)
        // Same measure-and-layout step as row(), for the detail's own list.
        fun cell(position: Int, id: Int): TextView {
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
        }
        assertEquals(View.VISIBLE, split.findViewById<View>(R.id.type1).visibility)
        assertEquals("RF No: ${donations[0].attributes?.reference_key}", split.findViewById<TextView>(R.id.txtRef).text.toString())
        // The sub-donation rows put each campaign's name in the txtDate view; the first shows its
        // £20.00 share.
        assertEquals(listOf("Village Wells", "Hand Pumps"), (0..1).map { cell(it, R.id.txtDate).text.toString() })
        assertEquals("£20.00", cell(0, R.id.txtAmount).text.toString())

        split.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        // The installments tab lists today's night first, Done in green and the later night
        // Waiting in orange.
        assertEquals(today, cell(0, R.id.txtDate).text.toString())
        assertEquals(listOf("Done", "Waiting"), (0..1).map { cell(it, R.id.txtStatus).text.toString() })
        assertEquals(listOf(colour(R.color.green), colour(R.color.orange)), (0..1).map { cell(it, R.id.txtStatus).currentTextColor })
        // Cancel is hidden for a type 0 donation; it is only offered on subscriptions.
        assertEquals(View.GONE, split.findViewById<View>(R.id.btnCancel).visibility)

        val appeal = detail(Intent().putExtra("data", donations[1]).putExtra("type", 0))
        // The appeal donation has no sub-donations, so the split panel is hidden and the summary
        // rows show the appeal name, £15.00 and green status.
        assertEquals(View.GONE, appeal.findViewById<View>(R.id.type1).visibility)
        assertEquals(app.getString(R.string.appeal_name), appeal.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("Winter Warmth Appeal", appeal.findViewById<TextView>(R.id.txtDate).text.toString())
        assertEquals("£15.00", appeal.findViewById<TextView>(R.id.txtAmount).text.toString())
        assertEquals(colour(R.color.green), appeal.findViewById<TextView>(R.id.txtStatus).currentTextColor)
        assertEquals(View.GONE, appeal.findViewById<View>(R.id.btnChangeAmount).visibility)

        // With relationships removed the detail still shows the amount instead of failing.
        val noSubs = detail(Intent().putExtra("data", donations[1].copy(relationships = null)).putExtra("type", 0))
        assertEquals("£15.00", noSubs.findViewById<TextView>(R.id.txtAmount).text.toString())
        // With installments null, the installments tab shows the empty message and hides the list.
        val noInstallments = donations[0].copy(relationships = donations[0].relationships!!.copy(installments = null))
        val bare = detail(Intent().putExtra("data", noInstallments).putExtra("type", 0))
        bare.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertEquals(View.VISIBLE, bare.findViewById<View>(R.id.txtHistory).visibility)
        assertEquals(View.GONE, bare.findViewById<View>(R.id.rvListDonation).visibility)
    }

    /** A cancel the server answers with 204 and no body counts as done: the message shows and the detail closes. */
    @Test
    fun aCancelAnsweredWithNoContentClosesTheDetail() {
        donorWithHistory("history-no-content@example.com")
        val subscription = Api(app).donationEndpoints().getMonthlyDonations().execute().body()!!.data!!.data!!.single()
        val screen = detail(Intent().putExtra("data", subscription).putExtra("type", 1))
        // Every request inside the block is answered with status 204 and an empty body; the first
        // click opens the dialog and the second, on the dialog's own btnCancel, confirms.
        withAnswers(204, "") {
            screen.findViewById<View>(R.id.btnCancel).performClick()
            (ShadowDialog.getLatestDialog() as CancelSubscriptionDialog).findViewById<View>(R.id.btnCancel).performClick()
            waitFor { screen.isFinishing }
        }
        // A body-less 204 still counts as canceled: the toast shows and the screen finishes.
        assertEquals(app.getString(R.string.subsription_canceled), ShadowToast.getTextOfLatestToast())
    }

    /** A subscription's detail changes its amount (zero refused) and cancels it on the server; each shows its message, closes, and the list shows it on return; a canceled one refuses a change with the server's message. */
    @Test
    fun aSubscriptionsAmountChangeAndCancelShowInTheListOnReturn() {
        donorWithHistory("history-subscription@example.com")
        val (main, fragment) = history()
        fragment.showTab(1)
        waitFor { fragment.rows().adapter?.itemCount == 1 }
        // MainActivity is paused while the detail is in front; the amount and status rows are only
        // expected to change after main.resume().
        main.pause()
        val screen = detail(fragment.openRow(0))
        assertEquals(app.getString(R.string.start_date), screen.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals(today, screen.findViewById<TextView>(R.id.txtDate).text.toString())
        assertEquals("Orphan Care Fund", screen.findViewById<TextView>(R.id.txtCharityName).text.toString())
        assertEquals("£25.00", screen.findViewById<TextView>(R.id.txtAmount).text.toString())
        assertEquals("Active", screen.findViewById<TextView>(R.id.txtStatus).text.toString())
        assertEquals(colour(R.color.green), screen.findViewById<TextView>(R.id.txtStatus).currentTextColor)

        screen.findViewById<View>(R.id.btnChangeAmount).performClick()
        val change = ShadowDialog.getLatestDialog() as ChangeAmountDialog
        // An amount of 0 is refused with the charity_amount toast and the dialog stays open, so 40
        // can be typed into the same dialog.
        change.findViewById<EditText>(R.id.edtPrice).setText("0")
        change.findViewById<Button>(R.id.btnConfirm).performClick()
        assertEquals(app.getString(R.string.charity_amount), ShadowToast.getTextOfLatestToast())
        change.findViewById<EditText>(R.id.edtPrice).setText("40")
        change.findViewById<Button>(R.id.btnConfirm).performClick()
        waitFor { screen.isFinishing }
        assertEquals(app.getString(R.string.subsription_updated), ShadowToast.getTextOfLatestToast())
        main.resume()
        // After resume the row reloads from the server and shows £40.00.
        waitFor { fragment.row(0, R.id.txtAmount).text.toString() == "£40.00" }

        main.pause()
        val again = detail(fragment.openRow(0))
        again.findViewById<View>(R.id.btnCancel).performClick()
        val cancel = ShadowDialog.getLatestDialog() as CancelSubscriptionDialog
        cancel.findViewById<View>(R.id.btnCancel).performClick()
        waitFor { again.isFinishing }
        assertEquals(app.getString(R.string.subsription_canceled), ShadowToast.getTextOfLatestToast())
        main.resume()
        // The canceled subscription's row reads Canceled and its detail colours the status with
        // failColor.
        waitFor { fragment.row(0, R.id.btnStatus).text.toString() == "Canceled" }
        val canceled = detail(fragment.openRow(0))
        assertEquals(colour(R.color.failColor), canceled.findViewById<TextView>(R.id.txtStatus).currentTextColor)
        canceled.findViewById<View>(R.id.btnChangeAmount).performClick()
        val refused = ShadowDialog.getLatestDialog() as ChangeAmountDialog
        // The preset list needs its own layout pass before a preset can be picked.
        refused.findViewById<RecyclerView>(R.id.rvAmountList).run {
            measure(0, 0)
            layout(0, 0, 1000, 1000)
            findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        }
        refused.findViewById<Button>(R.id.btnConfirm).performClick()
        // The server refuses the change; its message is shown as a toast, and the screen and
        // dialog both stay open.
        waitFor { ShadowToast.getTextOfLatestToast() == "A canceled monthly donation can't be changed." }
        assertTrue(!canceled.isFinishing && refused.isShowing)
    }

    /** A guest sees the sign-up panel leading to AuthActivity; a new donor sees each tab's empty message and an unsplit donation's empty installments. */
    @Test
    fun historyBranchesForGuestsEmptyListsAndUnsplitDonations() {
        // No donor is signed in yet, so history shows the sign-up panel and hides the list;
        // sign-up starts AuthActivity and finishes MainActivity.
        val (guestMain, guest) = history()
        assertEquals(View.VISIBLE, guest.requireView().findViewById<View>(R.id.rlNotRegistered).visibility)
        assertEquals(View.GONE, guest.requireView().findViewById<View>(R.id.linear).visibility)
        guest.requireView().findViewById<View>(R.id.btnSignUp).performClick()
        assertEquals(AuthActivity::class.java.name, shadowOf(guestMain.get()).nextStartedActivity.component?.className)
        assertTrue(guestMain.get().isFinishing)

        signedInDonor("history-empty@example.com")
        val (_, fragment) = history()
        val message = fragment.requireView().findViewById<TextView>(R.id.txtHistory)
        // A signed-in donor with no records gets the no-history message, the error panel and a
        // hidden list, then the subscriptions message on tab 1.
        waitFor { message.text.toString() == app.getString(R.string.no_donate_history) }
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.historyError).visibility)
        assertEquals(View.GONE, fragment.rows().visibility)
        fragment.showTab(1)
        waitFor { message.text.toString() == app.getString(R.string.no_subscription_history) }

        // Without nights the donation has no installments, so its detail's installments tab shows
        // the empty message.
        donate(splitCharityDonation(null))
        val donation = Api(app).donationEndpoints().getDonations().execute().body()!!.data!!.data!!.single()
        val screen = detail(Intent().putExtra("data", donation).putExtra("type", 0))
        screen.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.txtHistory).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rvListDonation).visibility)
    }
}
