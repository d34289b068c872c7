/*
 * Robolectric tests that drive the store screens against the in-process backend, seeded by the
 * JSON below with one free-plan account and one tip. Each test logs in, opens a screen directly or
 * follows the intent a screen started, fills fields and taps the toolbar's save. It then asserts
 * on what the backend recorded: the last request's parameters, the account's stored details, or
 * the text of the dialog that is showing. The tests that need another plan call plan() before
 * login(), so the signed-in account already carries that subscription. The `server` from AppTest
 * is started fresh for each test.
 */
package com.garmerel.boutir.store

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.store.HomePageFragment
import com.garmerel.boutir.activity.store.StoreEditActivity
import com.garmerel.boutir.activity.store.TierSetting.AddTierLevelActivity
import com.garmerel.boutir.activity.store.TierSetting.TierMemberShipActivity
import com.garmerel.boutir.activity.store.firework.ConnectFireworkActivity
import com.garmerel.boutir.activity.store.firework.FireWorkSetupActivity
import com.garmerel.boutir.activity.store.firework.FireworkTemplateActivity
import com.garmerel.boutir.activity.store.ga.GaIdNewActivity
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.testing.AppTest
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.RefreshRecycleView
import com.garmerel.boutir.widget.custom.InfoIconEditTextView
import com.garmerel.boutir.widget.custom.InfoSwitchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.Store

/**
 * Jobs 4, 14, 17 and 26: the home dashboard, membership tiers, the store settings (with the
 * Google Analytics id) and the Firework link.
 */
class StoreTest : AppTest() {

    /**
     * Inline JSON replaces the shared data file. The account is on the "free" plan unless a test
     * calls plan(). Its store already has one tier level, "Gold", and one Firework channel and
     * layout, and there is a single tip for the dashboard's list.
     */
    override val data: String? = """
        {"accounts": [{"email": "amy@example.com", "password": "secret1", "plan": "free",
          "store": {"store_username": "amysshop", "store_full_name": "Amy's Shop", "currency": "HKD",
            "language": "en", "full_name": "Amy Chan",
            "store_customization": {"customer_tiers": {"is_activated": true, "mode": "accumulated_purchase",
              "activation_time": 1630000000, "levels": [{"id": "t1", "display_name": "Gold",
              "required_spending_amount": "1000.0", "count": 0}]}}},
          "firework": {"channels": [{"channel_username": "amy", "displayName": "Amy's channel"}],
            "layouts": [{"path": "", "displayName": "Grid"}]}}],
         "tips": [{"title": "Sell more with photos", "url": "https://tips.example/photos",
           "summary": "Good photos sell", "category": "Selling"}]}
    """.trimIndent()


    /**
     * Swaps the seeded account's subscription record on the backend, so it affects only what the
     * app reads afterwards.
     */
    private fun plan(name: String) {
        server.store().accountByEmail("amy@example.com").subscription = Store.subscriptionRecord(name)
    }

    /**
     * Returns null when the latest dialog is not a MaterialDialog or has been dismissed, so a test
     * that expects a message fails on a null comparison instead of a cast error.
     */
    private fun dialog(): MaterialDialog? = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing }

    /**
     * Idling right after the click lets a validation dialog, or a request started on the main
     * looper, appear before the caller asserts.
     */
    private fun NToolbar.save() {
        rightTextView.performClick()
        idle()
    }

    /** Lets a text field's debounced stream (500 ms on Rx's own clock) deliver. */
    private fun settle() {
        // Rx's debounce runs on real time, so idling the looper alone would not release it. 700 ms
        // leaves 200 ms past the 500 ms window, and the idle then runs what was posted to the main
        // thread.
        Thread.sleep(700)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** HomeActivity on its first tab, the dashboard, once its list is filled; the tab's view. */
    private fun dashboard(): Pair<HomeActivity, View> {
        // The fragment's view is looked up again on each check because the fragment may not exist
        // yet when waiting starts. The `&&` in waitFor evaluates tab() only after the tips request
        // was seen.
        val home = launch(HomeActivity::class.java).get()
        val tab = { home.supportFragmentManager.fragments.first { it is HomePageFragment }.requireView() }
        waitFor { server.lastRequest("get_tips") != null && texts(tab()).contains("Amy's Shop") }
        return home to tab()
    }

    /** The dashboard's view of [id], once the list is scrolled to the cell that holds it. */
    private fun View.cellView(id: Int): View {
        // Only cells bound on screen are in the view tree, so a cell lower down must be scrolled
        // into place before findViewById can see it.
        val list = findViewById<RefreshRecycleView>(R.id.refreshContainerView).recyclerView as RecyclerView
        // The list is searched first and scrolled afterwards. For 3 items it checks, scrolls to 0,
        // checks, scrolls to 1, checks, scrolls to 2, and the return after the loop makes the last
        // check.
        for (position in 0 until list.adapter!!.itemCount) {
            findViewById<View>(id)?.let { return it }
            list.scrollToPosition(position)
            idle()
        }
        return findViewById(id)
    }

    /** Every screen [from] started, in order. */
    private fun started(from: android.app.Activity): List<String> =
        generateSequence { shadowOf(from).nextStartedActivity }.map { it.component!!.className }.toList()

    @Test
    fun theDashboardShowsTheStoreAndTheTips() {
        plan("shop")
        login()
        val (_, tab) = dashboard()
        val list = tab.findViewById<RefreshRecycleView>(R.id.refreshContainerView).recyclerView as RecyclerView
        // Scrolling to the last item binds the tip's cell, whose text the wait then looks for.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitFor { texts(tab).contains("Sell more with photos") }
        // The dashboard must have asked for store details with this flag set to "0" for the shop
        // plan.
        assertEquals("0", server.lastRequest("get_store_details").param("hide_last_7_days_performance"))
    }

    @Test
    fun theStoreNameIsSaved() {
        login()
        val edit = launch(StoreEditActivity::class.java).get()
        edit.findViewById<EditText>(R.id.storeNameView).setText("Amy's Candles")
        edit.findViewById<NToolbar>(R.id.toolbar).save()
        waitFor { edit.isFinishing }
        assertEquals("Amy's Candles", server.lastRequest("set_store_details").param("store_full_name"))
        // Checks both that the request was sent and that the backend stored the new name.
        assertEquals("Amy's Candles", server.store().accountByEmail("amy@example.com").detail("store_full_name"))
    }

    @Test
    fun aTierLevelIsAdded() {
        plan("plus")
        login()
        val tiers = launch(TierMemberShipActivity::class.java).get()
        // "Gold" comes from the seeded customer_tiers levels.
        assertTrue(texts(tiers.window.decorView).contains("Gold"))
        tiers.findViewById<View>(R.id.addButton).performClick()
        val add = next(tiers, AddTierLevelActivity::class.java)
        add.findViewById<EditText>(R.id.editTierName).setText("Platinum")
        add.findViewById<EditText>(R.id.editTierSpending).setText("5000")
        // The name and spending fields feed the activity through the debounced stream, so save
        // would see stale values without this pause.
        settle()
        add.findViewById<NToolbar>(R.id.toolbar).save()
        // Saving first shows a confirmation dialog, and the request goes out only after its done
        // button is tapped.
        dialog()!!.view.findViewById<View>(R.id.doneButton).performClick()
        waitFor { server.lastRequest("customer_tiers/levels") != null }
        assertEquals("Platinum", server.lastRequest("customer_tiers/levels").param("display_name"))
        // The "5000" typed in is sent as "5000.0".
        assertEquals("5000.0", server.lastRequest("customer_tiers/levels").param("required_spending_amount"))
    }

    @Test
    fun fireworkSetUpOpensTheConnectPage() {
        login()
        val setup = launch(FireWorkSetupActivity::class.java).get()
        waitFor { server.lastRequest("get_fireworktv_connect_url") != null }
        // The settle gives the connect URL, fetched in the background, time to reach the activity
        // before the button is tapped.
        settle()
        setup.findViewById<View>(R.id.setupNowButton).performClick()
        val connect = next(setup, ConnectFireworkActivity::class.java)
        val web = connect.findViewById<LinearLayout>(R.id.containerView).getChildAt(0) as WebView
        val token = server.lastRequest("get_fireworktv_connect_url").token()
        // The page must load the backend's connect path carrying the same access token that the
        // earlier request sent.
        assertEquals(server.url() + "/webviews/fireworktv/connect?access_token=" + token, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun theGoogleAnalyticsIdIsLinkedFromTheDashboard() {
        plan("shop")
        login()
        val (home, tab) = dashboard()
        (tab.cellView(R.id.linkGaSwitch) as InfoSwitchView).getSwitchView().isChecked = true
        idle()
        // The switch may start other screens before GaIdNewActivity, so the queue is searched for
        // it instead of taking the next one with next().
        val ga = generateSequence { shadowOf(home).nextStartedActivity }
                .first { it.component!!.className == GaIdNewActivity::class.java.name }
                .let { org.robolectric.Robolectric.buildActivity(GaIdNewActivity::class.java, it).setup().get() }
        ga.findViewById<InfoIconEditTextView>(R.id.gaIdView).setContent("G-ABC123")
        ga.findViewById<NToolbar>(R.id.toolbar).save()
        waitFor { ga.isFinishing }
        assertEquals("G-ABC123", server.lastRequest("set_store_details").param("ga_id"))
    }

    // ---- rules and error paths ----

    @Test
    fun theFreePlanMeetsTheUpgradePromptOnTheDashboard() {
        login()
        val (home, tab) = dashboard()
        (tab.cellView(R.id.newThemeSwitch) as InfoSwitchView).getSwitchView().isChecked = true
        idle()
        assertEquals(home.getString(R.string.TXT_SUBSCRIPTION_NEW_THEME), dialog()?.contentView?.text?.toString())
        // The prompt must appear without the subscription web page being opened on its own.
        assertTrue(SubscriptionWebActivity::class.java.name !in started(home))
    }

    @Test
    fun aStoreWithoutANameIsRefused() {
        login()
        val edit = launch(StoreEditActivity::class.java).get()
        edit.findViewById<EditText>(R.id.storeNameView).setText("")
        edit.findViewById<NToolbar>(R.id.toolbar).save()
        // The message is the input-field prompt, a space, then the field's name.
        assertEquals(edit.getString(R.string.TXT_APP_Msg_input_field) + " " + edit.getString(R.string.TXT_STORE_Store_name),
                dialog()?.contentView?.text?.toString())
        // Validation stops the save before any request is sent.
        assertNull(server.lastRequest("set_store_details"))
    }

    @Test
    fun aTierWithoutANameIsRefused() {
        plan("plus")
        login()
        val add = launch(AddTierLevelActivity::class.java).get()
        add.findViewById<EditText>(R.id.editTierSpending).setText("5000")
        settle()
        add.findViewById<NToolbar>(R.id.toolbar).save()
        // The tier screen builds its message with " : " and ends it with the literal " [699] ".
        assertEquals(add.getString(R.string.TXT_APP_Msg_input_field) + " : " + add.getString(R.string.TXT_Store_Tier_Name) + " [699] ",
                dialog()?.contentView?.text?.toString())
        assertNull(server.lastRequest("customer_tiers/levels"))
    }

    @Test
    fun fireworkSettingsBeforeConnectingAskToConnect() {
        login()
        val template = launch(FireworkTemplateActivity::class.java).get()
        // The dialog appears only after the screen has checked the connection in the background,
        // so the test waits for it.
        waitFor { dialog() != null }
        assertEquals("Please connect your Firework account first [440]", dialog()?.contentView?.text?.toString())
        // The account has never connected, so the screen must not request the Firework user.
        assertNull(server.lastRequest("fireworktv/user"))
        assertTrue(template.isFinishing.not())
    }

    @Test
    fun aGoogleAnalyticsIdInAnotherFormatIsRefused() {
        plan("shop")
        login()
        val ga = launch(GaIdNewActivity::class.java).get()
        // "G-ABC123" is accepted in the linking test, while this value without that form is
        // refused.
        ga.findViewById<InfoIconEditTextView>(R.id.gaIdView).setContent("12345")
        ga.findViewById<NToolbar>(R.id.toolbar).save()
        assertEquals(ga.getString(R.string.TXT_GA_INVALID_FORMAT), dialog()?.contentView?.text?.toString())
        assertNull(server.lastRequest("set_store_details"))
    }
}
