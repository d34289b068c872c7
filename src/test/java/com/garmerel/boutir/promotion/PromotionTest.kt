/*
 * Covers the marketing hub with its advertising and in-store tabs, promo codes and campaigns, and
 * the plan and quota checks that stop a screen or request from starting. The helpers write
 * straight into the test account in the stub store: coupon appends a coupon record, and plan sets
 * the subscription there. plan also sets it in SubscriptionManager and in App, so the app sees the
 * plan without fetching it. Tests add their data, log in, launch a screen, wait for its load
 * request and drive it. The error tests check the dialog text and that no activity started or no
 * request was recorded.
 */
package com.garmerel.boutir.promotion

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Campaign.CampaignDetailActivity
import com.garmerel.boutir.activity.promotion.Campaign.CampaignListActivity
import com.garmerel.boutir.activity.promotion.CouponInfoNewActivity
import com.garmerel.boutir.activity.promotion.NewPromotionListActivity
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.activity.promotion.widgets.PromotionFeatureCardView
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.SubscriptionManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getFeatureFlag
import com.garmerel.boutir.testing.AppTest
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.custom.InfoSwitchView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jaychang.srv.SimpleRecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.Store

/** Jobs 27, 15 and 16: the marketing hub, promo codes and campaigns, and the rules on the way. */
class PromotionTest : AppTest() {

    /**
     * Looked up on each access, so it reflects the store as it is at that moment.
     */
    private val account get() = server.store().accountByEmail("amy@example.com")

    /** The plan as the app keeps it after get_subscriptions. */
    private fun plan(name: String) {
        account.subscription = Store.subscriptionRecord(name)
        // Wraps the record under a subscription key for saveOrUpdatePlan, then copies the
        // manager's current plan into App.
        SubscriptionManager.shared.saveOrUpdatePlan(JsonObject().apply { add("subscription", account.subscription) })
        App.me.currentSubscription = SubscriptionManager.shared.currentSubscription
    }

    /**
     * Appends a coupon with the given code, marked active and not one-off, to the account's
     * coupons.
     */
    private fun coupon(code: String) = account.partArray("coupons").add(JsonParser.parseString(
        """{"code":"$code","isOneOff":false,"isAbsolute":false,"isActive":true,"validTimeFrom":"1700000000000",
           "validTimeTo":"4100000000000","minAmount":0.0,"paymentOption":0,"itemIds":[],"discountAmount":"10",
           "paymentOptionDict":{"name":"All payment methods","value":0}}"""))

    private fun dialog(): MaterialDialog? = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing }

    /** The hub on its in-store tab, once the coupons (and so the quota) are loaded. */
    private fun inStoreTab(): Pair<PromotionNewActivityV2, View> {
        val hub = launch(PromotionNewActivityV2::class.java).get()
        // Page 1 is the in-store tab; the card there depends on the coupons that get_coupons
        // returns.
        hub.findViewById<ViewPager2>(R.id.promotionViewPager).currentItem = 1
        waitFor { server.lastRequest("get_coupons") != null }
        // The extra idle lets the response be applied to the card before it is returned.
        idle()
        return hub to hub.findViewById<PromotionFeatureCardView>(R.id.promoContainer)
    }

    @Test
    fun theMarketingHubShowsTheAdsAndTheInStoreOffers() {
        login()
        val hub = launch(PromotionNewActivityV2::class.java).get()
        val tabs = hub.findViewById<TabLayout>(R.id.tabLayout)
        // The hub has exactly these two tabs, in this order.
        assertEquals(listOf(hub.getString(R.string.TXT_Promotion_Tab_Advertising), hub.getString(R.string.TXT_Promotion_Tab_In_Store_Promotion)),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        waitFor { texts(hub.window.decorView).contains(hub.getString(R.string.TXT_Promotion_Facebook_Ad_Title)) }

        hub.findViewById<ViewPager2>(R.id.promotionViewPager).currentItem = 1
        waitFor { texts(hub.window.decorView).contains(hub.getString(R.string.TXT_Promotion_Promo_Code_Title)) }
        // The coupon list is requested with hits=1000.
        assertEquals("1000", server.lastRequest("get_coupons").query("hits"))
    }

    @Test
    fun aPromoCodeIsListedOpenedAndSaved() {
        // Enables the promo_code flag in the store before the flags are read.
        account.partArray("feature_flags").add(JsonParser.parseString("""{"name":"promo_code","is_enabled":true}"""))
        coupon("SALE10")
        plan("shop")
        login()
        // Fetches the flags through the app's service for the signed-in account and puts them into
        // ConfigManager before the hub opens.
        ConfigManager.shared.featureFlag = runBlocking { RxServiceFactory.shared.getFeatureFlag(App.me.account!!.accountId) }.result!!.featureFlags
        val (hub, promo) = inStoreTab()
        (promo as PromotionFeatureCardView).viewButtonView.performClick()
        idle()
        val list = next(hub, NewPromotionListActivity::class.java)
        // Codes are matched by suffix, since more text may come before the code.
        waitFor { texts(list.window.decorView).any { it.endsWith("SALE10") } }

        // The first row of the list is the seeded coupon.
        list.findViewById<SimpleRecyclerView>(R.id.recycleView).getChildAt(0).performClick()
        val edit = next(list, CouponInfoNewActivity::class.java)
        // Turning on the usage limit makes the coupon one-off, which is sent as isOneOff=1.
        edit.findViewById<InfoSwitchView>(R.id.usageLimitView).getSwitchView().performClick()
        idle()
        edit.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        waitFor { server.lastRequest("edit_coupon") != null }
        assertEquals("SALE10", server.lastRequest("edit_coupon").query("coupon_code"))
        assertEquals("1", server.lastRequest("edit_coupon").query("isOneOff"))
    }

    @Test
    fun anOngoingCampaignIsListedAndStopped() {
        plan("shop")
        login()
        val now = System.currentTimeMillis()
        // The campaign starts before now and ends after it, so the list treats it as ongoing.
        account.partArray("campaigns").add(JsonParser.parseString(
            """{"id":"cmp9","name":"Spring sale","type":"SelectedMemberDiscountCampaign","type_desc":"Order discount",
               "audience_desc":"All members","detail_desc":"20% off","target_type":"all","discount_amount":0.2,
               "start_datetime":${now - 86_400_000},"end_datetime":${now + 86_400_000},"ctime":$now}"""))
        // The list is launched after the campaign was added, so its first load includes it.
        val list = launch(CampaignListActivity::class.java).get()
        waitFor { texts(list.window.decorView).contains("Spring sale") }

        list.findViewById<View>(R.id.viewDetailButton).performClick()
        val detail = next(list, CampaignDetailActivity::class.java)
        detail.findViewById<View>(R.id.deleteButton).performClick()
        idle()
        // The delete button only opens a confirmation, and its positive action sends the change.
        dialog()!!.getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { server.lastRequest("campaigns/{campaignId}") != null }
        // Stopping is a PUT whose body has terminate set to true, not a DELETE.
        assertEquals("PUT", server.lastRequest("campaigns/{campaignId}").method)
        assertTrue(server.lastRequest("campaigns/{campaignId}").jsonObject().get("terminate").asBoolean)
    }

    // ---- rules and error paths ----

    @Test
    fun facebookAdsAskForAnAdAccountFirst() {
        login()
        val hub = launch(PromotionNewActivityV2::class.java).get()
        waitFor { texts(hub.window.decorView).contains(hub.getString(R.string.TXT_Promotion_Facebook_Ad_Title)) }
        // With no ad account, the create button shows a setup dialog instead of starting a screen.
        hub.findViewById<PromotionFeatureCardView>(R.id.facebookContainer).createView.performClick()
        idle()
        assertTrue(texts(dialog()!!.view).contains(hub.getString(R.string.promotion_fb_setup_message)))
        assertNull(shadowOf(hub).nextStartedActivity)
    }

    @Test
    fun noPromoCodeQuotaLeadsToTheUpgradePrompt() {
        // A coupon exists but no plan is set here, so the create tap meets the quota tip.
        coupon("SALE10")
        login()
        val (hub, promo) = inStoreTab()
        (promo as PromotionFeatureCardView).createView.performClick()
        idle()
        assertTrue(dialog()!!.contentView!!.text.contains(hub.getString(R.string.TXT_APP_Promocode_Check_Quota_Tip)))
        assertNull(shadowOf(hub).nextStartedActivity)
    }

    @Test
    fun aPromoCodeWithoutAName() {
        login()
        // Opens in create mode with a quota of 1, so the empty code is the only check the preview
        // can fail.
        val intent = Intent().putExtra("mode", CouponInfoNewActivity.Mode.Create).putExtra("quota", 1)
        val create: Activity = launch(CouponInfoNewActivity::class.java, intent).get()
        create.findViewById<View>(R.id.previewButton).performClick()
        waitFor { dialog() != null }
        assertEquals(create.getString(R.string.TXT_Promotion_Code_Validation_No_Code_Error), dialog()!!.contentView!!.text.toString())
        // The empty code is refused before add_coupon is sent.
        assertNull(server.lastRequest("add_coupon"))
    }

    @Test
    fun theFreePlanCannotRunCampaigns() {
        // The free plan is set in both the store and the app before the list opens.
        plan("free")
        login()
        val list = launch(CampaignListActivity::class.java).get()
        waitFor { server.lastRequest("campaigns") != null }
        // The toolbar's right text is the create action, and on this plan it shows the upgrade
        // message and starts nothing.
        list.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        idle()
        assertTrue(dialog()!!.contentView!!.text.contains(list.getString(R.string.TXT_POMOTION_More_Coupon_Msg)))
        assertNull(shadowOf(list).nextStartedActivity)
    }
}
