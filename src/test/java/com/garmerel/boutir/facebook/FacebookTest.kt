/*
 * Drives the Facebook ad and Messenger bot screens under Robolectric against the test server,
 * whose store holds the account in data. Each test logs in, launches a screen, clicks views or
 * posts results through LiveEventBus, and follows the activities each screen starts with
 * startedNext. It then asserts on the requests the server recorded or on the account JSON it
 * stores. Facebook sign-in is played by reaching into the screen's FacebookManager by reflection,
 * so facebookLogsIn has to run after the click that registers the login callback. openTheRunningAd
 * and easySettingAdReadyToSubmit build the starting states that both the main tests and the
 * refusal tests reuse.
 */
package com.garmerel.boutir.facebook

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.login.LoginResult
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.AdPerformanceDetailActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.CreateFBAdTypeMenuActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.CreateFacebookAdDetailActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.EasySettingAudienceActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.FacebookAdPerformanceActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.SettingFacebookAdActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.SettingAddItemViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.ConnectFBCreateAcActivity
import com.garmerel.boutir.activity.facebook.ManagerAdAc.SettingAdAccountActivity
import com.garmerel.boutir.activity.facebook.MessengerBot.MessengerBotSetUpReplyActivity
import com.garmerel.boutir.activity.facebook.MessengerBot.SetupMessengerBotActivity
import com.garmerel.boutir.activity.store.models.MessengerBotResponse
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementAddButtonCell
import com.garmerel.boutir.testing.AppTest
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.widget.RefreshRecycleView
import com.garmerel.boutir.widget.dialog.CustomerActionButton
import com.jaychang.srv.SimpleRecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Jobs 21 to 24: linking a Facebook ad account, creating an ad, following its performance and
 * setting up the Messenger bot; then the rules they rest on (ad credit, auto-reply keywords).
 * Facebook's own sign-in is played by handing a token to the callback the screen registers.
 */
class FacebookTest : AppTest() {

    /**
     * One account with 5000 of usable ad credit, one product i1 and one business. That business's
     * page pg1 and pixel px1 are what job21 expects to be posted. The account also has one active
     * dynamic ad fbad-1, named Spring sale, which the performance tests open. job22's credit
     * arithmetic starts from the 5000.
     */
    override val data: String? = """
        {"accounts": [{"email": "amy@example.com", "password": "secret1", "plan": "pro",
          "store": {"store_username": "amysshop", "store_full_name": "Amy's Shop", "currency": "HKD"},
          "credit": {"amount": 5000.0, "reserved_amount": 0.0, "usable_amount": 5000.0},
          "products": [{"item_id": "i1", "item_title": "Lavender candle", "status": "1", "item_currency": "HKD",
            "item_price": "100", "item_photos": ["https://img.example/1.png"], "item_description": "Calm",
            "item_options": [], "category_ids": []}],
          "ads_facebook": {"scope": "ads_management,business_management"},
          "messenger_bots": {"scope": "pages_messaging,pages_manage_metadata"},
          "facebook_businesses": [{"id": "biz1", "name": "Amy Biz",
            "page": {"id": "pg1", "name": "Amy Page", "access_token": "pg-token"},
            "pixel": {"id": "px1", "name": "Amy Pixel"}, "catalog": {"id": "ct1", "name": "Amy Catalog"}}],
          "facebook_ads": [{"key": "fbad-1", "name": "Spring sale", "start_time": 1600000000000, "end_time": -1,
            "ad_type": "dynamic", "campaign": {"daily_budget": 100}, "unread": false,
            "creative": {"items": [{"id": "i1", "name": "Lavender candle", "description": "Calm", "image_url": ""}], "description": ""},
            "ad": {"status": "ACTIVE", "effective_status": "ACTIVE", "ad_review_feedback": "", "preview_shareable_link": ""}}]}]}
    """.trimIndent()


    /** Hands a Facebook login result to the callback that [activity]'s FacebookManager registered. */
    @Suppress("UNCHECKED_CAST")
    private fun facebookLogsIn(activity: Activity, token: String = "fb-user-token") {
        // Reads a field declared on the object's own class by reflection; getDeclaredField does
        // not see inherited fields and throws NoSuchFieldException when the name does not match.
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        // Two levels of private fields are read, so the names facebookManager and callbackManager
        // must match the app's fields exactly.
        val callbackManager = field(field(activity, "facebookManager"), "callbackManager")
        var callbacks: Map<Int, Any> = emptyMap()
        // Polls until at least one callback is registered, copying the map on each try so that
        // later changes to it do not affect the copy being read.
        waitFor { callbacks = HashMap(field(callbackManager, "callbacks") as Map<Int, Any>); callbacks.isNotEmpty() }
        // Takes the last entry in the copied map's iteration order, which is the only one when a
        // single callback is registered; the FacebookCallback itself is held in its field named
        // val$callback.
        val callback = field(callbacks.values.last(), "val\$callback") as FacebookCallback<LoginResult>
        // Only the token string matters to the tests: it is what they later find as
        // facebook_access_token, while the permission and date arguments are left null.
        val accessToken = AccessToken(token, "000000000000000", "fb-user-1", null, null, null, null, null, null, null)
        // Calls onSuccess on the main thread, and idle() then lets the requests and activity
        // starts it triggers run before the caller checks them.
        activity.runOnUiThread { callback.onSuccess(LoginResult(accessToken, emptySet(), emptySet())) }
        idle()
    }

    /** Logs in, opens the ad list and taps the running ad: its performance detail, loaded. */
    private fun openTheRunningAd(): Activity {
        login()
        val list = launch(FacebookAdPerformanceActivity::class.java).get()
        // The list loads asynchronously; waiting until the ad's name is shown ensures the rows
        // exist before they are read.
        waitFor { texts(list.window.decorView).contains("Spring sale") }
        // The rows sit in the list's first fragment rather than the activity layout, so the
        // RefreshRecycleView is looked up inside that fragment's view.
        val rows = (list as FragmentActivity).supportFragmentManager.fragments.first().requireView()
            .findViewById<RefreshRecycleView>(R.id.refreshContainerView).recyclerView
        // Calls the first cell's click listener with that cell's own item, opening the detail for
        // fbad-1, the only ad in data.
        rows.allCells[0].onCellClickListener.onCellClicked(rows.allCells[0].item)
        val detail = startedNext(list, AdPerformanceDetailActivity::class.java)
        // The server records requests under the path template with {adKey}, so the detail counts
        // as loaded once its fetch of the ad shows up.
        waitFor { server.lastRequest("ads/facebook/ad/{adKey}") != null }
        idle()
        return detail
    }

    /**
     * The last POST to path, or null if there is none; a GET or other method on the same path does
     * not count.
     */
    private fun posted(path: String) = server.requests(path).lastOrNull { it.method == "POST" }

    /**
     * Only a MaterialDialog that is still showing is returned; a dismissed dialog or one of
     * another type gives null, so tests can wait for it to become non-null.
     */
    private fun dialog(): MaterialDialog? = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing }

    private fun <T : Activity> startedNext(from: Activity, type: Class<T>): T {
        // Polls until the next started intent targets type; peeking leaves that intent in place
        // for next.
        waitFor { shadowOf(from).peekNextStartedActivity()?.component?.className == type.name }
        return next(from, type)
    }

    @Test
    fun job21_linksTheFacebookAdAccountOfTheChosenBusiness() {
        login()
        val connect = launch(ConnectFBCreateAcActivity::class.java).get()
        // This click registers the login callback, so it must come before facebookLogsIn.
        connect.findViewById<View>(R.id.connectFacebookButton).performClick()
        facebookLogsIn(connect)
        val setting = startedNext(connect, SettingAdAccountActivity::class.java)
        // The token from the played login is what the settings screen sends when it fetches the
        // businesses.
        assertEquals("fb-user-token", server.lastRequest("ads/facebook/ad_account/business")!!.param("facebook_access_token"))

        setting.findViewById<View>(R.id.businessManagerView).performClick()
        idle()
        // The business picker opens as a dialog, and its first row is biz1 from data.
        val businesses = ShadowDialog.getLatestDialog().findViewById<SimpleRecyclerView>(R.id.facebookBusinessRecyclerView)
        val first = businesses.allCells[0]
        first.onCellClickListener.onCellClicked(first.item)
        // Waits until the chosen business's page name is shown; until a business is chosen the
        // connect button stays disabled, as anAdAccountWaitsForAChosenBusiness checks.
        waitFor { setting.findViewById<TextView>(R.id.facebookPageView).text == "Amy Page" }
        setting.findViewById<View>(R.id.connectButton).performClick()

        waitFor { posted("ads/facebook/ad_account") != null }
        val sent = posted("ads/facebook/ad_account")!!
        // The posted ids are the business, page and pixel of biz1 in data.
        assertEquals("biz1", sent.param("regular_business_manager_id"))
        assertEquals("pg1", sent.param("primary_page_id"))
        assertEquals("px1", sent.param("fb_pixel"))
    }

    /** From the ad-type menu through the easy setting to the ad settings, with the budget the budget screen gives back. */
    private fun easySettingAdReadyToSubmit(): SettingFacebookAdActivity {
        login()
        // Gives the stored account an ad account with primary page pg1 before any screen opens, so
        // the ad flow finds a linked account.
        server.store().accountByEmail("amy@example.com").partObject("ads_facebook")
            .add("ad_account", com.google.gson.JsonParser.parseString("""{"primary_page_id": "pg1"}"""))
        val menu = launch(CreateFBAdTypeMenuActivity::class.java).get()
        // The easy-setting button is looked up repeatedly until the menu's layout holds it.
        waitFor { menu.findViewById<View>(R.id.easySettingButton) != null }
        menu.findViewById<View>(R.id.easySettingButton).performClick()
        idle()
        // the easy-setting explanation: its one action button goes on
        all(ShadowDialog.getLatestDialog().window!!.decorView).first { it is CustomerActionButton }.performClick()
        val detail = startedNext(menu, CreateFacebookAdDetailActivity::class.java)
        // The detail needs both the default content and the account's items before it can build an
        // ad.
        waitFor { server.lastRequest("ads/facebook/default_content") != null && server.lastRequest("get_simple_account_items") != null }
        idle()
        // the description, as its edit screen gives it back
        LiveEventBus.get("EditResultAdInfoKey", Map::class.java)
            .post(hashMapOf("ResultEditInfo" to "Calm candles", "ResultEditInfoType" to "editAdDesc"))
        idle()
        detail.findViewById<View>(R.id.createAdButton).performClick()
        val setting = startedNext(detail, SettingFacebookAdActivity::class.java)
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        val day = 24L * 3600 * 1000
        val start = System.currentTimeMillis() + day
        // The ad starts tomorrow and runs 7 days at a daily budget of 150, which is the 150 × 7 =
        // 1050 that job22 expects to leave the credit.
        LiveEventBus.get("EditResultBudgetAndDateKey", BudgetModel::class.java).post(BudgetModel(150, start, start + 7 * day))
        // The settings screen asks the server about the budget once it receives one.
        waitFor { server.lastRequest("ads/facebook/budget") != null }
        idle()
        // the audience: the easy-setting audience screen, saved as it opens
        val rows = setting.findViewById<SimpleRecyclerView>(R.id.recycleView)
        (rows.allCells.first { it is SettingAddItemViewCell } as SettingAddItemViewCell).addItemCallBack!!.invoke()
        val audience = startedNext(setting, EasySettingAudienceActivity::class.java)
        waitFor { server.lastRequest("ads/facebook/easy_settings_target_audience") != null }
        idle()
        audience.findViewById<View>(R.id.rightItem).performClick()
        idle()
        // Returns the settings screen with content, budget and audience set but with
        // createAdButton not yet clicked, so callers can change the stored credit first.
        return setting
    }

    /**
     * Yields v and then all its descendants depth-first, each parent before its children; used to
     * find a button by type inside a dialog's window.
     */
    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    @Test
    fun job22_createsAnEasySettingAdPaidFromTheAdCredit() {
        val setting = easySettingAdReadyToSubmit()
        setting.findViewById<View>(R.id.createAdButton).performClick()

        waitFor { server.lastRequest("ads/facebook/easy_settings") != null }
        val sent = server.lastRequest("ads/facebook/easy_settings")!!.jsonObject()
        // The budget sent is the daily 150 from the BudgetModel.
        assertEquals(150, sent["budget"].asInt)
        // The ad carries i1, the account's only product.
        assertEquals("i1", sent.getAsJsonArray("products")[0].asJsonObject["id"].asString)
        val credit = server.store().accountByEmail("amy@example.com").partObject("credit")
        // 5000 usable minus 150 a day for 7 days leaves 3950; the 0.001 tolerance absorbs
        // floating-point error.
        assertEquals(5000.0 - 150 * 7, credit["usable_amount"].asDouble, 0.001)
    }

    @Test
    fun job23_stopsARunningAdFromItsPerformance() {
        val detail = openTheRunningAd()

        detail.findViewById<View>(R.id.stopAdButton).performClick()
        // okButton confirms the stop, while aCancelledStopLeavesTheAdRunning takes otherButton
        // instead.
        dialog()!!.view.findViewById<View>(R.id.okButton).performClick()
        waitFor { server.lastRequest("ads/facebook/ad/{adKey}/stop") != null }
        // The key in the stop path must be that of fbad-1, the ad that was opened.
        assertEquals("fbad-1", server.lastRequest("ads/facebook/ad/{adKey}/stop")!!.pathParam("adKey"))
    }

    @Test
    fun job24_connectsTheMessengerBotWithTheFacebookLogin() {
        login()
        // The scope the bot needs reaches the screen through the intent; the first argument is
        // left null.
        val response = MessengerBotResponse(null, scope = "pages_messaging,pages_manage_metadata")
        val setup = launch(SetupMessengerBotActivity::class.java, Intent().putExtra("messengerBotResponse", response)).get()
        setup.findViewById<View>(R.id.loginButton).performClick()
        // Uses a token different from the ad-account tests, so the assertion below can only match
        // this login.
        facebookLogsIn(setup, "fb-page-admin")

        waitFor { posted("messenger_bots") != null }
        assertEquals("fb-page-admin", posted("messenger_bots")!!.param("facebook_access_token"))
        // After the POST, the stored account holds a messenger_bot whose status is active.
        assertEquals("active", server.store().accountByEmail("amy@example.com").partObject("messenger_bots")
            .getAsJsonObject("messenger_bot")["status"].asString)
    }

    // ---- rules and error paths ----

    @Test
    fun anAdAccountWaitsForAChosenBusiness() {
        login()
        val connect = launch(ConnectFBCreateAcActivity::class.java).get()
        connect.findViewById<View>(R.id.connectFacebookButton).performClick()
        facebookLogsIn(connect)
        val setting = startedNext(connect, SettingAdAccountActivity::class.java)
        waitFor { server.lastRequest("ads/facebook/ad_account/business") != null }
        idle()
        // With no business chosen, the connect button stays disabled and no ad-account POST is
        // made.
        assertFalse(setting.findViewById<View>(R.id.connectButton).isEnabled)
        assertNull(posted("ads/facebook/ad_account"))
    }

    @Test
    fun aCancelledStopLeavesTheAdRunning() {
        val detail = openTheRunningAd()

        detail.findViewById<View>(R.id.stopAdButton).performClick()
        dialog()!!.view.findViewById<View>(R.id.otherButton).performClick()
        idle()
        // Cancelling sends no stop request at all.
        assertNull(server.lastRequest("ads/facebook/ad/{adKey}/stop"))
    }

    @Test
    fun anAdBeyondTheAdCreditIsRefusedAndOffersATopUp() {
        val setting = easySettingAdReadyToSubmit()
        // Usable credit is lowered to 100 after setup, below the 1050 this ad costs.
        server.store().accountByEmail("amy@example.com").partObject("credit").addProperty("usable_amount", 100.0)
        setting.findViewById<View>(R.id.createAdButton).performClick()

        val topUp = setting.getString(R.string.TXT_Promotion_Top_Up)
        // Waits for a showing dialog whose text includes the top-up label.
        waitFor { dialog()?.let { texts(it.view).contains(topUp) } == true }
        // Exactly one submission was made, and the stored ads still hold only fbad-1 from data.
        assertEquals(1, server.requests("ads/facebook/easy_settings").size)
        assertEquals(1, server.store().accountByEmail("amy@example.com").partArray("facebook_ads").size())
    }

    @Test
    fun anAutoReplyWithoutKeywordsIsNotSent() {
        login()
        val reply = launch(MessengerBotSetUpReplyActivity::class.java).get()
        val rows = reply.findViewById<RefreshRecycleView>(R.id.recyclerView).recyclerView
        // the "add a reply" row adds an empty reply
        (rows.allCells.last() as OfferRequirementAddButtonCell).buttonCallBack!!.invoke()
        idle()
        // Submitting with the empty reply is expected to show a hint rather than post.
        reply.findViewById<View>(R.id.setUpReplyButton).performClick()

        waitFor { dialog() != null }
        // The hint is the string resource with its index placeholder filled with "1".
        val hint = reply.getString(R.string.TXT_Facebook_Messenger_Bot_Keyword_Empty_Checking_Hint).inject(mapOf("index" to "1"))
        // The dialog's texts are passed as the failure message, so a mismatch shows what the
        // dialog did say.
        assertTrue(texts(dialog()!!.view).toString(), texts(dialog()!!.view).contains(hint))
        assertNull(server.lastRequest("messenger_bots/instances"))
    }
}
