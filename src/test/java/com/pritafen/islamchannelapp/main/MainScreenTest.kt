/*
 * Shared helpers for the main-screen tests, followed by tests of MainActivity's shell around them.
 * The helpers start the activity as a guest or a stored donor, advance time, and read the current
 * destination, fragment, title and badge. They also build a local ticket, leave a screen without
 * delivering pending answers, and check a sign-out. The tests cover drawer navigation and Back,
 * campaigns and partners lists, the notification drawer and its age wording, logout, sign-out on a
 * 403, the offline dialog and the startup checks. Every test reads StubApi.server first and relies
 * on settle or waitFor to let queued work run.
 */
package com.pritafen.islamchannelapp.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.google.gson.Gson
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.StubApi
import com.pritafen.islamchannelapp.activity.AuthActivity
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.activity.TicketDetailActivity
import com.pritafen.islamchannelapp.adapter.NotificationAdapter
import com.pritafen.islamchannelapp.adapter.OurPartnerAdapter
import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
import com.pritafen.islamchannelapp.dialogs.LogoutDialog
import com.pritafen.islamchannelapp.model.NotificationAttributes
import com.pritafen.islamchannelapp.model.NotificationData
import com.pritafen.islamchannelapp.model.NotificationDetail
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.model.authModels.ProfileResponse
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.endpoints.TicketEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.signedInDonor
import com.pritafen.islamchannelapp.waitFor
import com.pritafen.islamchannelapp.withAnswers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowLog
import ru.nikartm.support.ImageBadgeView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.TimeZone

/**
 * A getter, so each read returns the application of the test currently running.
 */
val app get() = RuntimeEnvironment.getApplication()

/** Lets animations run: the main looper advances and the window draws frames, as the drawer's slide needs. */
fun Activity.settle() = repeat(25) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
    window.decorView.draw(Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)))
}

/**
 * setup() takes the activity through create, start and resume.
 */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Stores the donor before the activity starts, then waits until the header shows "Test Donor", so
 * callers can assume the profile has loaded.
 */
fun signedInMain(email: String): MainActivity {
    signedInDonor(email)
    val main = startMain()
    waitFor { main.findViewById<TextView>(R.id.txtUserName).text == "Test Donor" }
    return main
}

/**
 * Null when the nav controller has no current destination.
 */
fun MainActivity.destination() = Navigation.findNavController(this, R.id.container).currentDestination?.id

/**
 * The nav host in R.id.container keeps the visible screen as its first child fragment. The !!
 * throws if the container holds no fragment.
 */
fun MainActivity.shown(): Fragment = supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.fragments[0]

fun MainActivity.title() = findViewById<TextView>(R.id.toolbarTitle).text.toString()

/**
 * Reads ImageBadgeView's private badgeValue by reflection and throws if the field is missing.
 */
fun badge(view: View) = ImageBadgeView::class.java.getDeclaredField("badgeValue").apply { isAccessible = true }.getInt(view)

/**
 * Builds a ticket locally from JSON with fixed id 999999, subject "refund" and the given status;
 * no request is made.
 */
fun ticket(status: String): CharityData = Gson().fromJson(
    """{"id": 999999, "attributes": {"subject": "refund", "status": "$status", "created_at": "2026-01-02 10:00:00"}}""",
    CharityData::class.java
)

/** Taps a drawer entry and lets the navigation happen without running the main looper, so requests in flight stay unanswered. */
fun MainActivity.leaveFor(entry: Int) {
    findViewById<View>(entry).performClick()
    // Commits the navigation synchronously so the old fragment is gone while the looper, and any
    // answers waiting on it, stays unrun.
    supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.executePendingTransactions()
}

/**
 * Waits for the screen to finish, then checks that AuthActivity was started and that both the
 * stored login and the stored profile are null.
 */
fun assertSignedOutTo(screen: Activity) {
    waitFor { screen.isFinishing }
    assertEquals(AuthActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    assertNull(AuthResponse.getFromSharedPrefs(app))
    assertNull(ProfileResponse.getProfileInfo(app))
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Reads StubApi.server before each test, as in ContactProfileTest.
     */
    @Before
    fun server() {
        StubApi.server
    }

    /** The drawer opens each screen with its title, the current entry only closes it, and Back unwinds to campaigns then leaves. */
    @Test
    fun drawerNavigatesWithTitlesAndBackReturnsToCampaigns() {
        val main = startMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // For a guest the notification icon is gone and the end drawer is locked closed.
        assertEquals(View.GONE, main.findViewById<View>(R.id.notificationIcon).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.END))
        assertEquals(main.getString(R.string.choose_a_charity), main.title())
        // For each entry: open the drawer, tap the entry, then check the destination and title and
        // that the drawer closed.
        for ((button, screen, title) in listOf(
            Triple(R.id.btnAboutUs, R.id.aboutUsFragment, R.string.aboutus),
            Triple(R.id.btnOurPartners, R.id.ourPartnersFragment, R.string.ourpartners),
            Triple(R.id.btnContactUs, R.id.contactUsFragment, R.string.contactus)
        )) {
            main.findViewById<View>(R.id.menu_icon).performClick()
            main.settle()
            assertTrue(drawer.isDrawerOpen(GravityCompat.START))
            main.findViewById<View>(button).performClick()
            main.settle()
            assertEquals(screen, main.destination())
            assertEquals(main.getString(title), main.title())
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        }
        main.findViewById<View>(R.id.menu_icon).performClick()
        main.settle()
        val contact = main.shown()
        main.findViewById<View>(R.id.btnContactUs).performClick()
        main.settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // Tapping the current entry closes the drawer but keeps the same fragment instance.
        assertTrue(contact === main.shown())
        main.findViewById<View>(R.id.btnAboutUs).performClick()
        main.settle()
        main.findViewById<View>(R.id.menu_icon).performClick()
        main.settle()
        // The first Back only closes the drawer. The second goes to campaigns, skipping Contact
        // us, and the third finishes the activity.
        main.onBackPressed()
        main.settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertEquals(R.id.aboutUsFragment, main.destination())
        main.onBackPressed()
        main.settle()
        assertEquals(R.id.campaginsFragment, main.destination())
        assertEquals(main.getString(R.string.choose_a_charity), main.title())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /** Charities answered without a list leave the list empty; an answer after the user left the campaigns is dropped. */
    @Test
    fun campaignsWithoutCharitiesOrAnsweredAfterLeaving() {
        // lateinit because the activity is assigned inside the withAnswers lambda.
        lateinit var main: MainActivity
        withAnswers(200, "{}") {
            main = startMain()
            waitFor { !progressDialog.isShowing }
        }
        // A charities answer without a list leaves the adapter unset.
        assertNull(main.shown().requireView().findViewById<RecyclerView>(R.id.rvList).adapter)
        main.leaveFor(R.id.btnAboutUs)
        // Returning to campaigns starts a new request, shown by the progress dialog. Leaving again
        // before it is answered must keep About us as the destination once the answer lands.
        main.leaveFor(R.id.btnCampaigns)
        assertTrue(progressDialog.isShowing)
        main.leaveFor(R.id.btnAboutUs)
        waitFor { !progressDialog.isShowing }
        assertEquals(R.id.aboutUsFragment, main.destination())
    }

    /** Our partners lists the server's partners, each with its description and loaded logo. */
    @Test
    fun ourPartnersListsTheServersCharities() {
        val main = startMain()
        main.findViewById<View>(R.id.btnOurPartners).performClick()
        main.settle()
        val list = main.shown().requireView().findViewById<RecyclerView>(R.id.rvList)
        // The server's partners give four rows; the logo loads later, so it is waited on
        // separately.
        waitFor { list.adapter?.itemCount == 4 }
        main.settle()
        val row = list.findViewHolderForAdapterPosition(1) as OurPartnerAdapter.ViewHolder
        assertEquals("Education and care for orphaned children.", row.charityDefn.text.toString())
        waitFor { row.logo.drawable != null }
    }

    /** The icon counts unread notifications; tapping one marks it read on the server, opens history and drops the count. */
    @Test
    fun tappingAnUnreadNotificationMarksItReadAndOpensHistory() {
        signedInDonor("notes@example.com")
        // Creating a ticket first yields one unread notification, shown as the badge count of 1.
        Api(app).ticketEndpoints().createTicket(TicketEndpoints.CreateTicket("Gift aid", "Was it added?")).execute()
        val main = startMain()
        val icon = main.findViewById<ImageBadgeView>(R.id.notificationIcon)
        waitFor { badge(icon) == 1 }
        icon.performClick()
        main.settle()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The icon opens the end drawer rather than navigating.
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        val list = main.findViewById<RecyclerView>(R.id.rvNotification)
        val row = list.findViewHolderForAdapterPosition(0) as NotificationAdapter.ViewHolder
        assertEquals("Support replied to your ticket \"Gift aid\".", row.txtDetail.text.toString())
        // An unread row is black. After the tap, the row allows 8 lines in black_50 and the badge
        // drops to 0.
        assertEquals(Color.BLACK, row.txtDetail.currentTextColor)
        row.itemView.performClick()
        waitFor { badge(icon) == 0 }
        main.settle()
        assertEquals(R.id.donationHistoryFragment, main.destination())
        assertEquals(main.getString(R.string.donation_history), main.title())
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))
        val read = list.findViewHolderForAdapterPosition(0) as NotificationAdapter.ViewHolder
        assertEquals(8, read.txtDetail.maxLines)
        assertEquals(main.getColor(R.color.black_50), read.txtDetail.currentTextColor)
    }

    /** The age reads in the largest whole unit, singular for one. */
    @Test
    fun notificationAgeIsWordedInItsLargestUnit() {
        // Ages in milliseconds with their expected words. 90_000_000 is 25 hours and reads "1 day
        // ago"; 5 hours plus 59 s reads "5 hours ago", so partial units are dropped.
        val ages = listOf(
            90_000_000L to "1 day ago", 3 * 86_400_000L to "3 days ago", 3_600_000L to "1 hour ago",
            5 * 3_600_000L + 59_000 to "5 hours ago", 60_000L to "1 minute ago", 2 * 60_000L to "2 minutes ago",
            1_000L to "1 second ago", 30_000L to "30 seconds ago"
        )
        val adapter = NotificationAdapter(ArrayList(), object : RecyclerViewOnClick { override fun onItemClick(position: Int) {} })
        val holders = ages.map { adapter.onCreateViewHolder(FrameLayout(app), 0) }
        // The timestamps are written in GMT+1 with whole seconds; the expected words hold only if
        // the adapter reads them in that same zone.
        val format = SimpleDateFormat("dd-MM-yyyy HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("GMT+1") }
        // Waits until the first half of a second, then rounds now down to whole seconds. The
        // format drops milliseconds, so "1 second ago" cannot become 0 or 2 while binding takes a
        // few milliseconds.
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(5)
        val now = System.currentTimeMillis() / 1000 * 1000
        adapter.data = ArrayList(ages.map { (ago, _) ->
            NotificationData("n", "t", NotificationAttributes("t", NotificationDetail("T", "B"), null, format.format(Date(now - ago)), null, null))
        })
        // Binds each holder at the index of its age, so holder i carries ages[i].
        holders.forEachIndexed { i, holder -> adapter.onBindViewHolder(holder, i) }
        assertEquals(ages.map { it.second }, holders.map { it.txtTime.text.toString() })
    }

    /** Log out asks first, then clears the login and profile and opens the auth screen. */
    @Test
    fun logoutAsksThenSignsOut() {
        val main = signedInMain("logout@example.com")
        main.findViewById<View>(R.id.btnLogout).performClick()
        // Tapping logout first shows LogoutDialog; sign-out happens only on btnYes.
        val dialog = ShadowDialog.getLatestDialog() as LogoutDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnYes).performClick()
        assertSignedOutTo(main)
        assertFalse(dialog.isShowing)
    }

    /** A 403 from the API signs out, on the main screen and on a ticket screen alike. */
    @Test
    fun anyForbiddenAnswerSignsOut() {
        val login = signedInDonor("revoked@example.com")
        // Logs the stored login out on the server, so its next use is answered 403. The same login
        // is then stored again to test the ticket screen.
        Api(app).authEndpoints().logout().execute()
        assertSignedOutTo(startMain())
        login.saveToSharedPrefs(app)
        val intent = Intent(app, TicketDetailActivity::class.java).putExtra("ticketData", ticket("opened"))
        assertSignedOutTo(Robolectric.buildActivity(TicketDetailActivity::class.java, intent).setup().get())
    }

    /** Without a connection a request shows the "No Internet Connection" dialog, which OK closes. */
    @Test
    fun offlineRequestShowsTheNoConnectionDialog() {
        signedInDonor("offline@example.com")
        // No active network makes the app see itself as offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val main = startMain()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("No Internet Connection", dialog.findViewById<TextView>(R.id.msg).text.toString())
        dialog.findViewById<View>(R.id.btnYes).performClick()
        assertFalse(dialog.isShowing)
        // The header never shows the donor, because the profile request was not made.
        assertNotEquals("Test Donor", main.findViewById<TextView>(R.id.txtUserName).text.toString())
    }

    /** On start the store version is compared with the installed one, the event logged and the topic subscribed. */
    @Test
    fun startChecksForUpdateLogsTheEventAndSubscribesTheTopic() {
        // Sets the installed version to "0.9"; the startup comparison logs "true" under
        // ResultAPPMAIN.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9"
        // Cleared so that the single() checks count only this start's event and topic.
        Firebase.analytics.loggedEvents.clear()
        Firebase.messaging.subscribedTopics.clear()
        startMain()
        waitFor { ShadowLog.getLogsForTag("ResultAPPMAIN").isNotEmpty() }
        assertEquals("true", ShadowLog.getLogsForTag("ResultAPPMAIN").single().msg)
        assertEquals("select_item", Firebase.analytics.loggedEvents.single().first)
        assertEquals(setOf("announcement"), Firebase.messaging.subscribedTopics)
        assertEquals("Topic subscription succeeded", ShadowLog.getLogsForTag("SubscribeTopic").single().msg)
    }
}
