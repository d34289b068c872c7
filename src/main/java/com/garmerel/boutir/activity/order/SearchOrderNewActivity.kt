/*
 * Searches orders as the user types and shows the results in a paged recycler list. Settled text
 * changes reset paging and call onLoadData, which requests one page and hands the results to
 * onConfirmCell to build cells. The load-more listener moves to the next page only while
 * hasNextPage is set, and a response sets it again when its cursor reports more results. A sticky
 * EventBus event replaces one order cell in place and marks the list as changed, so that leaving
 * the screen posts a sticky refresh request. The offset and hasNextPage fields are shared by the
 * search stream, the load-more listener and the loader.
 */
package com.garmerel.boutir.activity.order

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.jakewharton.rxbinding4.widget.textChanges
import com.jaychang.srv.OnLoadMoreListener
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.order.cells.OrderListCell
import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.activity.product.widget.SearchView
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForOrder
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.searchOrders
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setTrackEvent
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class SearchOrderNewActivity : BasicActivity() {
    private lateinit var disposable: CompositeDisposable
    /**
     * Set once a cell has been updated from an event; onBackPressed reads it to decide whether a
     * list refresh is requested.
     */
    private var isReloadOrderList = false
    /**
     * One-based page number. onLoadData turns it into the request offset, and page 1 makes
     * onConfirmCell replace the list instead of appending to it.
     */
    private var offset = 1
    /**
     * Cleared before each request and set again only by a response that reports another page, so
     * load-more cannot fire twice for one page.
     */
    private var hasNextPage = true

    override fun setLayout(): Int? {
        return R.layout.activity_search_order
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onStart() {
        super.onStart()

        // The subscriber is sticky, so an update posted while this screen was stopped is delivered
        // as soon as it registers here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // Clearing and disposing cancels any search request still in flight before the views go
        // away.
        disposable.clear()
        disposable.dispose()

        super.onDestroy()
    }

    override fun onBackPressed() {
        if (isReloadOrderList) {
            // Posted as sticky so that a receiver registering after this screen finishes still
            // gets it.
            EventBus.getDefault().postSticky(EventConstantForOrder.OnRefreshOrderList(true))
        }

        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onUpdateSearchOrderList(event: EventConstantForOrder.OnUpdateSearchOrderList) {
        // Removing the event stops it from being delivered again on the next onStart.
        EventBus.getDefault().removeStickyEvent(event)

        val order = event.order
        var position = 0

        // Stops at the matching cell; without a match the last index is notified
        for ((index, simpleCell) in findViewById<SimpleRecyclerView>(R.id.recyclerView).allCells.withIndex()) {
            position = index
            if (simpleCell is OrderListCell) {
                // Cell items are built in onConfirmCell as a Pair of an order and a Boolean; these
                // casts throw if another shape is stored.
                val cellOrder = (simpleCell.item as Pair<*, *>).first as OrderModel
                if (cellOrder.id == order.id) {
                    // Only the order is replaced; the Boolean flag of the existing item is kept.
                    simpleCell.item = Pair(order, (simpleCell.item as Pair<*, *>).second as Boolean)

                    break
                }
            }
        }

        isReloadOrderList = true
        // With an empty list, position stays 0.
        findViewById<SimpleRecyclerView>(R.id.recyclerView).adapter?.notifyItemChanged(position)
    }

    private fun initCommon() {
        disposable = CompositeDisposable()

        findViewById<ProgressBar>(R.id.recyclerLoadingView).setHidden(true)

        findViewById<SearchView>(R.id.searchView).setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))
        findViewById<SimpleRecyclerView>(R.id.recyclerView).setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
        findViewById<TextView>(R.id.noResultView).setHidden(true)

        findViewById<SimpleRecyclerView>(R.id.recyclerView).useLinearVerticalMode()
        findViewById<SimpleRecyclerView>(R.id.recyclerView).setSpacingIncludeEdge(8)
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.cancelView).setOnClickListener {
            onBackPressed()
        }

        // skip(1) drops the current text that textChanges emits on subscription. The debounce
        // means that typing "ab" within 500 ms produces a single query.
        findViewById<SearchView>(R.id.searchView).editTextView.textChanges().skip(1)
                .debounce(500, TimeUnit.MILLISECONDS)
                .map { it.toString() }
                .filter { query ->
                    hasNextPage = false
                    // Each settled query starts again from page 1 and blocks load-more until its
                    // response arrives.
                    offset = 1

                    // An empty query clears the result list instead of searching
                    if (query.isEmpty()) {
                        // By default debounce emits on a computation thread, so view work is
                        // posted to the UI thread.
                        runOnUiThread {
                            disposable.clear()
                            findViewById<ProgressBar>(R.id.recyclerLoadingView).setHidden(true)

                            // Since offset is 1, this removes all cells; false keeps the no-result
                            // text hidden for a blank query.
                            onConfirmCell(listOf(), false)
                        }
                    }
                    (query.isNotEmpty())
                }
                .subscribeBy(
                    onNext= {
                        onLoadData()
                    },
                    onError = {
                        findViewById<ProgressBar>(R.id.recyclerLoadingView).setHidden(true)
                        it.message?.let { it1 -> showMessageDialog(it1) }
                    }
                ).addTo()

        findViewById<SimpleRecyclerView>(R.id.recyclerView).setOnLoadMoreListener(object :
            OnLoadMoreListener {
            override fun onLoadMore() {
                offset += 1
                // Cleared before loading so that scrolling during the request does not start
                // another page.
                hasNextPage = false
                onLoadData()
            }

            override fun shouldLoadMore(): Boolean {
                return hasNextPage
            }
        })
    }

    private fun onLoadData() {
        // Cancels the previous request, so a response to an older query or page cannot land after
        // a newer one.
        disposable.clear()

        val query = findViewById<SearchView>(R.id.searchView).editTextView.text.toString()
        if (query.isEmpty()) {
            return
        }

        val paramI = App.me.serverParams()
        paramI["hits"] = pageLoadSize.toString()
        // For example, if pageLoadSize were 20, page 3 would request offset 40.
        paramI["offset"] = ((offset - 1) * pageLoadSize).toString()
        paramI["query"] = query

        disposable += RxServiceFactory.shared.searchOrders(paramI)
            .compose(provider.bindToLifecycle())
            .doOnSubscribe {
                // doOnSubscribe may run off the main thread, so the spinner change is posted to
                // the UI thread.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.recyclerLoadingView).setHidden(false)
                }
            }
            .subscribeBy(
                onNext = {
                    if (it.throwable != null) {
                        showMessageDialog(it.throwable.message)
                    } else {
                        // Only a cursor of "1" re-enables load-more; any other value leaves
                        // hasNextPage false, so paging stops.
                        if (it.cursor == "1") {
                            hasNextPage = true
                        }
                        onConfirmCell(it.results)
                    }

                    findViewById<ProgressBar>(R.id.recyclerLoadingView).setHidden(true)
                },
                onError = {
                    findViewById<ProgressBar>(R.id.recyclerLoadingView).setHidden(true)
                    it.message?.let { it1 -> showMessageDialog(it1) }
                }
            )
    }

    fun onConfirmCell(results: List<OrderModel>, isShowHint: Boolean = true) {
        // The first page replaces the whole list; later pages are appended below it.
        if (offset == 1) {
            findViewById<SimpleRecyclerView>(R.id.recyclerView).removeAllCells()
        }

        val cells = mutableListOf<SimpleCell<*, *>>()
        results.forEach { order ->
            val cellData: Pair<OrderModel, Boolean> = Pair(order, false)
            val orderCell = OrderListCell(cellData)
            // Logs a tracking event, then opens the detail screen with the order, its id and a
            // flag saying it was opened from search.
            orderCell.onCellClickListener = SimpleCell.OnCellClickListener<Pair<OrderModel, Boolean>> { clickedOrder ->
                this.setTrackEvent(
                    "Order_tap_order",
                    "Order_tap_order",
                    hashMapOf("oriderid" to clickedOrder.first.id)
                )
                startActivity<OrderDetailsActivity>("ORDERINFO" to clickedOrder.first, "ORDERID" to clickedOrder.first.id, "ISENTERFORSEARCHKEY" to true)
            }

            cells.add(orderCell)
        }

        findViewById<SimpleRecyclerView>(R.id.recyclerView).addCells(cells)

        onUpdateResultView(isShowHint)
    }

    private fun onUpdateResultView(isShowHint: Boolean = true) {
        // With isShowHint false, the list stays visible even when empty. Otherwise an empty list
        // is swapped for the no-result text.
        if (!isShowHint) {
            findViewById<TextView>(R.id.noResultView).visibility = View.GONE
            findViewById<SimpleRecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        } else {
            if (findViewById<SimpleRecyclerView>(R.id.recyclerView).isEmpty()) {
                findViewById<TextView>(R.id.noResultView).visibility = View.VISIBLE
                findViewById<SimpleRecyclerView>(R.id.recyclerView).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.noResultView).visibility = View.GONE
                findViewById<SimpleRecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }
        }
    }
}
