/*
 * Robolectric tests that drive the Contact us and profile screens of MainActivity the way a user
 * would. Each test starts the activity either as a guest (startMain) or with a stored donor
 * (signedInMain). It opens a drawer entry through open, then types into fields, clicks buttons,
 * and waits on toasts, the shared progressDialog or adapter counts. Outcomes are checked on the
 * screen, in the stored profile, or by calling the server directly through Api(app). The tests
 * rely on settle and waitFor to advance the main looper, because requests and animations only
 * finish while it runs.
 */
package com.pritafen.islamchannelapp.main

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.StubApi
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.activity.TicketDetailActivity
import com.pritafen.islamchannelapp.dialogs.AddressDialog
import com.pritafen.islamchannelapp.model.authModels.ProfileResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.network.endpoints.TicketEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.waitFor
import com.pritafen.islamchannelapp.withAnswers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.nikartm.support.ImageBadgeView
import java.time.LocalDate
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class ContactProfileTest {

    /**
     * Reads StubApi.server before each test so that whatever its first access sets up is in place
     * before any activity is built; the value itself is not used.
     */
    @Before
    fun server() {
        StubApi.server
    }

    /**
     * Clicks a drawer entry, runs settle so the navigation and drawer animation finish, then
     * returns the root view of the fragment now in the nav host. requireView throws if that
     * fragment has no view yet, which is why settle has to come before shown().
     */
    private fun MainActivity.open(entry: Int): View {
        findViewById<View>(entry).performClick()
        settle()
        return shown().requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sets the pairs in order. A later pair for the same id overwrites an earlier one, so
     * guestForm followed by one extra pair changes only that field.
     */
    private fun View.type(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as hidden.
     */
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Five filled guest fields. The first test maps this array back to ids, so the order of the
     * texts it reads follows this order.
     */
    private val guestForm = arrayOf(
        R.id.edtFirstName to "Amina", R.id.edtLastName to "Khan", R.id.edtEmail to "amina@example.com",
        R.id.edtSubject to "Volunteering", R.id.edtMessage to "How can I help?"
    )

    /** A guest's contact message reaches the server and the form clears. */
    @Test
    fun guestSendsAContactMessageAndTheFormClears() {
        val form = startMain().open(R.id.btnContactUs)
        // A guest sees the guest section and not the donor's tabs.
        assertTrue(form.shows(R.id.guestUser))
        assertFalse(form.shows(R.id.tabs))
        form.type(*guestForm)
        form.click(R.id.btnSendMessage)
        // The send finishes asynchronously, so the test waits for the confirming toast before
        // checking the fields.
        waitFor { ShadowToast.getTextOfLatestToast() == "Thank you, your message has been sent." }
        // After success every one of the five fields reads empty.
        assertEquals(listOf("", "", "", "", ""), guestForm.map { form.text(it.first) })
    }

    /** Each empty guest field shows its mark, a malformed email its message, and nothing is sent while any mark shows. */
    @Test
    fun contactFormMarksEmptyFieldsAndAMalformedEmail() {
        val form = startMain().open(R.id.btnContactUs)
        val marks = listOf(R.id.nameError, R.id.lastNameError, R.id.emailError, R.id.subjectError, R.id.messageError)
        // A blank submit shows all five marks. The email mark reads required, not email_valid, and
        // no progress dialog means no request was started.
        form.click(R.id.btnSendMessage)
        assertTrue(marks.all { form.shows(it) })
        assertEquals(form.context.getString(R.string.required), form.text(R.id.emailError))
        assertFalse(progressDialog.isShowing)
        // guestForm is typed first and the email pair overrides it, so only the email is malformed
        // and only emailError stays shown, now with the email_valid text.
        form.type(*guestForm, R.id.edtEmail to "amina@example")
        form.click(R.id.btnSendMessage)
        assertEquals(listOf(R.id.emailError), marks.filter { form.shows(it) })
        assertEquals(form.context.getString(R.string.email_valid), form.text(R.id.emailError))
        assertFalse(progressDialog.isShowing)
        // guestForm rewrites a valid email, and only the first name is emptied, so nameError is
        // the single mark left.
        form.type(*guestForm, R.id.edtFirstName to "")
        form.click(R.id.btnSendMessage)
        assertEquals(listOf(R.id.nameError), marks.filter { form.shows(it) })
        assertFalse(progressDialog.isShowing)
    }

    /** A donor's tickets are created on the server, listed (empty text, pull to refresh) with the count of unread replies. */
    @Test
    fun donorCreatesTicketsAndListsThemWithTheUnreadBadge() {
        val form = signedInMain("tickets@example.com").open(R.id.btnContactUs)
        // Signed in, the tabs replace the guest section.
        assertFalse(form.shows(R.id.guestUser))
        assertTrue(form.shows(R.id.tabs))
        form.click(R.id.myTicket)
        // With no tickets yet, the list shows the notError empty text.
        waitFor { form.shows(R.id.notError) }
        form.click(R.id.createTicket)
        // A blank ticket submit marks both subject and message.
        form.click(R.id.btnSendMessage)
        assertTrue(form.shows(R.id.subjectError) && form.shows(R.id.messageError))
        // Creates two tickets in turn and waits for i + 1 toasts each time. For example, the
        // second pass waits until two toasts exist, so it never reads the first ticket's toast as
        // its own.
        listOf("Receipt", "Gift aid").forEachIndexed { i, subject ->
            form.type(R.id.edtSubject to subject, R.id.edtMessage to "About my $subject")
            form.click(R.id.btnSendMessage)
            waitFor { ShadowToast.shownToastCount() == i + 1 }
            assertEquals("Your ticket has been created.", ShadowToast.getTextOfLatestToast())
            assertEquals("" to "", form.text(R.id.edtSubject) to form.text(R.id.edtMessage))
        }
        form.click(R.id.myTicket)
        val list = form.findViewById<RecyclerView>(R.id.rvTicketList)
        // Both tickets are listed, the empty text is gone, and the badge counts 2.
        waitFor { list.adapter?.itemCount == 2 }
        assertFalse(form.shows(R.id.notError))
        assertEquals(2, badge(form.findViewById<ImageBadgeView>(R.id.countIcon)))
        // Creates a third ticket straight through the API, bypassing the screen, so only a refresh
        // can bring it into the list.
        Api(app).ticketEndpoints().createTicket(TicketEndpoints.CreateTicket("Address", "I moved")).execute()
        // SwipeRefreshLayout exposes no public way to fire its listener, so reflection reads the
        // private mListener field and calls onRefresh the way a pull would. This breaks if the
        // library renames that field.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(form.findViewById(R.id.swipe)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After the refresh both the list and the badge reach 3.
        waitFor { list.adapter?.itemCount == 3 }
        assertEquals(3, badge(form.findViewById<ImageBadgeView>(R.id.countIcon)))
    }

    /** A ticket list answered without data shows the empty text; answers that come after the user left Contact us or the profile are dropped. */
    @Test
    fun ticketsWithoutDataAndAnswersAfterLeaving() {
        val main = signedInMain("leaving@example.com")
        val form = main.open(R.id.btnContactUs)
        form.click(R.id.myTicket)
        form.click(R.id.createTicket)
        form.type(R.id.edtSubject to "Receipt", R.id.edtMessage to "Please resend it")
        form.click(R.id.btnSendMessage)
        // Leaves Contact us while the create request is still unanswered. leaveFor does not run
        // the main looper, so the answer arrives after the fragment is gone; waiting for the
        // dialog to close then delivers it.
        main.leaveFor(R.id.btnAboutUs)
        waitFor { !progressDialog.isShowing }
        main.open(R.id.editProfile).run { type(R.id.edtFirstName to "Lena"); click(R.id.btnUpdate) }
        // A showing progress dialog confirms the profile update is still in flight when the user
        // leaves.
        assertTrue(progressDialog.isShowing)
        main.leaveFor(R.id.btnAboutUs)
        waitFor { !progressDialog.isShowing }
        // The update still reaches the stored profile even though the profile screen was left
        // before its answer.
        assertEquals("Lena", ProfileResponse.getProfileInfo(app)?.data?.attributes?.first_name)
        // Under a 200 answer with body {}, which has no data, the reopened ticket list must still
        // fall back to its empty text.
        withAnswers(200, "{}") {
            val tickets = main.open(R.id.btnContactUs)
            waitFor { tickets.shows(R.id.notError) }
        }
    }

    /** A ticket opens its thread; a sent message shows at once, then the server's thread replaces it; a closed ticket takes no input. */
    @Test
    fun ticketDetailShowsTheThreadAndSendsMessages() {
        val main = signedInMain("chat@example.com")
        // Created before the screen opens, so the list holds exactly one ticket.
        Api(app).ticketEndpoints().createTicket(TicketEndpoints.CreateTicket("receipt", "Where is my receipt?")).execute()
        val form = main.open(R.id.btnContactUs)
        form.click(R.id.myTicket)
        val list = form.findViewById<RecyclerView>(R.id.rvTicketList)
        waitFor { list.adapter?.itemCount == 1 }
        // Lets the list lay out its rows; without it, findViewHolderForAdapterPosition(0) returns
        // null.
        main.settle()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Robolectric only records the started intent, so the test builds TicketDetailActivity
        // itself from that intent.
        val chat = Robolectric.buildActivity(TicketDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val screen = chat.window.decorView
        // The subject was sent as "receipt" and shows as "Receipt". Status "opened" reads "Opened"
        // in green, and the date is today in UTC.
        assertEquals("Receipt", screen.text(R.id.txtTitle))
        assertEquals("Opened", screen.text(R.id.txtStatus))
        assertEquals(chat.getColor(R.color.green), chat.findViewById<TextView>(R.id.txtStatus).currentTextColor)
        assertEquals(LocalDate.now(ZoneOffset.UTC).toString(), screen.text(R.id.txtDate))
        val thread = chat.findViewById<RecyclerView>(R.id.rvChat)
        waitFor { thread.adapter?.itemCount == 2 }
        // The two thread entries use different view types.
        assertNotEquals(thread.adapter!!.getItemViewType(0), thread.adapter!!.getItemViewType(1))
        screen.type(R.id.edtSendMessage to "Thank you")
        screen.click(R.id.btnSend)
        // The sent message is added at once (3 items) and the input clears; after the server
        // answers, the thread holds 4 items.
        assertEquals(3, thread.adapter!!.itemCount)
        assertEquals("", screen.text(R.id.edtSendMessage))
        waitFor { thread.adapter?.itemCount == 4 }
        // ticket builds a local ticket with id 999999. When its status is "closed", input is
        // disabled and the status uses failColor.
        val closed = Robolectric.buildActivity(
            TicketDetailActivity::class.java, Intent(app, TicketDetailActivity::class.java).putExtra("ticketData", ticket("closed"))
        ).setup().get()
        assertFalse(closed.findViewById<View>(R.id.edtSendMessage).isEnabled)
        assertEquals(closed.getColor(R.color.failColor), closed.findViewById<TextView>(R.id.txtStatus).currentTextColor)
        val unloaded = Robolectric.buildActivity(
            TicketDetailActivity::class.java, Intent(app, TicketDetailActivity::class.java).putExtra("ticketData", ticket("opened"))
        ).setup().get().window.decorView
        unloaded.type(R.id.edtSendMessage to "Hello")
        unloaded.click(R.id.btnSend)
        // The same id with status "opened" has no thread on the server. The sent text is not kept
        // (one item remains) and the server's "Ticket not found." arrives as a toast.
        assertEquals(1, unloaded.findViewById<RecyclerView>(R.id.rvChat).adapter!!.itemCount)
        waitFor { ShadowToast.getTextOfLatestToast() == "Ticket not found." }
    }

    /** The profile shows the stored donor, looks up an address by post code, and saves names, address and a new password. */
    @Test
    fun profileUpdatesWithAddressLookupAndNewPassword() {
        val main = signedInMain("profile@example.com")
        val form = main.open(R.id.editProfile)
        // The profile entry lands on profileFragment with the myprofile title.
        assertEquals(R.id.profileFragment, main.destination())
        assertEquals(main.getString(R.string.myprofile), main.title())
        // The fields are prefilled from the stored donor.
        assertEquals(listOf("Test", "Donor", "profile@example.com"), listOf(R.id.edtFirstName, R.id.edtLastName, R.id.edtEmail).map { form.text(it) })
        form.type(R.id.edtFirstName to "Maryam", R.id.edtPostCode to "AB1 2CD")
        form.click(R.id.btnAddress)
        waitFor { ShadowDialog.getLatestDialog() is AddressDialog }
        val dialog = ShadowDialog.getLatestDialog() as AddressDialog
        // Lets the dialog's list lay out before the second address (position 1) is picked and
        // confirmed with ok.
        main.settle()
        dialog.findViewById<RecyclerView>(R.id.rvAddress).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        dialog.findViewById<View>(R.id.ok).performClick()
        main.settle()
        assertEquals("2 Example Street, Sampleton", form.text(R.id.edtAddress))
        form.click(R.id.passwordChange)
        // Toggling passwordChange is what enables the password field.
        assertTrue(form.findViewById<View>(R.id.edtPassword).isEnabled)
        form.type(R.id.edtPassword to "newsecret1", R.id.edtConfirmPwd to "newsecret1")
        form.click(R.id.btnUpdate)
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.update_successful) }
        // The drawer header shows the new first name with the stored last name.
        waitFor { main.findViewById<TextView>(R.id.txtUserName).text == "Maryam Donor" }
        assertEquals("2 Example Street, Sampleton", ProfileResponse.getProfileInfo(app)?.data?.attributes?.address)
        // A login with the new password succeeds, proving the change reached the server and was
        // not only saved locally.
        assertTrue(Api(app).authEndpoints().login(AuthEndpoints.LoginRequest("profile@example.com", "newsecret1")).execute().isSuccessful)
    }

    /** Names are required, the lookup needs a post code, and a changed password must match and have 8 or more characters. */
    @Test
    fun profileFieldRules() {
        val main = signedInMain("rules@example.com")
        val form = main.open(R.id.editProfile)
        form.type(R.id.edtFirstName to "", R.id.edtLastName to "")
        form.click(R.id.btnUpdate)
        // Empty names mark both name fields, and no request starts.
        assertTrue(form.shows(R.id.nameError) && form.shows(R.id.lstNameError))
        assertFalse(progressDialog.isShowing)
        form.type(R.id.edtFirstName to "Test", R.id.edtLastName to "Donor", R.id.edtPostCode to "")
        form.click(R.id.btnAddress)
        // An empty post code shows its mark and opens no address dialog.
        assertTrue(form.shows(R.id.postCodeError))
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        form.click(R.id.passwordChange)
        form.click(R.id.btnUpdate)
        // With password change on and both fields empty, each reads required.
        assertEquals(main.getString(R.string.required) to main.getString(R.string.required), form.text(R.id.pwdError) to form.text(R.id.confirmError))
        assertFalse(progressDialog.isShowing)
        // "longenough1" has 11 characters, so there is no length mark, but the mismatch puts
        // pwd_not_match on the confirm field.
        form.type(R.id.edtPassword to "longenough1", R.id.edtConfirmPwd to "different1")
        form.click(R.id.btnUpdate)
        assertFalse(form.shows(R.id.pwdError))
        assertEquals(main.getString(R.string.pwd_not_match), form.text(R.id.confirmError))
        assertFalse(progressDialog.isShowing)
        // "short1" has 6 characters, below 8, so pwdError shows pwdLenghtBigEight even though both
        // fields match.
        form.type(R.id.edtPassword to "short1", R.id.edtConfirmPwd to "short1")
        form.click(R.id.btnUpdate)
        assertTrue(form.shows(R.id.pwdError))
        assertEquals(main.getString(R.string.pwdLenghtBigEight), form.text(R.id.pwdError))
        assertFalse(progressDialog.isShowing)
        // Turning password change off hides the mark, disables the field and shows nine asterisks
        // in place of the typed text.
        form.click(R.id.passwordChange)
        assertFalse(form.shows(R.id.pwdError) || form.findViewById<View>(R.id.edtPassword).isEnabled)
        assertEquals("*********", form.text(R.id.edtPassword))
    }
}
