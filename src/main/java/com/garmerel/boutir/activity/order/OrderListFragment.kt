/*
 * Shows the shop's orders as a paged cell list in a bottom-tab page, with OrderListViewModel
 * fetching the data and holding the filter and paging state. A full load starts from
 * swipe-to-refresh, from the tab being shown or reloaded while the list is empty, or from sticky
 * EventBus events carrying a refresh flag or new filters; scrolling to the end calls
 * loadOrder(false) while hasNextPage holds. Each orderListLiveData state toggles the matching
 * spinner, and on success onConfirmCell builds header and order cells and picks which empty view
 * to show. A badge shows the active filter count, and export runs behind a confirm dialog or, when
 * isShopPlanUp() fails, an upgrade prompt.
 */
package com.garmerel.boutir.activity.order

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jaychang.srv.OnLoadMoreListener
import com.jaychang.srv.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.order.cells.OrderListCell
import com.garmerel.boutir.activity.order.cells.OrderListStoreHintCell
import com.garmerel.boutir.activity.order.cells.OrderTransactionSummaryCell
import com.garmerel.boutir.activity.order.models.OrderStateType
import com.garmerel.boutir.activity.order.viewModels.OrderListFormModel
import com.garmerel.boutir.activity.order.viewModels.OrderListViewModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForOrder
import com.garmerel.boutir.manager.isShopPlanUp
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setFilterColor
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.utils.isHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.BottomTabManager
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity

import kotlinx.android.synthetic.main.page_order.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class OrderListFragment : BasicFragment(), BottomTabManager.Reloadable, BottomTabManager.TabFragment {

    /**
     * Koin-provided view model; the filters, hasNextPage, isRefresh and countFilter read
     * throughout this fragment all live on it.
     */
    private val orderListViewModel by viewModel<OrderListViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.page_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initCommon()
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        // The filter badge is recounted on every resume, so returning from another activity shows
        // the current filter count.
        countFilter()
    }

    override fun onStart() {
        super.onStart()
        // Registration lasts from onStart to onStop; because both handlers are sticky, an event
        // posted while the fragment was stopped is delivered as soon as it registers again.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun reload() {
        // Reload may be requested while the host activity is gone or finishing, so it bails out
        // before touching views.
        if (mActivity == null || (mActivity?.isDestroyed == true || mActivity?.isFinishing == true)) return

        // Loading only when the list is empty and no swipe refresh is running keeps tab switches
        // from discarding loaded pages or starting a second request.
        if (orderListContainerView.isEmpty() && orderListContainerView.getSwipeRefreshView()?.isRefreshing == false) {
            orderListViewModel.loadOrder()
        }
    }

    override fun onPageShown() {
        if (orderListContainerView.isEmpty() && orderListContainerView.getSwipeRefreshView()?.isRefreshing == false) {
            orderListViewModel.loadOrder()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onUpdateSearchOrderList(event: EventConstantForOrder.OnRefreshOrderList) {
        // The sticky event is removed first so the next onStart registration does not deliver it
        // again and trigger another load.
        EventBus.getDefault().removeStickyEvent(event)
        if (event.isRefresh) {
            orderListViewModel.loadOrder()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun OnLoadDataWithFilter(event: EventConstantForOrder.OnLoadDataWithFilter) {
        EventBus.getDefault().removeStickyEvent(event)
        // All four filters are copied onto the view model before loading, so the no-argument
        // loadOrder call fetches with the new criteria.
        orderListViewModel.filterStatus = event.filterStatus
        orderListViewModel.filterPaymentMethod = event.filterPaymentMethod
        orderListViewModel.filterShippingMethod = event.filterShippingMethod
        orderListViewModel.filterProductID = event.filterProductID

        orderListViewModel.loadOrder()
    }

    private fun initCommon() {
        background.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        val account = App.me.account
        // Child stores never get the export entry.
        if (account?.isChildStore == true) {
            exportView.visibility = View.GONE
        }
        toolbar.setBackgroundResource(ColorUtils.shared.getThemePrimaryColorIds())

        mActivity?.let { cxt ->
            filterButton.setFilterColor(cxt)
        }

        // Inflated against the recycler view without attaching, so the root gets layout params
        // from that parent; the view becomes the list's empty state.
        val cellNoData = LayoutInflater.from(mContext).inflate(
            R.layout.list_order_ready, orderListContainerView.recyclerView, false
        )
        cellNoData.findViewById<View>(R.id.shareStoreLinkButton).setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"

            val account = App.me.account
            // Missing account values fall back to empty strings; the store URL is used as the
            // chooser title while the share text goes in EXTRA_TEXT.
            val shareUrl = account?.storeUrl ?: ""
            val shareText = account?.shareStoreText ?: ""

            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)

            mActivity?.run { startActivity(Intent.createChooser(shareIntent, shareUrl)) }

        }
        orderListContainerView.setUpCustomerEmptyView(cellNoData)
        orderListContainerView.recyclerView.useLinearVerticalMode()
        orderListContainerView.recyclerView.setSpacingIncludeEdge(8)
        // The bottom loading indicator starts hidden; the Loading branch below shows it with
        // false.
        orderListContainerView.isHiddenLoadingStatus()
    }

    private fun initEvent() {
        orderListContainerView.getSwipeRefreshView()?.setOnRefreshListener {
            orderListViewModel.loadOrder()
        }
        orderListContainerView.recyclerView.setOnLoadMoreListener(object :
            OnLoadMoreListener {
            override fun shouldLoadMore(): Boolean {
                // Load-more is gated by the view model's hasNextPage, so the last page stops
                // further paging calls.
                return orderListViewModel.hasNextPage
            }

            override fun onLoadMore() {
                orderListViewModel.loadOrder(false)
            }

        })

        searchButton.setOnClickListener {
            mActivity?.apply {
                startActivity<SearchOrderNewActivity>()
            }
        }

        exportView.setOnClickListener { confirmToExportOrders() }

        reviewsView.setOnClickListener {
            mActivity?.run { startActivity(Intent(this, ReviewActivity::class.java)) }
        }

        // The extras carry the current filter values so the filter screen opens showing them.
        addTo(filterButton.setOnShakeProofClickListener {
            mActivity?.apply {
                startActivity<OrderFilterNewActivity>(
                    "EXTRA_STATUS_FILTER" to orderListViewModel.filterStatus,
                    "EXTRA_PAYMENT_METHOD_FILTER" to orderListViewModel.filterPaymentMethod,
                    "EXTRA_SHIPPING_METHOD_FILTER" to orderListViewModel.filterShippingMethod,
                    "EXTRA_ORDER_FILTER_PRODUCT" to orderListViewModel.filterProductID
                )
            }
        })

        orderListViewModel.orderListLiveData.observe(viewLifecycleOwner) { resource ->
            when (resource) {
                is Resource.Loading -> {
                    // isRefresh is read from the view model when the state arrives: a refresh
                    // shows the pull spinner, paging shows the bottom loading status.
                    if (orderListViewModel.isRefresh) {
                        orderListContainerView.isHiddenSwipeRefresh(false)
                    } else {
                        orderListContainerView.isHiddenLoadingStatus(false)
                    }
                }
                is Resource.Success -> {
                    // Success uses the isRefresh flag carried in the response; only a refresh
                    // clears existing cells, so a later page keeps the earlier ones.
                    if (resource.data!!.isRefresh) {
                        orderListContainerView.removeAllCells()
                    }
                    onConfirmCell(resource.data!!)
                }
                is Resource.Failure -> {
                    if (orderListViewModel.isRefresh) {
                        orderListContainerView.isHiddenSwipeRefresh()
                    } else {
                        orderListContainerView.isHiddenLoadingStatus()
                    }
                    // Whichever indicator was shown is hidden, and a dialog appears only when the
                    // throwable has a message.
                    resource.throwable.message?.let {
                        showMessageDialog(it)
                    }
                }
            }
        }

        orderListViewModel.exportOrderLiveData.observe(viewLifecycleOwner) { resource ->
            when (resource) {
                is Resource.Loading -> {
                    showLoading()
                }

                is Resource.Success -> {
                    hideLoading()
                    showMessageDialog(R.string.TXT_ORDER_EXPORT_SUCCESS)
                }

                is Resource.Failure -> {
                    // A failure without a message falls back to the generic export-failed text;
                    // the loading overlay is hidden in both cases.
                    if (resource.throwable.message == null) {
                        showMessageDialog(R.string.TXT_ORDER_EXPORT_FAIL)
                    } else {
                        showMessageDialog(resource.throwable.message!!)
                    }
                    hideLoading()
                }
            }
        }
    }

    private fun onConfirmCell(response: OrderListFormModel) {
        val cells = arrayListOf<SimpleCell<*, *>>()

        // A status filter of "0" turns on the confirm-time display in every order cell and allows
        // the store hint header.
        val isShowConfirmTime = orderListViewModel.filterStatus == "0"

        orderListContainerView.recyclerView.isHidden = false

        // Header cells are only added on a refreshed first page that has orders and for
        // non-enterprise users, so paging never repeats them.
        if (response.isRefresh && response.orders.isNotEmpty() && !App.me.isEnterpriseUser()) {
            if (isShowConfirmTime) {
                cells += OrderListStoreHintCell(Unit)
            }

            response.subscription?.let {
                // The transaction summary cell appears only when the subscription reports
                // isShopPlanDown().
                if (it.isShopPlanDown()) {
                    cells += OrderTransactionSummaryCell(it)
                }
            }
        }

        response.orders.forEach {
            val acc = App.me.account
            // For accounts with this brand flag, WaitingPickup orders are relabelled Done; the
            // order object itself is changed, so the detail screen also receives the Done status.
            if (acc != null && acc.isMabelleHKJCBrand && it.status == OrderStateType.WaitingPickup.state) {
                it.status = OrderStateType.Done.state
            }

            val cell = OrderListCell(Pair(it, isShowConfirmTime))
            // The click listener gets the same Pair the cell was built with; first is the order,
            // whose id is also passed separately.
            cell.setOnCellClickListener { order ->
                mActivity?.startActivity<OrderDetailsActivity>(
                    "ORDERINFO" to order.first,
                    "ORDERID" to order.first.id
                )
            }
            cells += cell
        }
        orderListContainerView.setCells(cells)

        // Hides the indicator that matches how this response was requested.
        if (response.isRefresh) {
            orderListContainerView.isHiddenSwipeRefresh()
        } else {
            orderListContainerView.isHiddenLoadingStatus()
        }

        // With no filters the normal empty view decides itself; with filters and no cells the
        // filter-specific view replaces it, e.g. countFilter 2 and zero orders shows
        // filterEmptyResultView; otherwise that view is hidden.
        if (orderListViewModel.countFilter == 0) {
            filterEmptyResultView.isHidden = true
            orderListContainerView.checkAndShowEmptyView()
        } else if (orderListContainerView.isEmpty()) {
            filterEmptyResultView.isHidden = false
            orderListContainerView.hiddenEmptyView()
        } else {
            filterEmptyResultView.isHidden = true
        }
    }

    private fun confirmToExportOrders() = mActivity?.let { cxt ->
        if (isShopPlanUp()) {
            if (!orderListViewModel.isFiltered) {
                showConfirmDialog(cxt, getString(R.string.TXT_ORDER_EXPORT_TITLE)) {
                    if (it)
                        orderListViewModel.onExportOrder()
                }
            } else {
                showConfirmDialog(cxt, getString(R.string.TXT_ORDER_EXPORT_FILTERED_TITLE)) {
                    if (it)
                        orderListViewModel.onExportOrder(true)
                }
            }
        } else {
            showConfirmDialog(
                cxt, getString(R.string.TXT_SUBSCRIPTION_ORDER_EXPORT),
                R.string.TXT_APP_Later,
                R.string.TXT_SUBSCRIPTION_Upgrade_Shop
            ) {
                // Both tracking events fire whichever button is chosen; only a true result opens
                // the subscription page.
                with(App.me) {
                    trackingEventGA("Order_tap_upgrade", "Order_tap_upgrade", null)
                    trackingEventGA("Subscription", "TabUpgradeExportOrder", null)
                }

                if (it)
                    cxt.startActivity<SubscriptionWebActivity>()
            }
        }
    }

    private fun countFilter() {
        // The badge hides at zero, but its text is set either way.
        filterCountView.isHidden = orderListViewModel.countFilter == 0

        filterCountView.text = orderListViewModel.countFilter.toString()

        if (filterCountView.isHidden.not()) {
            mActivity?.let {
                // Enterprise users get a rounded badge tinted with the theme's primary color;
                // others keep the layout's background.
                if (App.me.isEnterpriseUser()) {
                    val shape = GradientDrawable()
                    shape.cornerRadius = 40F
                    shape.setColor(ColorUtils.shared.queryThemePrimaryColor(it))
                    filterCountView.background = shape
                }
            }
        }
    }
}
