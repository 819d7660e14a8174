/*
 * Drives complete sign-in journeys against the stub API server: register and activate, log in
 * (wrong password, or not yet activated), reset a password, Google and Facebook results, guest
 * email confirmation, and leaving while a request is pending. Tests reach real activities,
 * fragments and dialogs by view id through the extensions at the end of the file. screen() finds
 * the current navigation fragment, fill and tap edit and click and then idle the main looper, and
 * waitFor and toastAfter poll until a network answer lands on that looper. Codes are read from
 * StubApi.server.lastCode, so a code saved before a resend serves as a stale one. Clearing
 * preferences after signedInDonor leaves the account on the server while the app starts as a
 * guest.
 */
package com.pritafen.islamchannelapp.auth

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.StubApi
import com.pritafen.islamchannelapp.activity.AppealActivity
import com.pritafen.islamchannelapp.activity.AuthActivity
import com.pritafen.islamchannelapp.activity.MainActivity
import com.pritafen.islamchannelapp.activity.SplashScreenActivity
import com.pritafen.islamchannelapp.dialogs.ActivationCodeDialog
import com.pritafen.islamchannelapp.dialogs.SignInOrUpDialog
import com.pritafen.islamchannelapp.fragment.authFragments.AccountActivationFragment
import com.pritafen.islamchannelapp.fragment.authFragments.LoginFragment
import com.pritafen.islamchannelapp.fragment.authFragments.SuccessFragment
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.network.Api
import com.pritafen.islamchannelapp.network.endpoints.AuthEndpoints
import com.pritafen.islamchannelapp.progressDialog
import com.pritafen.islamchannelapp.signedInDonor
import com.pritafen.islamchannelapp.waitFor
import com.shuhart.stepview.StepView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInJourneyTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        // This starts the shared stub server before any activity creates its API client.
        StubApi.server
    }

    /** The splash shows its GIF (StartTest covers the caching and the 4 s hand-over). */
    @Test
    fun splashShowsItsGif() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The test has no explicit assert: waitFor throws "timed out" after 10 seconds if the
        // image view never holds a GifDrawable.
        waitFor { splash.findViewById<ImageView>(R.id.mainImageView).drawable is GifDrawable }
    }

    /** "Continue" opens MainActivity in guest mode. */
    @Test
    fun continuingAsGuestOpensMainInGuestMode() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // On the first screen btnNext is "Continue"; AuthActivity finishes, and the intent it
        // started is used to build MainActivity.
        auth.screen().requireView().tap(R.id.btnNext)
        assertTrue(auth.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(auth).nextStartedActivity).setup().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        assertEquals("Guest User", main.window.decorView.textOf(R.id.txtUserName))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnSignIn).visibility)
        // For a guest the signed-in controls are gone and the end-side drawer is locked closed.
        listOf(R.id.btnLogout, R.id.editProfile, R.id.notificationIcon).forEach {
            assertEquals(View.GONE, main.findViewById<View>(it).visibility)
        }
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.END))
    }

    /** Register, a short code, a stale code, resend, the mailed code, then MainActivity signed in. */
    @Test
    fun registerAndActivateWithTheMailedCodeEndsSignedIn() {
        val email = "ann.smith@example.com"
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.screen().requireView().tap(R.id.btnRegister)
        val register = auth.screen().requireView()
        register.fill(R.id.edtName to "ann", R.id.edtSurname to "smith", R.id.edtEmail to email,
            R.id.edtPassword to "password1", R.id.edtConfirmPwd to "password1")
        assertEquals("Registration successful. We have sent an activation code to $email.",
            toastAfter { register.tap(R.id.btnRegister) })
        val activation = auth.screen()
        assertTrue(activation is AccountActivationFragment)
        assertEquals(email, activation.arguments?.getString("email"))
        val view = activation.requireView()
        // "12345" is too short, so it is rejected locally with code_length_error2 and no request
        // is made.
        view.fill(R.id.lineField to "12345")
        view.tap(R.id.btnConfirm)
        assertEquals(auth.getString(R.string.code_length_error2), view.textOf(R.id.codeError))
        // This code is saved before the resend, so once the resend happens the server rejects it
        // as invalid.
        val first = StubApi.server.lastCode(email)!!
        assertEquals("A new code has been sent to $email.", toastAfter { view.tap(R.id.resend) })
        view.fill(R.id.lineField to first)
        assertEquals("The activation code is invalid.", toastAfter { view.tap(R.id.btnConfirm) })
        // After a server error the confirm button is enabled again, so the user can retry.
        assertTrue(view.findViewById<Button>(R.id.btnConfirm).isEnabled)
        view.fill(R.id.lineField to StubApi.server.lastCode(email)!!)
        view.tap(R.id.btnConfirm)
        waitFor { auth.screen() is SuccessFragment }
        // Activating also sends the device token; the app logs "Sent: 200" under the DeviceToken
        // tag once the server accepts it.
        waitFor { ShadowLog.getLogsForTag("DeviceToken").any { it.msg == "Sent: 200" } }
        auth.screen().requireView().tap(R.id.btnContinue)
        signedInMain(shadowOf(auth).nextStartedActivity, "Ann Smith")
    }

    /** In dialogs: a guest giving registers in RegisterDialog and activates in ActivationCodeDialog. */
    @Test
    fun registerDialogAndActivationCodeDialogSignIn() {
        val email = "dot.dialog@example.com"
        val (main, appeal) = guestAppeal()
        // For a guest, askToSignIn shows a sign-in dialog whose Register button opens
        // RegisterDialog as the latest dialog.
        appeal.askToSignIn().view.tap(R.id.btnRegister)
        val register = ShadowDialog.getLatestDialog()
        register.view.fill(R.id.edtName to "Dot", R.id.edtSurname to "Dialog", R.id.edtEmail to email,
            R.id.edtPassword to "password1", R.id.edtConfirmPwd to "password1")
        assertEquals("Registration successful. We have sent an activation code to $email.",
            toastAfter { register.view.tap(R.id.btnRegister) })
        // On success RegisterDialog closes and ActivationCodeDialog opens, carrying the email that
        // was entered.
        assertFalse(register.isShowing)
        val activation = ShadowDialog.getLatestDialog() as ActivationCodeDialog
        assertEquals(email, activation.email)
        activation.view.fill(R.id.lineField to "12345")
        activation.view.tap(R.id.btnConfirm)
        assertEquals(appeal.getString(R.string.code_length_error2), activation.view.textOf(R.id.codeError))
        val first = StubApi.server.lastCode(email)!!
        assertEquals("A new code has been sent to $email.", toastAfter { activation.view.tap(R.id.resend) })
        activation.view.fill(R.id.lineField to first)
        assertEquals("The activation code is invalid.", toastAfter { activation.view.tap(R.id.btnConfirm) })
        activation.view.fill(R.id.lineField to StubApi.server.lastCode(email)!!)
        activation.view.tap(R.id.btnConfirm)
        waitFor { !activation.isShowing }
        // The already open MainActivity updates its drawer name in place; no new activity is
        // started.
        waitFor { main.window.decorView.textOf(R.id.txtUserName) == "Dot Dialog" }
        waitFor { ShadowLog.getLogsForTag("DeviceToken").any { it.msg == "Sent: 200" } }
    }

    /** The guest's sign-up and Sign in open the login screen; a wrong password, then 409 to activation, then success. */
    @Test
    fun drawerSignInOpensLoginWhichHandlesMistakesAndSignsIn() {
        val pending = "pat.pending@example.com"
        // The account is registered but never activated, so logging in with the right password
        // leads to activation instead.
        Api(app).authEndpoints().register(AuthEndpoints.RegisterRequest("Pat", pending, "Pending", "password1")).execute()
        signedInDonor("kim.login@example.com")
        // signedInDonor saved a login; clearing it keeps kim's account on the server while
        // MainActivity starts as a guest.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // For a guest, Donation history shows a sign-up and a sign-in button; both start an intent
        // with "login" true.
        main.window.decorView.tap(R.id.btnDonationHistory)
        main.window.decorView.tap(R.id.btnSignUp)
        assertTrue(shadowOf(main).nextStartedActivity.getBooleanExtra("login", false))
        main.window.decorView.tap(R.id.btnSignIn)
        val auth = Robolectric.buildActivity(AuthActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val nav = Navigation.findNavController(auth, R.id.container)
        assertEquals(R.id.loginFragment, nav.currentDestination?.id)
        // Login is the start destination here, so there is no first screen behind it on the back
        // stack.
        assertNull(nav.previousBackStackEntry)
        var login = auth.screen().requireView()
        login.fill(R.id.edtEmail to pending, R.id.edtPassword to "password2")
        assertEquals("These credentials do not match our records.", toastAfter { login.tap(R.id.btnLogin) })
        assertTrue(login.findViewById<Button>(R.id.btnLogin).isEnabled)
        login.fill(R.id.edtPassword to "password1")
        login.tap(R.id.btnLogin)
        // The correct password for an account that is not activated moves to the activation
        // fragment with the email as an argument.
        waitFor { auth.screen() is AccountActivationFragment }
        assertEquals(pending, auth.screen().arguments?.getString("email"))
        // Back returns to the login fragment, which has a new view, so the view is looked up
        // again.
        auth.onBackPressed()
        login = auth.screen().requireView()
        login.fill(R.id.edtEmail to "kim.login@example.com", R.id.edtPassword to "password1")
        login.tap(R.id.btnLogin)
        // peek waits without consuming the intent, so signedInMain can still take it.
        waitFor { shadowOf(auth).peekNextStartedActivity() != null }
        signedInMain(shadowOf(auth).nextStartedActivity, "Test Donor")
    }

    /** In LoginDialog: 409 opens ActivationCodeDialog; a wrong password, then success refreshes in place. */
    @Test
    fun loginDialogOverTheAppealSignsInInPlace() {
        val pending = "pia.pending@example.com"
        Api(app).authEndpoints().register(AuthEndpoints.RegisterRequest("Pia", pending, "Pending", "password1")).execute()
        signedInDonor("lou.login@example.com")
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        val (main, appeal) = guestAppeal()
        appeal.askToSignIn().view.tap(R.id.btnLogin)
        var login = ShadowDialog.getLatestDialog()
        login.view.fill(R.id.edtEmail to pending, R.id.edtPassword to "password1")
        assertEquals("Your account is not activated yet. Enter the code we sent to $pending.",
            toastAfter { login.view.tap(R.id.btnLogin) })
        // A login for an account that is not activated closes LoginDialog and opens
        // ActivationCodeDialog for the same email.
        assertFalse(login.isShowing)
        val activation = ShadowDialog.getLatestDialog() as ActivationCodeDialog
        assertEquals(pending, activation.email)
        activation.view.tap(R.id.btnBack)
        // Asking again shows a new sign-in dialog, so the login dialog is fetched again.
        appeal.askToSignIn().view.tap(R.id.btnLogin)
        login = ShadowDialog.getLatestDialog()
        login.view.fill(R.id.edtEmail to "lou.login@example.com", R.id.edtPassword to "password2")
        assertEquals("These credentials do not match our records.", toastAfter { login.view.tap(R.id.btnLogin) })
        assertTrue(login.findViewById<Button>(R.id.btnLogin).isEnabled)
        login.view.fill(R.id.edtPassword to "password1")
        login.view.tap(R.id.btnLogin)
        waitFor { !login.isShowing }
        assertNotNull(AuthResponse.getFromSharedPrefs(app))
        waitFor { main.window.decorView.textOf(R.id.txtUserName) == "Test Donor" }
        // A non-null card adapter shows the appeal reloaded for the signed-in donor; guestAppeal
        // asserts it is null for a guest.
        waitFor { appeal.findViewById<Spinner>(R.id.spinnerCards).adapter != null }
    }

    /** Forgot password: email, code (back, stale code, resend), new password; the new password logs in and the old one not. */
    @Test
    fun forgotPasswordInThreeStepsChangesThePassword() {
        val email = "rae.reset@example.com"
        // The account is created with the old password, then the saved login is cleared.
        signedInDonor(email, "oldpass12")
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        val auth = Robolectric.buildActivity(AuthActivity::class.java, loginIntent()).setup().get()
        auth.screen().requireView().tap(R.id.btnForgotPwd)
        val view = auth.screen().requireView()
        val steps = view.findViewById<StepView>(R.id.stepView)
        view.fill(R.id.edtEmail to email)
        view.tap(R.id.btnNext)
        // StepView indexes 0 email, 1 code and 2 new password; waitFor is needed because the step
        // changes only after the server answers.
        waitFor { steps.currentStep == 1 }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.step2).visibility)
        // On the code step, back returns to the email step inside the same fragment instead of
        // leaving it.
        auth.onBackPressed()
        assertEquals(0, steps.currentStep)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.step1).visibility)
        view.tap(R.id.btnNext)
        waitFor { steps.currentStep == 1 }
        // The first code is kept so it is stale after the resend below.
        val sent = StubApi.server.lastCode(email)!!
        assertEquals("A new code has been sent to $email.", toastAfter { view.tap(R.id.resend) })
        view.fill(R.id.lineField to sent)
        assertEquals("The code is invalid.", toastAfter { view.tap(R.id.btnNext) })
        view.fill(R.id.lineField to StubApi.server.lastCode(email)!!)
        view.tap(R.id.btnNext)
        waitFor { steps.currentStep == 2 }
        // On the password step btnBack is disabled, and system back also leaves step3 showing.
        assertFalse(view.findViewById<Button>(R.id.btnBack).isEnabled)
        auth.onBackPressed()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.step3).visibility)
        // An empty password is rejected locally with the required text.
        view.tap(R.id.btnNext)
        assertEquals(auth.getString(R.string.required), view.textOf(R.id.passwordError))
        view.fill(R.id.edtPassword to "newpass12", R.id.edtConfirmPwd to "newpass13")
        view.tap(R.id.btnNext)
        assertEquals(auth.getString(R.string.pwd_not_match), view.textOf(R.id.confirmPwdError))
        view.fill(R.id.edtConfirmPwd to "newpass12")
        assertEquals("Your password has been reset. You can now log in.", toastAfter { view.tap(R.id.btnNext) })
        // After the success toast the flow returns to the login fragment.
        waitFor { auth.screen() is LoginFragment }
        val login = auth.screen().requireView()
        // The old password must now fail, and the new one must succeed.
        login.fill(R.id.edtEmail to email, R.id.edtPassword to "oldpass12")
        assertEquals("These credentials do not match our records.", toastAfter { login.tap(R.id.btnLogin) })
        login.fill(R.id.edtPassword to "newpass12")
        login.tap(R.id.btnLogin)
        waitFor { shadowOf(auth).peekNextStartedActivity() != null }
        signedInMain(shadowOf(auth).nextStartedActivity, "Test Donor")
    }

    /** Google from the first screen opens MainActivity signed in, with the window touchable again. */
    @Test
    fun googleFromTheFirstScreenOpensMainSignedIn() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.screen().requireView().tap(R.id.btnGmail)
        // While the Google result is pending the window has FLAG_NOT_TOUCHABLE set.
        assertFalse(auth.touchable())
        // The result intent carries the chosen email; signedInMain then expects the drawer to show
        // "Gia Google" for it.
        auth.answer(Activity.RESULT_OK, Intent().putExtra("email", "gia.google@example.com"))
        waitFor { shadowOf(auth).peekNextStartedActivity() != null }
        assertTrue(auth.touchable())
        signedInMain(shadowOf(auth).nextStartedActivity, "Gia Google")
    }

    /** Facebook from the login screen opens MainActivity signed in. */
    @Test
    fun facebookFromTheLoginScreenOpensMainSignedIn() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java, loginIntent()).setup().get()
        auth.screen().requireView().tap(R.id.btnFacebook)
        // The Facebook result carries an access_token, here in the form "facebook:" followed by an
        // email.
        auth.answer(Activity.RESULT_OK, Intent().putExtra("access_token", "facebook:fay.book@example.com"))
        waitFor { shadowOf(auth).peekNextStartedActivity() != null }
        signedInMain(shadowOf(auth).nextStartedActivity, "Fay Book")
    }

    /** Cancelled Google and Facebook sign-ins on the register screen leave the user there, touchable. */
    @Test
    fun cancelledSignInsLeaveTheUserWhereTheyWere() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.screen().requireView().tap(R.id.btnRegister)
        // Each cancelled result restores touch; afterwards the user is still on the register
        // fragment, with no activity started and no login saved.
        listOf(R.id.btnGmail, R.id.btnFacebook).forEach {
            auth.screen().requireView().tap(it)
            assertFalse(auth.touchable())
            auth.answer(Activity.RESULT_CANCELED, Intent())
            assertTrue(auth.touchable())
        }
        assertEquals(R.id.registerFragment, Navigation.findNavController(auth, R.id.container).currentDestination?.id)
        assertNull(shadowOf(auth).peekNextStartedActivity())
        assertNull(AuthResponse.getFromSharedPrefs(app))
    }

    /** In dialogs over the appeal: Facebook from LoginDialog, Google from RegisterDialog, both refresh in place. */
    @Test
    fun socialSignInFromTheDialogsRefreshesTheAppealInPlace() {
        val (main, appeal) = guestAppeal()
        appeal.askToSignIn().view.tap(R.id.btnLogin)
        // The dialog's button ids differ from the screen's (facebookLogin, not btnFacebook); the
        // result is delivered to the appeal, which started the sign-in.
        ShadowDialog.getLatestDialog().view.tap(R.id.facebookLogin)
        appeal.answer(Activity.RESULT_OK, Intent().putExtra("access_token", "facebook:fred.face@example.com"))
        waitFor { appeal.findViewById<Spinner>(R.id.spinnerCards).adapter != null }
        waitFor { main.window.decorView.textOf(R.id.txtUserName) == "Fred Face" }
        // The login is cleared so that the second guestAppeal starts as a guest again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        val (_, guest) = guestAppeal()
        guest.askToSignIn().view.tap(R.id.btnRegister)
        ShadowDialog.getLatestDialog().view.tap(R.id.googleLogin)
        guest.answer(Activity.RESULT_OK, Intent().putExtra("email", "gil.google@example.com"))
        waitFor { guest.findViewById<Spinner>(R.id.spinnerCards).adapter != null }
        // A sign-in from a dialog starts no new activity; the appeal refreshes in place.
        assertNull(shadowOf(guest).peekNextStartedActivity())
        assertNotNull(AuthResponse.getFromSharedPrefs(app))
    }

    /** A guest who gives confirms an email; a wrong code shows the server's error, the right one signs in and reloads the appeal. */
    @Test
    fun aGuestWhoGivesConfirmsAnEmailAndIsSignedIn() {
        val email = "gus.guest@example.com"
        val (_, appeal) = guestAppeal()
        // For a guest, btnHome on the appeal shows SignInOrUpDialog.
        assertTrue(appeal.askToSignIn() is SignInOrUpDialog)
        ShadowDialog.getLatestDialog().view.tap(R.id.btnSubmitEmail)
        val submit = ShadowDialog.getLatestDialog()
        submit.view.fill(R.id.edtEmail to email)
        assertEquals("We have sent a confirmation code to $email.", toastAfter { submit.view.tap(R.id.btnNext) })
        assertFalse(submit.isShowing)
        val confirm = ShadowDialog.getLatestDialog()
        val code = StubApi.server.lastCode(email)!!
        // A wrong 9-digit code is made by adding one and keeping the last 9 digits: "000000123"
        // gives "000000124", and "999999999" wraps to "000000000".
        confirm.view.fill(R.id.lineField to (code.toLong() + 1).toString().padStart(9, '0').takeLast(9))
        assertEquals("The activation code is invalid.", toastAfter { confirm.view.tap(R.id.btnDone) })
        // A server error leaves the confirm dialog open so the user can retry.
        assertTrue(confirm.isShowing)
        confirm.view.fill(R.id.lineField to code)
        confirm.view.tap(R.id.btnDone)
        waitFor { !confirm.isShowing }
        assertNotNull(AuthResponse.getFromSharedPrefs(app))
        waitFor { appeal.findViewById<Spinner>(R.id.spinnerCards).adapter != null }
    }

    /** Leaving register, login, the reset or activation before the server answers crashes nothing. */
    @Test
    fun leavingBeforeTheServerAnswersCrashesNothing() {
        val email = "lee.leaves@example.com"
        signedInDonor("lea.leaves@example.com")
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        // performClick is used without idling, so the request is in flight when the activity is
        // paused, stopped and destroyed. waitFor then runs the looper until the late answer has
        // closed progressDialog, and any crash while handling it fails the test.
        fun leaveWhilePending(intent: Intent, button: Int, reach: (AuthActivity) -> View) {
            val controller = Robolectric.buildActivity(AuthActivity::class.java, intent).setup()
            reach(controller.get()).findViewById<View>(button).performClick()
            controller.pause().stop().destroy()
            waitFor { !progressDialog.isShowing }
        }
        leaveWhilePending(Intent(app, AuthActivity::class.java), R.id.btnRegister) { auth ->
            auth.screen().requireView().tap(R.id.btnRegister)
            auth.screen().requireView().apply { fill(R.id.edtName to "Lee", R.id.edtSurname to "Leaves", R.id.edtEmail to email,
                R.id.edtPassword to "password1", R.id.edtConfirmPwd to "password1") }
        }
        leaveWhilePending(loginIntent(), R.id.btnLogin) { auth ->
            auth.screen().requireView().apply { fill(R.id.edtEmail to "lea.leaves@example.com", R.id.edtPassword to "password1") }
        }
        leaveWhilePending(loginIntent(), R.id.btnNext) { auth ->
            auth.screen().requireView().tap(R.id.btnForgotPwd)
            auth.screen().requireView().apply { fill(R.id.edtEmail to email) }
        }
        // Logging in as the email registered by the first call (password1) leads to activation;
        // this relies on that earlier register request having reached the server.
        leaveWhilePending(loginIntent(), R.id.btnConfirm) { auth ->
            auth.screen().requireView().run { fill(R.id.edtEmail to email, R.id.edtPassword to "password1"); tap(R.id.btnLogin) }
            waitFor { auth.screen() is AccountActivationFragment }
            auth.screen().requireView().apply { fill(R.id.lineField to StubApi.server.lastCode(email)!!) }
        }
    }

    /**
     * The "login" extra opens AuthActivity directly on its login screen.
     */
    private fun loginIntent() = Intent(app, AuthActivity::class.java).putExtra("login", true)

    /**
     * Checks that the next intent is MainActivity and that a login was saved, then builds it and
     * waits for the drawer to show the expected name.
     */
    private fun signedInMain(next: Intent, name: String): MainActivity {
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertNotNull(AuthResponse.getFromSharedPrefs(app))
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitFor { main.window.decorView.textOf(R.id.txtUserName) == name }
        return main
    }

    /**
     * The test waits until MainActivity shows its appeal, taps Donate and builds the
     * AppealActivity it started; a null card adapter confirms the guest state.
     */
    private fun guestAppeal(): Pair<MainActivity, AppealActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.findViewById<View>(R.id.linearAppeal)?.visibility == View.VISIBLE }
        main.window.decorView.tap(R.id.btnDonate)
        val appeal = Robolectric.buildActivity(AppealActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertNull(appeal.findViewById<Spinner>(R.id.spinnerCards).adapter)
        return main to appeal
    }
}

/**
 * idle runs every task already due on the main looper; delayed tasks and network answers not yet
 * posted are left for waitFor.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The container holds the navigation host, and the primary navigation fragment of its child
 * manager is the current destination. Idling first completes any pending navigation; the !! throws
 * if no fragment is there.
 */
internal fun AuthActivity.screen(): Fragment {
    idle()
    return supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.primaryNavigationFragment!!
}

/**
 * The dialog's decor view lets fill, tap and textOf work on dialogs just as on fragment views.
 */
internal val Dialog.view: View get() = window!!.decorView

internal fun View.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }

/**
 * Idling after the click finishes its immediate effects, such as validation, navigation and new
 * dialogs; server answers still need waitFor.
 */
internal fun View.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

internal fun View.textOf(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * The window is touchable when the FLAG_NOT_TOUCHABLE bit is clear.
 */
internal fun Activity.touchable() = window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0

/**
 * A start for result is also recorded in the plain started list; consuming it there means later
 * peekNextStartedActivity checks see only new starts. receiveResult uses the started intent to
 * find the request code.
 */
internal fun Activity.answer(resultCode: Int, data: Intent) {
    val started = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).nextStartedActivity
    shadowOf(this).receiveResult(started.intent, resultCode, data)
    idle()
}

/**
 * Tapping btnHome as a guest shows a sign-in dialog, which is returned as the latest dialog.
 */
internal fun AppealActivity.askToSignIn(): Dialog {
    window.decorView.tap(R.id.btnHome)
    return ShadowDialog.getLatestDialog()
}

/**
 * Counting toasts first means an earlier toast with the same text cannot satisfy the wait; the
 * text of the newest toast is returned.
 */
internal fun toastAfter(action: () -> Unit): String {
    val before = ShadowToast.shownToastCount()
    action()
    waitFor { ShadowToast.shownToastCount() > before }
    return ShadowToast.getTextOfLatestToast().toString()
}
