/*
 * Shows the paged pending-carts list as a bottom tab page, with a themed toolbar and a tracking
 * event each time the tab is shown. onViewCreated wires refresh and load-more to loadData and
 * starts the first load; the tab manager can also trigger a load through reload. loadData drops
 * the request still running, shows the loading status and fetches the page for the current cursor.
 * A successful response replaces the cursor and passes the carts to bindData. The cursor is shared
 * by refresh, which clears it, load-more, which is offered only while it is non-empty, and each
 * response.
 */
package com.garmerel.boutir.activity.people

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jaychang.srv.OnLoadMoreListener
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.people.cells.PeoplePendingCartCell
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getPendingCarts
import com.garmerel.boutir.model.SSMCart
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.BottomTabManager
import com.garmerel.boutir.widget.RefreshRecycleView
import com.garmerel.boutir.widget.theme.ThemeToolbar

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import org.jetbrains.anko.startActivity

class PendingCartsFragment : BasicFragment(), BottomTabManager.Reloadable,
    BottomTabManager.TabFragment {
    // Paging cursor; empty means the first page is loaded next
    var cursor: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_people_pending_carts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar background takes the theme's primary colour, which ColorUtils looks up for
        // the hosting activity.
        requireView().findViewById<ThemeToolbar>(R.id.newToolbar)
            .setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(requireActivity()))

        // Registers the layout shown when bindData leaves the list without cells.
        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).setUpCustomerEmptyView(R.layout.view_empty_pending_carts)

        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).getSwipeRefreshView()?.setOnRefreshListener {
            // Cleared before loading so the request returns the first page.
            cursor = ""
            loadData()
        }
        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).recyclerView.setOnLoadMoreListener(
            object : OnLoadMoreListener {
                override fun shouldLoadMore(): Boolean {
                    // No next cursor from the last response means there are no further pages to
                    // request.
                    return cursor.isNotEmpty()
                }

                override fun onLoadMore() {
                    // The loading status is shown inside loadData itself, so this path needs no
                    // call of its own to show it.
                    loadData()
                }
            }
        )

        loadData()
    }

    /**
     * Reloads with the cursor as it currently stands, without clearing it. For example, after a
     * first page that returned cursor "abc", reload requests the page for "abc" rather than the
     * first page.
     */
    override fun reload() {
        loadData()
    }

    override fun onPageShown() {
        App.me.trackingEventGA("SSM", "Home_tap_people_tab")
    }

    fun loadData() {
        // Drop any request still running before starting a new one
        autoDisposable.onDestroy()
        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView)
            .isHiddenLoadingStatus(false)
        // A stream error with a message, or a throwable inside the response, shows a dialog and
        // keeps the old cursor. The swipe and loading indicators are hidden only after onNext has
        // handled a response.
        addTo(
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
                            // Set before bindData, which reads the cursor to pass the more-pages
                            // flag to the list.
                            cursor = response.cursor
                            bindData(response.results)
                        }
                        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView)
                            .isHiddenSwipeRefresh(true)
                        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView)
                            .isHiddenLoadingStatus()
                    }
                )
        )
    }

    fun bindData(objs: List<SSMCart>) {
        val cells = mutableListOf<PeoplePendingCartCell>()
        objs.forEach { cart ->
            cells.add(PeoplePendingCartCell(cart).apply {
                // Every cart opens the cart details screen, whether or not it has a customer. If
                // mActivity is null, the safe call skips navigation and the click only records the
                // tracking event.
                setOnCellClickListener {
                    App.me.trackingEventGA("SSM", "Home_tap_pending_cart_details")
                    mActivity?.startActivity<PendingCartDetailsActivity>("cart" to cart)
                }
            })
        }
        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView)
            .setCells(cells, cursor.isEmpty())
        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView)
            .checkAndShowEmptyView()
    }
}
