/*
 * Walks the main account journeys end to end against a backend seeded with accountData: changing
 * currency and logging out from the More tab, reading the inbox, choosing and claiming a plan, and
 * topping up ad credit with a card. The helpers click views by id or by visible text and follow
 * which screen an activity started. Each test therefore moves screen by screen through next or
 * opened, then checks the backend's recorded requests, its stored account and App.me.
 * Stripe.testResult is the one piece of state a test sets for the card step, and noPayment clears
 * it after every test.
 */
package com.garmerel.boutir.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.credit.CreditHistoryDetailActivity
import com.garmerel.boutir.activity.credit.CreditManagerActivity
import com.garmerel.boutir.activity.credit.TopUpCreditActivity
import com.garmerel.boutir.activity.credit.TopUpCreditSummaryActivity
import com.garmerel.boutir.activity.credit.TopUpSuccessActivity
import com.garmerel.boutir.activity.currency.CurrencyNewActivity
import com.garmerel.boutir.activity.launch.LandingNewActivity
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.activity.setting.MoreSettingFragment
import com.garmerel.boutir.activity.setting.NotificationListNewActivity
import com.garmerel.boutir.activity.subscription.SubscriptionCheckoutActivity
import com.garmerel.boutir.activity.subscription.SubscriptionPromoDetailActivity
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.dialog.ChangeCurrencyDialog
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.testing.AppTest
import com.garmerel.boutir.widget.NToolbar
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.stripe.android.Stripe
import com.stripe.android.model.StripeIntent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The data both account test classes start the backend with. */
internal val accountData = """
{
  "accounts": [ {
    "email": "amy@example.com", "password": "secret1", "plan": "free",
    "store": { "store_username": "amysshop", "store_full_name": "Amy's Shop", "currency": "HKD",
               "iso3166_1_alpha_2": "HK", "country_code": "852", "language": "en", "full_name": "Amy Chan",
               "phone": "91234567", "hasUnreadMsg": "1" },
    "product_categories": [],
    "credit": { "amount": 50.0, "reserved_amount": 20.0, "usable_amount": 30.0 },
    "credit_changes": [
      { "key": "c1", "amount": -20.0, "description": "Spring sale ad", "execute_time": 1700000000000,
        "type": "FacebookAdModelChange", "is_reserved_amount": true, "is_spent": false },
      { "key": "c0", "amount": 50.0, "description": "Top-up", "execute_time": 1690000000000, "type": "StripeTopUpChange" } ]
  } ],
  "notifications": [
    { "btmsg_schedule_id": "m1", "title": "New plans are here", "description": "See what is new", "cta": "View plans",
      "action": "goSubscription", "category": "News", "publishtime": "1700000000000" },
    { "btmsg_schedule_id": "m2", "title": "Welcome", "description": "Thanks for joining", "category": "Tips",
      "publishtime": "1690000000000" } ],
  "referral_codes": [ { "code": "FRIEND", "can_use": true, "action": "trial",
      "plan": { "name": "business", "display_name": "Business", "price": 0, "cycles": 1 },
      "plan_features": [ { "title": "Unlimited products", "desc": "" } ] } ],
  "feature_flags": [ { "name": "subscription_cycle_detail", "is_enabled": true } ]
}"""

/** Jobs 20, 28, 29 and 30: ad credit, the More tab, the inbox and the subscription plan. */
class AccountTest : AppTest() {

    /**
     * One free-plan HKD store with credit of 50.0, of which 20.0 is reserved, two notifications,
     * one usable referral code and one feature flag.
     */
    override val data: String? = accountData

    /**
     * Runs after each test so that the card result set by adCreditIsToppedUpWithACard does not
     * carry into the next test.
     */
    @After
    fun noPayment() {
        Stripe.testResult = null
    }

    /**
     * The latest dialog, but only while it is a showing MaterialDialog; otherwise null.
     */
    private fun dialog(): MaterialDialog? = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing }

    /**
     * Clicks the view that shows exactly this text somewhere in this view's subtree.
     */
    private fun View.tapText(text: String) {
        // Depth-first search that returns the first TextView in child order whose text equals the
        // argument.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The !! fails the test when no view shows the text.
        var view = find(this)!!
        // The matched text often sits inside a clickable row, so the search climbs parents until
        // one is clickable and clicks that one. Reaching the top without finding one fails on the
        // cast.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle()
    }

    /**
     * Clicks by id, then idles so the click's queued work has run.
     */
    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** The screen of [type] that [from] started, once it has (other screens started meanwhile are skipped). */
    private fun <T : Activity> opened(from: Activity, type: Class<T>): T {
        // Declared outside the waitFor lambda so the matching intent survives after the loop ends.
        var intent: Intent? = null
        waitFor {
            // Drains every intent the screen has started, dropping those for other classes, until
            // one targets type. A drained intent is gone, so a screen skipped here cannot be found
            // later with next.
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
            intent != null
        }
        // Robolectric only records started intents, so the screen is built from the captured
        // intent and taken through setup to the resumed state.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The home screen on its More tab (tab 4), with what it started on its way cleared. */
    private fun moreTab(): Pair<HomeActivity, Fragment> {
        login()
        val home = launch(HomeActivity::class.java).get()
        // Tab 4 is the fifth tab, More, in the order HomeTest checks.
        home.findViewById<SmartTabLayout>(R.id.view_pager_tab).getTabAt(4).performClick()
        idle()
        // Forgets the screens started while the home screen loaded, so a later next(home, ...)
        // sees only what a tap starts.
        shadowOf(home).clearNextStartedActivities()
        // Looks up the More tab's fragment by type, because the pager holds one fragment per tab.
        return home to home.supportFragmentManager.fragments.first { it is MoreSettingFragment }
    }

    /**
     * Currency change and logout run in one flow on the same home screen, because logout finishes
     * that screen and so must come last.
     */
    @Test
    fun theMoreTabChangesTheCurrencyAndLogsOut() {
        val (home, more) = moreTab()
        // The More tab shows the seeded account's email and its HKD currency.
        assertTrue(texts(more.requireView()).containsAll(listOf("amy@example.com", "HKD")))

        more.requireView().findViewById<View>(R.id.changeCurrencyView).performClick()
        val currency = next(home, CurrencyNewActivity::class.java)
        // Tapping rootView opens the currency picker dialog, whose USD entry is then tapped by its
        // text.
        currency.tap(R.id.rootView)
        ShadowDialog.getLatestDialog().window!!.decorView.tapText(currency.getString(R.string.TXT_STORE_Currency_USD))
        // 7.8 is entered here; the request below must carry its inverse.
        currency.findViewById<EditText>(R.id.exchangeRateEditTextView).setText("7.8")
        currency.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        idle()
        // Saving first asks for confirmation in a ChangeCurrencyDialog fragment; single() fails
        // unless exactly one is attached.
        val confirm = currency.supportFragmentManager.fragments.filterIsInstance<ChangeCurrencyDialog>().single()
        confirm.requireView().findViewById<View>(R.id.confirmView).performClick()
        waitFor { currency.isFinishing }
        assertEquals("USD", server.lastRequest("users/me/currency").param("currency"))
        // The rate is sent inverted, 1 / 7.8 ≈ 0.128205, and compared to within 1e-9.
        assertEquals(1 / 7.8, server.lastRequest("users/me/currency").param("exchange_rate").toDouble(), 1e-9)
        assertEquals("USD", App.me.account?.currency)

        // On the More tab the toolbar's right text logs out, after a MaterialDialog confirmation.
        more.requireView().findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        idle()
        dialog()!!.getActionButton(DialogAction.POSITIVE).performClick()
        // Logout must finish the home screen, start the landing screen and clear both the stored
        // access token and App.me.account.
        waitFor { home.isFinishing }
        assertEquals(LandingNewActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertTrue(PreferencesManager.shared.readStringData(ACCESS_TOKEN).isNullOrEmpty())
        assertEquals(null, App.me.account)
    }

    @Test
    fun theInboxListsTheNotificationsAndMarksThemRead() {
        val (home, more) = moreTab()
        // The seeded hasUnreadMsg of "1" shows the unread bubble before the inbox is opened.
        assertEquals(View.VISIBLE, more.requireView().findViewById<View>(R.id.announcementBubble).visibility)
        // The home screen's own refresh of the account lands first, as it would before a person taps.
        waitFor { server.requests("get_store_details").isNotEmpty() }
        // About 300 ms of real time in ten steps, idling the main looper after each one, gives the
        // store-details reply room to be applied before the inbox changes the same account.
        repeat(10) { Thread.sleep(30); idle() }

        more.requireView().findViewById<View>(R.id.announcementView).performClick()
        val inbox = next(home, NotificationListNewActivity::class.java)
        // The first notification's title appearing means the list has loaded.
        waitFor { texts(inbox.window.decorView).contains("New plans are here") }
        // Titles, the cta label and a category all show, and opening the inbox must leave
        // hasUnreadMsg at "0".
        assertTrue(texts(inbox.window.decorView).containsAll(listOf("Welcome", "View plans", "News")))
        assertEquals("0", App.me.account?.hasUnreadMsg)
    }

    /**
     * Covers both ways to a plan: paying through checkout, which is left unpaid, and claiming a
     * referral code, which changes the stored plan.
     */
    @Test
    fun aPlanIsChosenOnThePlanPageAndPaidOnTheCheckoutPage() {
        login()
        val home = launch(HomeActivity::class.java).get()
        // myPlanView is awaited together with the current subscription, and both are needed before
        // it is tapped.
        waitFor { App.me.currentSubscription != null && home.findViewById<View>(R.id.myPlanView) != null }
        shadowOf(home).clearNextStartedActivities()
        home.tap(R.id.myPlanView)
        val plans = next(home, SubscriptionWebActivity::class.java)
        val token = PreferencesManager.shared.readStringData(ACCESS_TOKEN)
        // The WebView is the container's second child.
        val web = plans.findViewById<ViewGroup>(R.id.containerView).getChildAt(1) as WebView
        // The plan page URL carries the stored access token and the app language, which is en
        // here.
        assertEquals("${server.url()}/subscription?token=$token&lang=en", shadowOf(web).lastLoadedUrl)

        // Calls the page's JavaScript bridge as the page would when business is chosen.
        plans.jsInterface.callApp("business")
        val checkout = opened(plans, SubscriptionCheckoutActivity::class.java)
        val request = server.lastRequest("subscriptions")
        // The subscriptions request must be a subscribe action for the business plan.
        assertEquals("subscribe" to "business", request.param("action") to request.param("plan"))
        val page = shadowOf(checkout.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        // Checkout loads a page whose tx_id starts with tx; the URL is the failure message.
        assertTrue(page, page.startsWith("https://www.shop.example/apis/checkout?tx_id=tx"))
        // not paid there: the plan stays free
        assertEquals("free", server.store().accountByEmail("amy@example.com").planName())

        // FRIEND is the seeded code with can_use true, a trial action and a business plan priced
        // at 0.
        plans.jsUseReferralCodeInterface.callUseReferralCode("FRIEND")
        val promo = opened(plans, SubscriptionPromoDetailActivity::class.java)
        // The promo screen lists the plan's display name and each feature title, prefixed with a
        // bullet and a space.
        assertTrue(texts(promo.window.decorView).containsAll(listOf("Business", "\u2022 Unlimited products")))
        promo.tap(R.id.tv_confirm)
        waitFor { promo.isFinishing }
        // After confirmation, App.me's subscription must become a shop plan and the backend must
        // record business.
        waitFor { App.me.currentSubscription?.isShopPlan() == true }
        assertEquals("business", server.store().accountByEmail("amy@example.com").planName())
    }

    @Test
    fun adCreditIsToppedUpWithACard() {
        login()
        val hub = launch(PromotionNewActivityV2::class.java).get()
        // The credit button is awaited before it is tapped.
        waitFor { hub.findViewById<View>(R.id.mangeCreditButton) != null }
        hub.tap(R.id.mangeCreditButton)
        val manager = next(hub, CreditManagerActivity::class.java)
        waitFor { texts(manager.window.decorView).contains("Spring sale ad") }
        // The amount shown is 30.00, the seeded usable_amount: the 50.0 total less the 20.0
        // reserved.
        assertTrue(texts(manager.window.decorView).contains("$30.00"))
        manager.window.decorView.tapText("Spring sale ad")
        val detail = next(manager, CreditHistoryDetailActivity::class.java)
        // The reserved ad-spend entry opens a detail showing its reserved status, its kind and a
        // note that spend may vary.
        assertTrue(texts(detail.window.decorView).containsAll(listOf("Reserved credit", "Facebook ad", "Ad spend (may vary)")))

        manager.tap(R.id.topUpButton)
        val topUp = next(manager, TopUpCreditActivity::class.java)
        // Entering 2 must lead to HKD 200.00 on the summary and an amount of 200 in the intent
        // request.
        topUp.findViewById<EditText>(R.id.creditTextView).setText("2")
        val card = topUp.findViewById<ViewGroup>(R.id.cardInputWidget)
        // Fills the card widget's first three children, in order, with number, expiry and CVC.
        listOf("4242424242424242", "1230", "123").forEachIndexed { i, text -> (card.getChildAt(i) as EditText).setText(text) }
        topUp.tap(R.id.topUpButton)
        val summary = next(topUp, TopUpCreditSummaryActivity::class.java)
        assertTrue(texts(summary.window.decorView).contains("HKD 200.00"))

        // Set just before confirming so that the card step reports success; noPayment resets it
        // afterwards.
        Stripe.testResult = StripeIntent.Status.Succeeded
        summary.tap(R.id.confirmButton)
        // peekNextStartedActivity leaves the intent in place for next below to take.
        waitFor { shadowOf(summary).peekNextStartedActivity() != null }
        assertEquals("200", server.lastRequest("credit/top_up_intent").param("amount"))
        // The intent is then updated to paid under its {urlsafe} path.
        assertEquals("paid", server.lastRequest("credit/top_up_intent/{urlsafe}").param("state"))
        val success = next(summary, TopUpSuccessActivity::class.java)
        assertTrue(texts(success.window.decorView).contains("HKD 200.00 has been added to your ad credit"))
        val credit = server.store().accountByEmail("amy@example.com").part("credit").asJsonObject
        // Stored credit grows from 50.0 to 250.0 by the 200 paid.
        assertEquals(250.0, credit["amount"].asDouble, 0.001)
        // The success screen must stay open.
        assertFalse(success.isFinishing)
    }
}
