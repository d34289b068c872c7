/*
 * Drives the launch screens through Robolectric against the stub server from AppTest: the landing
 * page, sign-up with code verification and store setup, login, and password reset. Each step fills
 * the custom fields with type, presses a button with tap, then waits until the screen either
 * records an activity start or shows a message dialog. Only then do the checks read the request
 * the server recorded. The steps of one flow run in order, and next(from, ...) is called only
 * after waitFor has seen that from started something.
 */
package com.garmerel.boutir.launch

import android.app.Activity
import android.telephony.TelephonyManager
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.launch.ForgetPasswordActivity
import com.garmerel.boutir.activity.launch.LandingNewActivity
import com.garmerel.boutir.activity.launch.LoginNewActivity
import com.garmerel.boutir.activity.launch.OneTimePasswordActivity
import com.garmerel.boutir.activity.launch.SignUpNewActivity
import com.garmerel.boutir.activity.launch.StoreSetupNewActivity
import com.garmerel.boutir.activity.launch.VerificationCodeActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.testing.AppTest
import com.garmerel.boutir.widget.PhoneNumberWidget
import com.garmerel.boutir.widget.custom.SignUpEditTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LaunchTest : AppTest() {

    /**
     * The id resolves to a SignUpEditTextView wrapper, so the text goes into its inner contentView
     * rather than the wrapper itself.
     */
    private fun Activity.type(id: Int, text: String) =
        findViewById<SignUpEditTextView>(id).contentView.setText(text)

    /**
     * Clicks the view, then calls idle so work queued by the click can run before the next check
     * reads state.
     */
    private fun Activity.tap(id: Int) {
        findViewById<android.view.View>(id).performClick()
        idle()
    }

    /**
     * Returns the latest MaterialDialog's message only while that dialog is showing and has no
     * progress bar. A loading dialog therefore reads as null, and waitFor keeps waiting for the
     * message dialog that replaces it.
     */
    private fun dialogText(): String? =
        (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing && it.progressBar == null }?.contentView?.text?.toString()

    /**
     * Gives the class name of the next activity the given one asked to start, or null if it
     * started none. Peeking leaves the intent queued, so repeated checks see the same start.
     */
    private fun startedName(from: Activity): String? = shadowOf(from).peekNextStartedActivity()?.component?.className

    @Test
    fun appStartsOnTheLandingScreen() {
        // Confirms the tests run under the app's own Application class.
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val landing = launch(LandingNewActivity::class.java).get()
        assertTrue(texts(landing.window.decorView).contains(landing.getString(R.string.launch_log_in)))
        // Robolectric only records the start request here; the login screen is not created, and
        // its class name is all that is checked.
        landing.tap(R.id.loginButton)
        assertEquals(LoginNewActivity::class.java.name, startedName(landing))
    }

    @Test
    fun signUpWithCodeAndStoreNameLeadsToTheStore() {
        // a phone on a Hong Kong network: sign-up picks that country's code
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("hk")
        val signUp = launch(SignUpNewActivity::class.java).get()
        // The country code is filled in after launch, so typing waits until the widget reports
        // +852.
        waitFor { signUp.findViewById<PhoneNumberWidget>(R.id.phoneInputView).getCountryCode() == "+852" }
        signUp.type(R.id.usernameView, "Ben")
        signUp.type(R.id.emailAddressView, "ben@example.com")
        signUp.type(R.id.passwordView, "secret2")
        signUp.type(R.id.confirmPasswordView, "secret2")
        // The phone widget has no SignUpEditTextView wrapper, so its inner inputTextView is set
        // directly.
        signUp.findViewById<PhoneNumberWidget>(R.id.phoneInputView).inputTextView.setText("91234567")
        signUp.tap(R.id.signUpView)
        waitFor { startedName(signUp) != null }
        // The request carries the dialling code without its plus sign.
        assertEquals("852", server.lastRequest("sign_up").param("country_code", ""))

        val verify = next(signUp, VerificationCodeActivity::class.java)
        // The code is read back from the stub server for this e-mail, so the test does not depend
        // on how the code is generated.
        verify.type(R.id.verifyCodeView, server.verificationCode("ben@example.com"))
        verify.tap(R.id.verifyView)
        waitFor { startedName(verify) != null }

        val setup = next(verify, StoreSetupNewActivity::class.java)
        setup.type(R.id.storeNameView, "Ben's Shop")
        // The store URL field is a plain EditText, not the custom field, so type cannot be used
        // for it.
        setup.findViewById<EditText>(R.id.storeUrlInputView).setText("benshop")
        setup.tap(R.id.doneView)
        waitFor { startedName(setup) != null }
        assertEquals("Ben's Shop", server.lastRequest("set_store_details").param("store_full_name", ""))
        // Finishing setup starts the home screen, and only the suffix of its class name is
        // compared.
        assertTrue(startedName(setup)!!.endsWith("HomeActivity"))
    }

    @Test
    fun loginSucceedsAndAWrongPasswordShowsTheServersMessage() {
        val wrong = launch(LoginNewActivity::class.java).get()
        wrong.type(R.id.emailAddressView, "amy@example.com")
        wrong.type(R.id.passwordView, "not-it")
        wrong.tap(R.id.loginView)
        // The answer arrives asynchronously, so the test polls until a message dialog, not the
        // loading one, is showing.
        waitFor { dialogText() != null }
        // The expected text is the server's message followed by the status code in brackets.
        assertEquals("Incorrect e-mail or password [400]", dialogText())

        // A fresh login screen is launched for the successful attempt, rather than reusing the one
        // that still shows the error dialog.
        val login = launch(LoginNewActivity::class.java).get()
        login.type(R.id.emailAddressView, "amy@example.com")
        login.type(R.id.passwordView, "secret1")
        login.tap(R.id.loginView)
        waitFor { startedName(login) != null }
        // Success is judged by the account the app keeps after sign-in, not only by the screen it
        // started.
        assertEquals("amy@example.com", App.me.account?.email)
    }

    @Test
    fun anEmptyEmailIsRefusedBeforeAnyRequest() {
        val login = launch(LoginNewActivity::class.java).get()
        login.type(R.id.passwordView, "secret1")
        // There is no wait here: the e-mail format check runs on tap. The assertNull below
        // confirms that no sign_in request reached the server.
        login.tap(R.id.loginView)
        assertEquals(login.getString(R.string.TXT_APP_Msg_email_format_incorrect), dialogText())
        assertNull(server.lastRequest("sign_in"))
    }

    @Test
    fun aForgottenPasswordIsResetWithTheEmailedCode() {
        val forget = launch(ForgetPasswordActivity::class.java).get()
        forget.type(R.id.emailAddressView, "amy@example.com")
        forget.tap(R.id.sendView)
        waitFor { startedName(forget) != null }
        // The one-time password is read from the latest reset the stub store recorded, as the user
        // would read it from the e-mail.
        val otp = server.store().passwordResets().last().get("otp").asString

        val reset = next(forget, OneTimePasswordActivity::class.java)
        reset.type(R.id.otpView, otp)
        reset.type(R.id.passwordView, "newpass1")
        reset.type(R.id.confirmPasswordView, "newpass1")
        reset.tap(R.id.resetView)
        waitFor { dialogText() != null }
        assertEquals(reset.getString(R.string.TXT_MEMBER_Pw_Reset_Successful), dialogText())
        // Signing in with the new password shows that the reset reached the stored account.
        login("amy@example.com", "newpass1")
        assertEquals("amy@example.com", App.me.account?.email)
    }
}
