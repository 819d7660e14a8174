/*
 * Checks the input rules of the auth screens and their dialog twins. Each case fills fields by id,
 * taps the submit button and compares the error TextViews with string resources. It then asserts
 * that nothing was sent: the button is still enabled and no ProgressDialog appears in
 * Robolectric's shown-dialog list. Every case runs first on the fragment view inside AuthActivity
 * and then on the dialog's decor view, so both layouts must share the same ids. Only the login
 * test goes on to send one well-formed request, to see a server error clear the field messages.
 */
package com.pritafen.islamchannelapp.auth

import android.content.Intent
import android.view.View
import android.widget.Button
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.StubApi
import com.pritafen.islamchannelapp.activity.AuthActivity
import com.pritafen.islamchannelapp.dialogs.ConfirmCodeDialog
import com.pritafen.islamchannelapp.dialogs.LoginDialog
import com.pritafen.islamchannelapp.dialogs.RegisterDialog
import com.pritafen.islamchannelapp.dialogs.SubmitEmailDialog
import com.pritafen.islamchannelapp.ui.ProgressDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AuthFieldRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The expected messages are read from resources, so the asserts follow whatever text the app
     * ships.
     */
    private val required = app.getString(R.string.required)
    private val emailFormat = app.getString(R.string.email_valid)
    private val nameLength = app.getString(R.string.first_name_can_not_small)
    private val shortPassword = app.getString(R.string.pwdLenghtBigEight)
    private val mismatch = app.getString(R.string.pwd_not_match)

    @Before
    fun server() {
        StubApi.server
    }

    /** Register (screen and dialog): each field's message for empty and malformed input, and nothing is sent. */
    @Test
    fun registerRulesShowEachFieldsMessageAndSendNothing() {
        val fields = listOf(R.id.edtEmail, R.id.edtName, R.id.edtSurname, R.id.edtPassword, R.id.edtConfirmPwd)
        val errors = listOf(R.id.emailError, R.id.nameError, R.id.surnameError, R.id.pwdError, R.id.confirmPwdError)
        // Each case pairs five inputs (email, name, surname, password, confirm) with the five
        // expected error texts, where "" means the error view is empty. In the second case "A" is
        // one letter, "pass123" has 7 characters and "pass124" differs from it.
        val cases = listOf(
            listOf("", "", "", "", "") to listOf(required, required, required, required, required),
            listOf("ann@mail", "A", "Smith", "pass123", "pass124") to listOf(emailFormat, nameLength, "", shortPassword, mismatch),
            listOf("ann@mail.com", "Al", "", "password1", "password1") to listOf("", "", required, "", "")
        )
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // This moves from the first screen to the register fragment; screen() idles and then
        // returns that fragment.
        auth.screen().requireView().tap(R.id.btnRegister)
        val dialog = RegisterDialog(auth, auth).apply { show() }
        // The same field and error ids are looked up first in the fragment view and then in the
        // dialog's window decor view.
        listOf(auth.screen().requireView(), dialog.view).forEach { view ->
            cases.forEach { (input, expected) ->
                view.fill(*fields.zip(input).toTypedArray())
                view.tap(R.id.btnRegister)
                assertEquals(expected, errors.map { view.textOf(it) })
                assertNothingSent(view, R.id.btnRegister)
            }
        }
    }

    /** Log in (screen and dialog): required, email format, password under 8 fail without sending; 8 characters pass. */
    @Test
    fun loginRulesShowEachFieldsMessageAndSendNothing() {
        // In the last case the password has exactly 8 characters, so only the email message is
        // expected.
        val cases = listOf(
            ("" to "") to (required to required),
            ("bob@mail" to "1234567") to (emailFormat to shortPassword),
            ("bob@mail.com" to "1234567") to ("" to shortPassword),
            ("bob" to "12345678") to (emailFormat to "")
        )
        // The "login" extra makes AuthActivity open on its login screen instead of the first
        // screen.
        val auth = Robolectric.buildActivity(AuthActivity::class.java, Intent().putExtra("login", true)).setup().get()
        val dialog = LoginDialog(auth, auth).apply { show() }
        listOf(auth.screen().requireView(), dialog.view).forEach { view ->
            cases.forEach { (input, expected) ->
                view.fill(R.id.edtEmail to input.first, R.id.edtPassword to input.second)
                view.tap(R.id.btnLogin)
                assertEquals(expected, view.textOf(R.id.emailError) to view.textOf(R.id.pwdError))
                assertNothingSent(view, R.id.btnLogin)
            }
            view.fill(R.id.edtEmail to "nobody@mail.com", R.id.edtPassword to "12345678")
            // Well-formed input for an unknown account reaches the stub server, whose error comes
            // back as this toast; afterwards both field errors must be empty.
            assertEquals("These credentials do not match our records.", toastAfter { view.tap(R.id.btnLogin) })
            assertEquals("" to "", view.textOf(R.id.emailError) to view.textOf(R.id.pwdError))
            // The request above showed a ProgressDialog; clearing the dialog list stops it from
            // failing assertNothingSent on the next view.
            ShadowDialog.reset()
        }
    }

    /** The reset email step and the guest email dialog check the email; the guest code must have 9 characters. */
    @Test
    fun emailStepsAndCodeLengthStopBeforeSending() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java, Intent().putExtra("login", true)).setup().get()
        auth.screen().requireView().tap(R.id.btnForgotPwd)
        val reset = auth.screen().requireView()
        val submit = SubmitEmailDialog(auth).apply { show() }
        // When the email is empty, the reset screen shows the generic required text and the guest
        // dialog shows its own email_required text.
        listOf(reset to required, submit.view to auth.getString(R.string.email_required)).forEach { (view, empty) ->
            listOf("" to empty, "rae@mail" to emailFormat).forEach { (email, message) ->
                view.fill(R.id.edtEmail to email)
                view.tap(R.id.btnNext)
                assertEquals(message, view.textOf(R.id.emailError))
                assertNothingSent(view, R.id.btnNext)
            }
        }
        // The rejected attempts leave the reset flow on its first step.
        assertEquals(View.VISIBLE, reset.findViewById<View>(R.id.step1).visibility)
        val confirm = ConfirmCodeDialog(auth, "rae@mail.com", "token").apply { show() }
        // An empty code and an 8-digit code both break the 9-character rule and get the same
        // message.
        listOf("", "12345678").forEach {
            confirm.view.fill(R.id.lineField to it)
            confirm.view.tap(R.id.btnDone)
            assertEquals(auth.getString(R.string.code_length_error2), confirm.view.textOf(R.id.codeError))
            assertNothingSent(confirm.view, R.id.btnDone)
        }
    }

    /**
     * Only dialogs shown since the test started, or since the last ShadowDialog.reset, are checked
     * for a ProgressDialog.
     */
    private fun assertNothingSent(view: View, button: Int) {
        assertTrue(view.findViewById<Button>(button).isEnabled)
        assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog })
    }
}
