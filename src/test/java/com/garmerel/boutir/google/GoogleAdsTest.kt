/*
 * Exercises the Google Ads screens under Robolectric against the test server, seeded with two
 * accounts. The first has store details but no Google setup and is used for onboarding. The second
 * has Merchant Center and ad accounts done, an unverified phone, 500 of ad credit and one running
 * ad. Google sign-in is played by answering the sign-in activity's start with a
 * GoogleSignInAccount built through its non-public constructor. Ad creation goes through
 * GoogleAdCreateRepository.shared, a singleton the screens share, so it is cleared before each
 * test, and some tests fill it directly instead of walking the earlier screens.
 */
package com.garmerel.boutir.google

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.google.ConnectGoogleActivity
import com.garmerel.boutir.activity.google.CheckTaskListActivity
import com.garmerel.boutir.activity.google.CreateGoogleAdActivity
import com.garmerel.boutir.activity.google.GMCVerifyPhoneActivity
import com.garmerel.boutir.activity.google.GMCVerifyPhoneMenuActivity
import com.garmerel.boutir.activity.google.GoogleAdAccountReviewActivity
import com.garmerel.boutir.activity.google.GoogleAdDetailActivity
import com.garmerel.boutir.activity.google.GoogleAdPerformanceActivity
import com.garmerel.boutir.activity.google.GoogleAdSetUpCheckingActivity
import com.garmerel.boutir.activity.google.GoogleMCPreviewActivity
import com.garmerel.boutir.activity.google.IntroGoogleAdActivity
import com.garmerel.boutir.activity.google.SettingAdDetailActivity
import com.garmerel.boutir.activity.google.SettingBidStrategyActivity
import com.garmerel.boutir.activity.google.SettingBudgetDurationActivity
import com.garmerel.boutir.activity.google.SettingMerchantCenterActivity
import com.garmerel.boutir.activity.google.models.BidStrategyModel
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.google.viewModels.SettingBudgetDurationType
import com.garmerel.boutir.activity.google.widgets.WidgetRadioButton
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.checkGoogleOnBoardStatus
import com.garmerel.boutir.manager.rx.getVerificationCode
import com.garmerel.boutir.model.BudgetDurationModel
import com.garmerel.boutir.testing.AppTest
import com.garmerel.boutir.widget.NToolbar
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Job 25 in four parts: onboarding to Google Ads through Google sign-in, the Merchant Center
 * phone check, creating a smart-shopping ad, and its performance and export; then the rules on
 * the way (a cancelled sign-in, a wrong code, a target return below 100 %, too little ad credit).
 */
class GoogleAdsTest : AppTest() {

    /**
     * Store fields placed into both accounts' store objects through $ready. The payment options
     * value is a JSON array held as a string, hence the escaped quotes.
     */
    private val ready = """"phone": "91234567", "country_code": "852", "iso3166_1_alpha_2": "HK", "currency": "HKD",
        "language": "en", "internal_address": "1 Queen's Road", "store_contact_phone": "91234567",
        "store_return_policy": "Returns within 7 days",
        "store_payment_options": "[{\"payment_type\":\"Bank Transfer\",\"payment_account\":\"123\"}]""""

    /**
     * The first account holds only store details and a shipping option, so onboarding creates its
     * Merchant Center and ad accounts. The second has a Merchant Center phone flag of "0" and 500
     * usable credit. It also has product p1 and the enabled ad gad1, whose 340 impressions the
     * performance test waits for.
     */
    override val data: String? = """
        {"accounts": [
          {"email": "new@example.com", "password": "secret1", "store": {"store_full_name": "New Shop", $ready},
           "shipping_options": [{"name": "Local Mail", "price": "20"}]},
          {"email": "amy@example.com", "password": "secret1",
           "store": {"store_full_name": "Amy's Shop", $ready, "googleMerchantCenterID": "120000001",
             "googleMerchantCenterUserEmail": "amy@example.com", "googleMerchantCenterLanguage": "en",
             "googleMerchantCenterCountry": "HK", "googleMerchantCenterPhoneVerified": "0"},
           "credit": {"amount": 500.0, "reserved_amount": 0.0, "usable_amount": 500.0},
           "products": [{"item_id": "p1", "item_title": "Lavender candle", "item_description": "Calm", "status": "1",
             "item_currency": "HKD", "item_photos": [],
             "item_options": [{"option_name": "", "option_price": 80, "option_quantity": 5}]}],
           "ads_google": {"ad_account": {"account_id": "111-222-3333", "merchant_id": "120000001", "country": "HK"}},
           "google": {"merchant_center": {"done": true, "account_id": "120000001", "user_email": "amy@example.com"},
             "ad_account": {"done": true, "account_id": "111-222-3333"},
             "ads": [{"key": "gad1", "name": "Spring candles", "start_time": 1700000000000, "end_time": -1,
               "campaign": {"biddingStrategy": {"maximizeConversionValue": {"targetRoas": 0}}},
               "campaign_budget": {"amount": 50}, "unread": true,
               "ad_group_ad": {"status": "ENABLED", "policy_summary": {"approval_status": "APPROVED", "ad_review_feedback": ""}},
               "metrics": {"clicks": 12, "impressions": 340, "cost": 25.5},
               "ad_group_criterions": {"items": [{"id": "p1", "name": "Lavender candle", "description": "", "image_url": ""}]}}]}}
        ]}
    """.trimIndent()

    /**
     * A getter, so every use looks the account up in the store again and sees what the server
     * changed during the test.
     */
    private val amy get() = server.store().accountByEmail("amy@example.com")

    /**
     * Gives only a MaterialDialog that is still showing, otherwise null.
     */
    private fun dialog(): MaterialDialog? = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing }

    /** What Google's sign-in screen answers: the account, carrying its one-time server auth code. */
    private fun signInAnswer(code: String): Intent {
        // The constructor is not public, so it is found by its exact parameter types and opened by
        // reflection. The seventh argument is the server auth code that the connect screen sends
        // on as code.
        val account = GoogleSignInAccount::class.java.getDeclaredConstructor(Int::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, Uri::class.java, String::class.java,
            Long::class.java, String::class.java, List::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }
            .newInstance(3, "g1", null, "nina@gmail.example", "Nina", null, code, 0L, "g1", listOf<Scope>(), null, null)
        // Placed under the extra key GoogleSignIn defines for the signed-in account.
        return Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account)
    }

    /** The shared create-ad state starts empty, as after PromotionNewTab clears it. */
    @Before
    fun clearTheAdDraft() = GoogleAdCreateRepository.shared.onClearData()

    @Test
    fun onboardingSignsInWithGoogleAndCreatesBothAccounts() {
        // Onboarding uses the account that has no Google setup yet.
        login("new@example.com")
        val intro = launch(IntroGoogleAdActivity::class.java).get()
        intro.findViewById<View>(R.id.setUpNowView).performClick()
        // The intro's dialog is left through its negative action, which leads on to the set-up
        // check screen.
        dialog()!!.getActionButton(DialogAction.NEGATIVE).performClick()
        val checking = next(intro, GoogleAdSetUpCheckingActivity::class.java)
        // The checks load asynchronously; nextButton is clicked only once it is enabled.
        waitFor { checking.findViewById<View>(R.id.nextButton).isEnabled }
        checking.findViewById<View>(R.id.nextButton).performClick()
        idle()
        val connect = next(checking, ConnectGoogleActivity::class.java)
        connect.findViewById<View>(R.id.connectGoogleButton).performClick()
        // Takes the sign-in intent the button started and answers it with RESULT_OK and an account
        // carrying auth-code-1.
        val signIn = shadowOf(connect).nextStartedActivity
        shadowOf(connect).receiveResult(signIn, Activity.RESULT_OK, signInAnswer("auth-code-1"))
        // The code is posted before the next screen starts, so waiting for a started activity also
        // waits for the request.
        waitFor { shadowOf(connect).peekNextStartedActivity() != null }
        assertEquals("auth-code-1", server.lastRequest("ads/google/onboard/merchant_center_task").param("code"))

        val settings = next(connect, SettingMerchantCenterActivity::class.java)
        settings.findViewById<View>(R.id.nextButton).performClick()
        waitFor { shadowOf(settings).peekNextStartedActivity() != null }
        val tasks = next(settings, CheckTaskListActivity::class.java)
        // The task list finishes by itself once its tasks are done, and it then starts the review.
        waitFor { tasks.isFinishing }
        val review = next(tasks, GoogleAdAccountReviewActivity::class.java)
        val shown = texts(review.window.decorView)
        // The ids are read back from the store rather than fixed in the test, because the server
        // creates them during onboarding.
        val adAccount = server.store().accountByEmail("new@example.com").partObject("ads_google").getAsJsonObject("ad_account")
        assertTrue(shown.contains(adAccount.get("account_id").asString))
        assertTrue(shown.contains(adAccount.get("merchant_id").asString))
        // The first PUT on the merchant-center task must carry the language en.
        assertEquals("en", server.requests("ads/google/onboard/merchant_center_task/{taskKey}").first { it.method == "PUT" }.param("language"))
    }

    @Test
    fun theMerchantCenterPhoneIsVerifiedBySms() {
        login()
        val preview = launch(GoogleMCPreviewActivity::class.java).get()
        // Waits until the preview has loaded and shows verifyButton.
        waitFor { preview.findViewById<View>(R.id.verifyButton).visibility == View.VISIBLE }
        preview.findViewById<View>(R.id.verifyButton).performClick()
        val menu = next(preview, GMCVerifyPhoneMenuActivity::class.java)
        // Choosing SMS makes the server store the method and the code it issued under
        // google.phone_verification.
        menu.findViewById<View>(R.id.textMessageButton).performClick()
        waitFor { shadowOf(menu).peekNextStartedActivity() != null }
        val verify = next(menu, GMCVerifyPhoneActivity::class.java)
        val sent = amy.partObject("google").getAsJsonObject("phone_verification")
        assertEquals("SMS", sent.get("method").asString)
        // Enters exactly the code the server issued, read from the store.
        verify.findViewById<EditText>(R.id.inputTextField).setText(sent.get("code").asString)
        verify.findViewById<View>(R.id.verifyButton).performClick()
        // App.me.account updates asynchronously; the stored flag must then change from "0" to "1".
        waitFor { App.me.account?.gmcPhoneVerified == true }
        assertEquals("1", amy.detail("googleMerchantCenterPhoneVerified"))
    }

    @Test
    fun aSmartShoppingAdIsCreatedWithBudgetAndBidStrategy() {
        login()
        val create = launch(CreateGoogleAdActivity::class.java).get()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.productListContainerView)!!.performClick()
        waitFor { create.findViewById<View>(R.id.adPreView).visibility == View.VISIBLE }
        // what the ad-name editor posts back
        LiveEventBus.get("EditResultGoogleAdInfoKey", MutableMap::class.java).post(mutableMapOf("ResultEditInfo" to "Summer candles"))
        idle()
        create.findViewById<View>(R.id.nextButton).performClick()
        val detail = next(create, SettingAdDetailActivity::class.java)

        // The budget screen is launched directly with the Google default budget duration and the
        // creation result key, so its result goes to the shared repository instead of to a calling
        // screen.
        val budget = launch(SettingBudgetDurationActivity::class.java, Intent()
            .putExtra("SettingBudgetDurationTypeKey", SettingBudgetDurationType.google(BudgetDurationModel.defaultGAdBudgetDuration()))
            .putExtra("ResultDataToPreviousPageKey", "ResultDataToPreviousPageKey_Creation")).get()
        // A daily budget of 50, which the smart_shopping request must carry.
        budget.findViewById<EditText>(R.id.budgetTextView).setText("50")
        idle()
        budget.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        // Waits both for the budget request and for the repository's budget to be set, because the
        // confirm step reads it.
        waitFor { server.lastRequest("ads/google/budget") != null && GoogleAdCreateRepository.shared.budget?.budgetDisplay != null }
        val strategy = launch(SettingBidStrategyActivity::class.java,
            Intent().putExtra("ResultDataToPreviousPageKey_Strategy", "ResultBidStrategyToPreviousKey")).get()
        // Confirms the bid strategy with its default choice, which is why no target_roas is sent.
        strategy.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        idle()

        // Confirms on the detail screen opened earlier; the request takes name, budget, strategy
        // and products from the shared repository.
        detail.findViewById<View>(R.id.confirmButton).performClick()
        waitFor { server.lastRequest("ads/google/smart_shopping") != null }
        val sent = server.lastRequest("ads/google/smart_shopping").jsonObject()
        assertEquals("Summer candles", sent.get("name").asString)
        assertEquals(50, sent.get("budget").asInt)
        assertEquals("p1", sent.getAsJsonArray("products")[0].asJsonObject.get("id").asString)
        assertFalse(sent.has("target_roas"))
        // The stored ads now hold gad1 and the new ad.
        assertEquals(2, amy.partObject("google").getAsJsonArray("ads").size())
    }

    @Test
    fun anAdsPerformanceIsShownAndExported() {
        login()
        val list = launch(GoogleAdPerformanceActivity::class.java).get()
        waitFor { texts(list.window.decorView).contains("Spring candles") }
        // Opens the detail directly, with gad1's key and the list-refresh key as extras.
        val detail = launch(GoogleAdDetailActivity::class.java, Intent().putExtra("AdDetailResultKey", "gad1")
            .putExtra("DetailRefreshGoogleAdsListKey", "RefreshGoogleAdsListKey")).get()
        // 340 is gad1's impression count from data, so seeing it shows the metrics have loaded.
        waitFor { texts(detail.window.decorView).contains("340") }
        detail.findViewById<View>(R.id.actionIconView).performClick()
        dialog()!!.getActionButton(DialogAction.POSITIVE).performClick()
        // Confirming the export leads to a dialog whose text contains the account's email, and the
        // export request names gad1.
        waitFor { dialog()?.contentView?.text?.contains("amy@example.com") == true }
        assertEquals("gad1", server.lastRequest("ads/google/export/item_metrics/{adKey}").pathParam("adKey"))
    }

    // ---- rules and error paths ----

    @Test
    fun aCancelledGoogleSignInSendsNothing() {
        login("new@example.com")
        // Fills the repository's merchantCenterModel with the onboarding status the server returns
        // for the new account, blocking until the first value arrives.
        GoogleAdCreateRepository.shared.merchantCenterModel = RxServiceFactory.shared.checkGoogleOnBoardStatus().blockingFirst().result
        val connect = launch(ConnectGoogleActivity::class.java).get()
        connect.findViewById<View>(R.id.connectGoogleButton).performClick()
        shadowOf(connect).receiveResult(shadowOf(connect).nextStartedActivity, Activity.RESULT_CANCELED, Intent())
        idle()
        // A cancelled sign-in leads to no code request, no dialog and no further screen;
        // nextStartedActivity is null because the sign-in intent was already taken above.
        assertNull(server.lastRequest("ads/google/onboard/merchant_center_task"))
        assertNull(dialog())
        assertNull(shadowOf(connect).nextStartedActivity)
    }

    @Test
    fun aWrongPhoneCodeIsRefused() {
        login()
        // Asks the server for an SMS code directly; the first element of the pair is the
        // verification id the screen needs.
        val id = runBlocking { RxServiceFactory.shared.getVerificationCode("SMS") }.first
        val verify = launch(GMCVerifyPhoneActivity::class.java, Intent().putExtra("VerificationIdKey", id)).get()
        val code = amy.partObject("google").getAsJsonObject("phone_verification").get("code").asString
        // Enters a code certain to differ from the issued one: 111111, or 222222 if 111111 is what
        // was issued.
        verify.findViewById<EditText>(R.id.inputTextField).setText(if (code == "111111") "222222" else "111111")
        verify.findViewById<View>(R.id.verifyButton).performClick()
        // The refusal is shown in a dialog whose text starts with this sentence.
        waitFor { dialog()?.contentView?.text?.startsWith("The verification code is incorrect.") == true }
        // The stored flag stays "0".
        assertEquals("0", amy.detail("googleMerchantCenterPhoneVerified"))
    }

    @Test
    fun aTargetReturnBelow100IsRefused() {
        login()
        val strategy = launch(SettingBidStrategyActivity::class.java,
            Intent().putExtra("ResultDataToPreviousPageKey_Strategy", "ResultBidStrategyToPreviousKey")).get()
        // Selects the target-return option and enters 50, below the 100 % floor.
        strategy.findViewById<WidgetRadioButton>(R.id.roasValueView).radioView.performClick()
        strategy.findViewById<EditText>(R.id.roaTextView).setText("50")
        // No waiting is needed: the error dialog is already showing when the click returns, and
        // the screen has not finished.
        strategy.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        assertEquals(strategy.getString(R.string.TXT_Google_Ad_Setting_Bid_Strategy_Target_Return_Error),
            dialog()!!.contentView!!.text.toString())
        assertFalse(strategy.isFinishing)
    }

    @Test
    fun anAdBeyondTheAdCreditOffersATopUp() {
        // Usable credit is set to 10 before login, below the budget of 50.
        amy.partObject("credit").addProperty("usable_amount", 10.0)
        login()
        // Fills the shared repository directly, so SettingAdDetailActivity can be launched on its
        // own; endDatetime -1 is the same value gad1 has for end_time.
        GoogleAdCreateRepository.shared.apply {
            campaignName = "Summer candles"
            budget = BudgetModel(budget = 50, startDatetime = System.currentTimeMillis(), endDatetime = -1)
            bidStrategy = BidStrategyModel()
            selectedProducts.add(ProductModel().apply { itemId = "p1" })
        }
        val detail = launch(SettingAdDetailActivity::class.java).get()
        // Waits for the screen's budget request before confirming.
        waitFor { server.lastRequest("ads/google/budget") != null }
        detail.findViewById<View>(R.id.confirmButton).performClick()
        val topUp = detail.getString(R.string.TXT_Promotion_Top_Up)
        // dialog() accepts only a MaterialDialog, so here any showing dialog whose window contains
        // the top-up text counts.
        waitFor { ShadowDialog.getLatestDialog()?.let { it.isShowing && texts(it.window!!.decorView).contains(topUp) } == true }
        // Unlike the Facebook case, the smart_shopping request is sent, yet no ad is stored: the
        // ads still hold only gad1.
        assertTrue(server.lastRequest("ads/google/smart_shopping") != null)
        assertEquals(1, amy.partObject("google").getAsJsonArray("ads").size())
    }
}
