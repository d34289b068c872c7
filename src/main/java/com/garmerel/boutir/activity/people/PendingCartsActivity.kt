/*
 * Shows a paged list of pending carts on its own screen, fetching each page from the server by a
 * cursor and rebuilding the list from the results. onBindView wires pull-to-refresh and load-more
 * to loadData. loadData requests the page for the current cursor on an IO thread and hands the
 * results to bindData on the main thread. The cursor field is the shared state: refresh clears it,
 * each successful response replaces it, and load-more is offered only while it is non-empty.
 */
package com.garmerel.boutir.activity.people

import android.os.Bundle

import com.jaychang.srv.OnLoadMoreListener
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.people.cells.PeoplePendingCartCell
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getPendingCarts
import com.garmerel.boutir.model.SSMCart
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.RefreshRecycleView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import org.jetbrains.anko.startActivity

class PendingCartsActivity : BasicActivity() {

    // Paging cursor; empty means the first page is loaded next
    var cursor: String = ""

    override fun setLayout(): Int? {
        return R.layout.activity_people_pending_carts
    }

    override fun onBindView(savedInstanceState: Bundle?) {

        needBackButton = true
        // Registers the layout used when the list has no cells; checkAndShowEmptyView at the end
        // of bindData decides whether it appears.
        findViewById<RefreshRecycleView>(R.id.recyclerBaseView).setUpCustomerEmptyView(R.layout.view_empty_pending_carts)

        findViewById<RefreshRecycleView>(R.id.recyclerBaseView).getSwipeRefreshView()?.setOnRefreshListener {
            // Clearing the cursor first makes the request fetch the first page instead of the next
            // one.
            cursor = ""
            loadData()
        }
        findViewById<RefreshRecycleView>(R.id.recyclerBaseView).recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun shouldLoadMore(): Boolean {
                // An empty cursor after a response means the server returned no further page, so
                // reaching the end of the list requests nothing.
                return cursor.isNotEmpty()
            }

            override fun onLoadMore() {
                findViewById<RefreshRecycleView>(R.id.recyclerBaseView).isHiddenLoadingStatus(false)
                loadData()
            }
        })

        loadData()
    }

    fun loadData() {
        // Requests with the cursor as it stands at call time. A stream error with a message, or a
        // throwable carried inside the response, is shown as a dialog and leaves the cursor
        // unchanged, so the next load-more asks for the same page again.
        RxServiceFactory.shared.getPendingCarts(cursor).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { throwable ->
                        throwable.message?.let { message -> showMessageDialog(message) }
                    },
                    onNext = { response ->
                        if (response.throwable != null) {
                            response.throwable?.let {
                                showMessageDialog(it.message)
                            }
                        } else {
                            // The cursor must be replaced before bindData runs, because bindData
                            // reads it to tell the list whether more pages follow.
                            cursor = response.cursor
                            bindData(response.results)
                        }
                        findViewById<RefreshRecycleView>(R.id.recyclerBaseView).isHiddenSwipeRefresh(true)
                        findViewById<RefreshRecycleView>(R.id.recyclerBaseView).isHiddenLoadingStatus()
                    }
                ).addTo()
    }

    fun bindData(objs: List<SSMCart>) {
        val cells = mutableListOf<PeoplePendingCartCell>()
        objs.forEach { cart ->
            cells.add(PeoplePendingCartCell(cart).apply {
                // A cart with a customer opens that customer's details and asks for order history
                // to be loaded; a cart without one opens the cart details screen with the cart
                // itself.
                setOnCellClickListener {
                    setTrackEvent("Home_tap_pending_cart_details", "SSM")
                    if (cart.customer != null) {
                        cart.customer?.let { customer ->
                            startActivity<PeopleMemberDetailsActivity>(
                                "id" to customer.id,
                                "ISLOADORDERHISTORYKEY" to true
                            )
                        }
                    } else {
                        startActivity<PendingCartDetailsActivity>("cart" to cart)
                    }
                }
            })
        }
        // Here cursor already holds the value from this response, so the flag is true when no next
        // page was returned, for example on the last page.
        findViewById<RefreshRecycleView>(R.id.recyclerBaseView).setCells(cells, cursor.isEmpty())
        findViewById<RefreshRecycleView>(R.id.recyclerBaseView).checkAndShowEmptyView()
    }
}
