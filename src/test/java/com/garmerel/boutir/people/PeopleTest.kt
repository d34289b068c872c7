/*
 * Covers the customer tab of HomeActivity: listing customers and opening one's details on a paid
 * plan, the upgrade panel on the free plan, and the number check in the spending filter. plan
 * writes a subscription record into the stub store, and the tests call it before login. peopleTab
 * waits until subscriptions have been fetched and isShopPlanUp matches the expected plan. Only
 * then does it switch to page 3, so the fragment is built with the right plan in force.
 */
package com.garmerel.boutir.people

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.people.PeopleHomeFilterActivity
import com.garmerel.boutir.activity.people.PeopleHomeFragment
import com.garmerel.boutir.activity.people.PeopleMemberDetailsActivity
import com.garmerel.boutir.activity.people.models.CommonFilterModel
import com.garmerel.boutir.manager.isShopPlanUp
import com.garmerel.boutir.testing.AppTest
import com.garmerel.boutir.widget.RefreshRecycleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import stubserver.Store

/** Job 13: customers, their details and purchase history, and the rules on the way. */
class PeopleTest : AppTest() {

    private fun plan(name: String) {
        // Replaces the stored subscription of the test account with the record built for the named
        // plan.
        server.store().accountByEmail("amy@example.com").subscription = Store.subscriptionRecord(name)
    }

    /** HomeActivity with its people tab (tab 3) shown, once the plan is known; the tab's view. */
    private fun peopleTab(paid: Boolean): Pair<HomeActivity, View> {
        val home = launch(HomeActivity::class.java).get()
        // Both conditions are needed, because the request can be recorded before the app has
        // applied the plan it returned.
        waitFor { server.lastRequest("get_subscriptions") != null && isShopPlanUp() == paid }
        home.findViewById<ViewPager>(R.id.viewPager).currentItem = 3
        idle()
        return home to home.supportFragmentManager.fragments.first { it is PeopleHomeFragment }.requireView()
    }

    /**
     * Searches only the rows currently laid out as children; first throws if no row shows the
     * text.
     */
    private fun RecyclerView.rowWith(text: String): View =
        (0 until childCount).map { getChildAt(it) }.first { texts(it).contains(text) }

    @Test
    fun theCustomerListOpensACustomersDetails() {
        plan("shop")
        login()
        val (home, tab) = peopleTab(paid = true)
        waitFor { texts(tab).contains("Cara Wong") }
        assertTrue(texts(tab).contains("Ben Lee"))

        // The whole row is clicked, which opens the customer's details screen.
        tab.findViewById<RefreshRecycleView>(R.id.recyclerBaseView).recyclerView.rowWith("Ben Lee").performClick()
        val details = next(home, PeopleMemberDetailsActivity::class.java)
        waitFor { texts(details.window.decorView).contains("Ben Lee") }
        // The details request asks for purchase history with 1 and puts the customer id in the
        // path.
        assertEquals("1", server.lastRequest("people/{id}").query("purchase_history"))
        assertEquals("cus1", server.lastRequest("people/{id}").pathParam("id"))
    }

    // ---- rules and error paths ----

    @Test
    fun theFreePlanMeetsTheUpgradePrompt() {
        login()
        val (_, tab) = peopleTab(paid = false)
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.upsellBaseView).visibility)
        // On the free plan the upsell panel shows instead of the list, and the customer list is
        // never requested.
        assertNull(server.lastRequest("people"))
    }

    @Test
    fun aSpendingThatIsNotANumberIsRefused() {
        login()
        val intent = Intent().putExtra(PeopleHomeFilterActivity.SELECTEDFILTERMODEL, CommonFilterModel.defaultFilter())
        val filter: Activity = launch(PeopleHomeFilterActivity::class.java, intent).get()
        waitFor { filter.findViewById<EditText>(R.id.editSpending) != null }
        filter.findViewById<EditText>(R.id.editSpending).setText("ten")
        // Advances the main looper clock by 100 ms before tapping Done, so that tasks posted with
        // a delay of up to 100 ms have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        filter.findViewById<View>(R.id.doneButton).performClick()
        idle()
        // Unlike the other test files' helpers, this reads the latest dialog whether or not it is
        // still showing.
        val shown = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.contentView?.text?.toString()
        assertEquals(filter.getString(R.string.TXT_Change_ShippingFee_Error_Title), shown)
        // The filter stays open after refusing the value.
        assertTrue(!filter.isFinishing)
    }
}
