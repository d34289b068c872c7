/*
 * Covers the order screens: the order tab of HomeActivity and its status filter, an order's
 * details with payment confirmation, review replies, and the checks that refuse a request. The
 * order helper parses one stored order into an OrderModel and runs onConversionData, giving the
 * details and edit screens the same model the list would pass them. orderTab opens the home screen
 * on its order tab and waits for get_orders before returning that tab's view. Each error-path test
 * checks the dialog text and that the server recorded no matching request.
 */
package com.garmerel.boutir.orders

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.order.EditDescriptionActivity
import com.garmerel.boutir.activity.order.EditOrderDetailCustomerInfoActivity
import com.garmerel.boutir.activity.order.OrderDetailsActivity
import com.garmerel.boutir.activity.order.OrderFilterNewActivity
import com.garmerel.boutir.activity.order.OrderListFragment
import com.garmerel.boutir.activity.order.ReviewActivity
import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.testing.AppTest
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.google.gson.Gson
import com.jaychang.srv.SimpleRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Jobs 10-12: orders (list, filter, export), an order's details, the store's reviews. */
class OrdersTest : AppTest() {

    /**
     * Clicks, then idles, so the click's queued work has run before the next assertion.
     */
    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Returns the latest MaterialDialog only while it is still showing; a dismissed dialog reads
     * as null.
     */
    private fun dialog(): MaterialDialog? = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing }

    /** The order as the list hands it to the details screen. */
    private fun order(id: String): OrderModel = Gson().fromJson(
        server.store().buyerData("orders", null).first { it.get("id").asString == id }, OrderModel::class.java
    ).apply { onConversionData() }

    /** HomeActivity with its order tab (tab 1) shown; the tab's view. */
    private fun orderTab(): Pair<HomeActivity, View> {
        val home = launch(HomeActivity::class.java).get()
        // Moving the pager to page 1 is what brings the order list fragment into view.
        home.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        // Waiting for get_orders ensures the list has asked for data before its view is looked up.
        waitFor { server.lastRequest("get_orders") != null }
        // The fragment is found by type among those the activity holds; requireView throws if its
        // view has not been created yet.
        return home to home.supportFragmentManager.fragments.first { it is OrderListFragment }.requireView()
    }

    @Test
    fun theOrderListShowsTheOrdersAndAFilterAsksForThatStatus() {
        login()
        val (home, tab) = orderTab()
        // The list shows totals as the currency code followed by two decimals.
        waitFor { texts(tab).contains("HKD 100.00") }
        assertTrue(texts(tab).contains("Ben Lee"))

        // The filter button lives inside the fragment, so the started activity is recorded on
        // home.
        tab.findViewById<View>(R.id.filterButton).performClick()
        val filter = next(home, OrderFilterNewActivity::class.java)
        filter.tap(R.id.statusPendingForBackTransfer)
        filter.tap(R.id.doneButton)
        // Choosing pending-for-back-transfer makes the list reload with status=3 in the get_orders
        // query.
        waitFor { server.lastRequest("get_orders").query("status") == "3" }
    }

    @Test
    fun confirmingThePaymentSendsTheNewStatus() {
        login()
        // The details screen is given both the model and its id, under the ORDERINFO and ORDERID
        // keys.
        val intent = Intent().putExtra("ORDERINFO", order("ord1")).putExtra("ORDERID", "ord1")
        val details = launch(OrderDetailsActivity::class.java, intent).get()
        // Waits for both the order fetch and rows in the recycler before tapping the mark button.
        waitFor { server.lastRequest("orders/{orderId}") != null && details.findViewById<SimpleRecyclerView>(R.id.recyclerView).itemCount > 0 }
        details.tap(R.id.orderMarkButton)
        // The tap opens a confirmation dialog, and only its positive button sends the change.
        dialog()!!.getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { server.lastRequest("change_order_status") != null }
        // Confirming payment sends status 0 together with the order's id as query parameters.
        assertEquals("0", server.lastRequest("change_order_status").query("status"))
        assertEquals("ord1", server.lastRequest("change_order_status").query("order_id"))
    }

    @Test
    fun aReplyToAReviewIsSent() {
        login()
        val reviews = launch(ReviewActivity::class.java).get()
        waitFor { texts(reviews.window.decorView).contains("Smells lovely!") }
        // findViewById returns the first replyButton in the layout, which is the reply button of
        // the first listed review.
        reviews.tap(R.id.replyButton)
        val edit = next(reviews, EditDescriptionActivity::class.java)
        edit.findViewById<EditText>(R.id.editTextView).setText("Thank you!")
        // Saving is the toolbar's right text, not a button in the layout.
        edit.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        waitFor { server.lastRequest("review_reply") != null }
        // The reply request carries the id of the review that was tapped and the typed comment as
        // form parameters.
        assertEquals("rev1", server.lastRequest("review_reply").param("review_id"))
        assertEquals("Thank you!", server.lastRequest("review_reply").param("comment"))
    }

    // ---- rules and error paths ----

    @Test
    fun exportOnTheFreePlanMeetsTheUpgradePrompt() {
        login()
        val (home, tab) = orderTab()
        // Export checks the plan on tap, so idle is enough before reading the dialog.
        tab.findViewById<View>(R.id.exportView).performClick()
        idle()
        assertEquals(home.getString(R.string.TXT_SUBSCRIPTION_ORDER_EXPORT), dialog()?.contentView?.text?.toString())
        // The plan prompt replaces the export, so exportOrders is never called.
        assertNull(server.lastRequest("exportOrders"))
    }

    @Test
    fun anEmptyCustomerNameIsRefused() {
        login()
        val intent = Intent().putExtra(EditOrderDetailCustomerInfoActivity.EditOrderKey, order("ord1"))
        val edit = launch(EditOrderDetailCustomerInfoActivity::class.java, intent).get()
        // Only the receiver name is cleared; the other fields keep the order's values, so this is
        // the one failing check.
        edit.findViewById<InfoEditTextView>(R.id.editReceiverNameView).setContent("")
        edit.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        idle()
        // Calling toString on a null text gives the string "null", so a missing dialog fails
        // startsWith rather than throwing.
        assertTrue(dialog()?.contentView?.text.toString().startsWith(edit.getString(R.string.TXT_APP_Msg_input_field)))
        assertNull(server.lastRequest("orders/{orderId}"))
    }

    @Test
    fun anEmptyReplyIsRefused() {
        login()
        val intent = Intent().putExtra(EditDescriptionActivity.REVIEWIDKEY, "rev1")
        val edit = launch(EditDescriptionActivity::class.java, intent).get()
        // The reply text is left empty, so the save tap should only warn.
        edit.findViewById<NToolbar>(R.id.toolbar).rightTextView.performClick()
        idle()
        assertTrue(dialog()?.contentView?.text.toString().startsWith(edit.getString(R.string.TXT_APP_Msg_input_field)))
        assertNull(server.lastRequest("review_reply"))
    }
}
