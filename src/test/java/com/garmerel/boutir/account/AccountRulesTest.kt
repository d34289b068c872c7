/*
 * Checks the account screens' refusals and failure paths against the seeded backend: a password
 * change that must not go through, a notification button that opens the plan page, a referral code
 * the backend does not know, and a card top-up that ends unpaid. Each test logs in, launches one
 * screen and drives its views. It then asserts on the text of the latest showing dialog, the
 * requests the backend received and the account the backend stored.
 */
package com.garmerel.boutir.account

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.credit.TopUpCreditSummaryActivity
import com.garmerel.boutir.activity.credit.TopUpCreditActivity
import com.garmerel.boutir.activity.setting.ChangePasswordActivity
import com.garmerel.boutir.activity.setting.NotificationListNewActivity
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.testing.AppTest
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.custom.InfoEditTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules and error paths the account jobs rest on (jobs 20, 28, 29, 30). */
class AccountRulesTest : AppTest() {

    /**
     * Uses the same seeded account, notifications and referral codes as AccountTest, so both
     * classes assert against the same numbers.
     */
    override val data: String? = accountData

    /**
     * Gives a dialog's message only while the latest dialog is a MaterialDialog that is still
     * showing. A dismissed dialog, another dialog type or no dialog gives null, which lets the
     * waitFor conditions below tell an open message from a closed one.
     */
    private fun dialogText(): String? =
        (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing }?.contentView?.text?.toString()

    /**
     * Clicks the view with this id, then idles so the work the click queued on the main looper has
     * run before the next assertion.
     */
    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Two refusals in a row. First the new password and its confirmation differ (secret22 vs
     * secret23), which must be caught with no change_password request at all. Then they match but
     * the old password is wrong, so the request goes out and the backend's refusal is shown, and
     * the stored password stays secret1.
     */
    @Test
    fun aNewPasswordMustMatchItsConfirmationAndTheOldOneMustBeRight() {
        login()
        val screen = launch(ChangePasswordActivity::class.java).get()
        // Fills one of the screen's InfoEditTextView fields by id; calling it again replaces the
        // earlier content, which the second half relies on.
        fun type(id: Int, text: String) = screen.findViewById<InfoEditTextView>(id).setContent(text)
        type(R.id.oldPwView, "secret1")
        type(R.id.newPwView, "secret22")
        type(R.id.confirmPwView, "secret23")
        // The toolbar's right text is the submit action.
        screen.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        idle()
        assertEquals(screen.getString(R.string.TXT_APP_Msg_password_not_match), dialogText())
        assertNull(server.lastRequest("change_password"))

        type(R.id.oldPwView, "wrong-one")
        type(R.id.confirmPwView, "secret22")
        screen.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        // Both conditions must hold together: the request reached the backend and its refusal came
        // back as the incorrect-password message. Checking only the request could pass before the
        // reply is shown.
        waitFor { server.lastRequest("change_password") != null && dialogText() == screen.getString(R.string.TXT_APP_Msg_input_password_incorrect) }
        assertTrue(server.store().accountByEmail("amy@example.com").passwordMatches("secret1"))
    }

    @Test
    fun aNotificationsButtonOpensTheScreenItsActionNames() {
        login()
        val inbox = launch(NotificationListNewActivity::class.java).get()
        // Waiting for the second notification's title means the list has loaded before its buttons
        // are collected.
        waitFor { texts(inbox.window.decorView).contains("Welcome") }
        // only the notification with an action and a label has a button
        val buttons = ArrayList<TextView>()
        // Depth-first walk over the whole window that collects every visible moreView; hidden ones
        // are skipped, so rows without a button add nothing.
        fun walk(v: View) {
            if (v.id == R.id.moreView && v.visibility == View.VISIBLE) buttons.add(v as TextView)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(inbox.window.decorView)
        // In the seeded data only m1 has both a cta and an action, so exactly one button labelled
        // View plans is expected, and single() below fails if there were more.
        assertEquals(listOf("View plans"), buttons.map { it.text.toString() })
        buttons.single().performClick()
        // m1's action is goSubscription, which must start the subscription plan page.
        assertEquals(SubscriptionWebActivity::class.java.name, shadowOf(inbox).nextStartedActivity.component?.className)
    }

    @Test
    fun anUnknownReferralCodeIsRefusedAndThePlanStaysFree() {
        login()
        val plans = launch(SubscriptionWebActivity::class.java).get()
        // Calls the page's JavaScript bridge directly, as the web page would, with a code that is
        // absent from the seeded referral_codes.
        plans.jsUseReferralCodeInterface.callUseReferralCode("NOPE")
        // Skips the Loading dialog shown while the request runs and waits for the reply's message.
        waitFor { dialogText().let { it != null && it != "Loading" } }
        // The dialog text doubles as the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(dialogText()!!, dialogText()!!.startsWith("The promo code NOPE is not valid"))
        assertNull(shadowOf(plans).nextStartedActivity)
        // Passes when there is no current subscription as well as when it is the free plan; only a
        // non-free plan fails.
        assertTrue(App.me.currentSubscription?.isFreePlan() != false)
        // The backend's own record confirms that the plan did not change.
        assertEquals("free", server.store().accountByEmail("amy@example.com").planName())
    }

    /**
     * Takes the same top-up path as the paid case in AccountTest (2 entered, the 4242 test card),
     * but sets no Stripe.testResult, and the confirmation must end with a no-payment message.
     */
    @Test
    fun aCardPaymentTheCardServiceReportsUnpaidAddsNoCredit() {
        login()
        val topUp = launch(TopUpCreditActivity::class.java).get()
        topUp.findViewById<EditText>(R.id.creditTextView).setText("2")
        val card = topUp.findViewById<ViewGroup>(R.id.cardInputWidget)
        listOf("4242424242424242", "1230", "123").forEachIndexed { i, text -> (card.getChildAt(i) as EditText).setText(text) }
        topUp.tap(R.id.topUpButton)
        val summary = next(topUp, TopUpCreditSummaryActivity::class.java)
        summary.tap(R.id.confirmButton)
        // Waits for a showing dialog whose text does not start with Loading; no dialog keeps it
        // waiting, since null == false is false.
        waitFor { dialogText()?.startsWith("Loading") == false }
        assertTrue(dialogText()!!, dialogText()!!.startsWith("No payment was made"))
        // The payment intent was created on the backend, but the follow-up update under its
        // {urlsafe} path never went out, so the seeded credit of 50.0 is unchanged.
        assertTrue(server.lastRequest("credit/top_up_intent") != null)
        assertNull(server.lastRequest("credit/top_up_intent/{urlsafe}"))
        assertEquals(50.0, server.store().accountByEmail("amy@example.com").part("credit").asJsonObject["amount"].asDouble, 0.001)
        // No success screen may follow an unpaid attempt.
        assertNull(shadowOf(summary).nextStartedActivity)
    }
}
