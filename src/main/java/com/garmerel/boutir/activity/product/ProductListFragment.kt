/*
 * Shows the store's product list as a paged, pull-to-refresh recycler view and routes taps to
 * editing, reordering, searching, filtering, category and stock-count screens. The view model
 * loads the data and publishes it through productLiveData; the observer here turns each Success
 * into ProductNewCell rows and toggles the refresh and loading indicators. Changes made on other
 * screens come back as sticky EventBus events, which patch, remove or reload rows using
 * editItemIndex, the row last opened for editing. Registration with EventBus happens in onCreate,
 * so events posted while this fragment was gone are still delivered when it returns.
 */
package com.garmerel.boutir.activity.product

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.jaychang.srv.OnLoadMoreListener
import com.garmerel.boutir.R
import com.garmerel.boutir.Request
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.base.BaseActivity
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.product.category.CategoryManagerActivity
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.cell.ProductNewCell
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.product.viewModels.ProductListViewModel
import com.garmerel.boutir.activity.product.widget.ProductItemCountDialog
import com.garmerel.boutir.activity.product.widget.ProductItemCountView
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.Density
import com.garmerel.boutir.utils.setFilterColor
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.widget.BottomTabManager

import kotlinx.android.synthetic.main.page_product.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class ProductListFragment : BasicFragment(), BottomTabManager.TabFragment, BottomTabManager.Reloadable {

    /**
     * Absolute position of the row last tapped for editing, set in onConfirmCell and read by the
     * update and remove event handlers.
     */
    var editItemIndex = 0

    private val productListViewModel: ProductListViewModel by viewModel()

    /**
     * Built once in initCommon and reused as the recycler's empty state; onConfirmCell rewrites
     * its texts depending on filter and user type.
     */
    private lateinit var emptyProductView : View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_product, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initCommon()
        initEvent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        (activity as? HomeActivity)?.getAddProductView()?.hide()
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    /**
     * A refresh that is already running, or a missing swipe view, makes isRefreshing differ from
     * false, so no second load is started.
     */
    override fun reload() {
        mActivity?.let {
            if (it.isDestroyed || it.isFinishing) return
            if (productListView.getSwipeRefreshView()?.isRefreshing != false) return
            productListViewModel.loadData()
        }
    }

    /**
     * Loads only when the list has no rows yet, so switching back to a filled tab keeps its
     * current rows and scroll state.
     */
    override fun onPageShown() {
        if (productListView.isEmpty()) {
            if (productListView.getSwipeRefreshView()?.isRefreshing != false) return
            productListViewModel.loadData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Any OK result reloads the list; deleting all products also shows a confirmation message
     * first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Request.REQUEST_DELETED_ALL_PRODUCT) {
                showMessageDialog(R.string.TXT_ITEM_Delected_Hint)
            }
            productListViewModel.loadData()
        }
    }

    /**
     * Sticky events stay in EventBus until removed, so each handler removes its event first to
     * stop it being delivered again on the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun RefreshProductListItem(event: EventConstant.RefreshProductListItem) {
        EventBus.getDefault().removeStickyEvent(event)

        Common.i(javaClass.simpleName + "Updated product")

        val updatedProduct = event.editProduct
        // The cell at editItemIndex is replaced only if its itemId matches the edited product, so
        // a list that changed since the tap does not get the wrong row overwritten.
        if (editItemIndex < productListView.recyclerView.itemCount) {
            val cell = productListView.recyclerView.getCell(editItemIndex) as ProductNewCell
            updatedProduct?.also {
                if (cell.item.itemId == it.itemId) {
                    cell.item = it
                    productListView.notifyItemChanged(editItemIndex)
                }
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnRemoveProductItem(event : EventConstantForProduct.OnRemoveProductItem){
        EventBus.getDefault().removeStickyEvent(event)
        // Removes whatever row sits at editItemIndex, guarded only by the bounds check.
        if (editItemIndex < productListView.recyclerView.itemCount) {
            productListView.removeCell(editItemIndex)
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnUpdateProductList(event : EventConstantForProduct.OnUpdateProductList){
        EventBus.getDefault().removeStickyEvent(event)
        productListViewModel.loadData()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnUpdateProductFilter(event: EventConstantForProduct.OnUpdateProductFilter) {
        EventBus.getDefault().removeStickyEvent(event)

        // The filter has to be stored before updateFilterCount and loadData run, since both read
        // selectedFilterModel.
        productListViewModel.selectedFilterModel = event.filterResponse
        productListViewModel.updateFilterCount()
        productListViewModel.loadData()
    }

    private fun initCommon() {
        // The recycler is passed as the parent only so the layout params resolve; attachToRoot is
        // false, so the view is added later as the empty state.
        emptyProductView = LayoutInflater.from(mContext)
            .inflate(R.layout.cell_empty_product, productListView.recyclerView as ViewGroup, false)

        mActivity?.also { activity ->
            val value = background
            value.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(activity))
            productListView.recyclerView.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(activity))

            filterButton.setFilterColor(activity)
            // Enterprise users get a rounded badge in the theme's primary color and grey
            // empty-state texts and image.
            if (App.me.isEnterpriseUser()) {
                val drawable = GradientDrawable().apply {
                    cornerRadius = 40f
                    setColor(ColorUtils.shared.queryThemePrimaryColor(activity))
                }
                filterCountView.background = drawable

                emptyProductView.findViewById<TextView>(R.id.import_product_hint)
                    .setTextColor(ColorUtils.shared.getColor(activity, R.color.greyAA))
                emptyProductView.findViewById<TextView>(R.id.import_product_title)
                    .setTextColor(ColorUtils.shared.getColor(activity, R.color.greyAA))
                emptyProductView.findViewById<ImageView>(R.id.import_product_image)
                    .setFilterColor(activity, R.color.greyAA)
            }
        }
        searchButton.text = getString(R.string.TXT_Product_Search_Placeholder_Title)

        productListView.getLoadingView().visibility = View.GONE
        productListView.recyclerView.useLinearVerticalMode()

        // Child stores never see the expand menu.
        expandMenuView.setHidden(App.me.account?.isChildStore == true)

        productListView.setUpCustomerEmptyView(emptyProductView)
        productListView.recyclerView.setEmptyStateView(emptyProductView)
        productListView.isHiddenLoadingStatus()

        // The badge stays hidden until the filterCount observer reports a value.
        filterCountView.setHidden(true)
    }

    private fun initEvent() {
        //排序鈕、批次編輯鈕、搜尋鈕、標題選單
        leftButton.setOnClickListener { goToReorderPage() }
        rightButton.setOnClickListener { mActivity?.startActivity<MultiEditProductActivity>() }
        searchButton?.setOnClickListener { mActivity?.startActivity<SearchProductActivity>() }

        titleView.setOnClickListener {
            // Child stores get no title menu at all.
            if (App.me.account?.isChildStore == true) return@setOnClickListener
            val dataSource = arrayListOf(getString(R.string.TXT_CATEGORY_Category))
            // The category entry is always present; the stock-count entry goes first, and only for
            // non-enterprise users whose itemCount is not -1.
            if (App.me.isEnterpriseUser().not() && productListViewModel.itemCount != -1) {
                dataSource.add(0, getString(R.string.TXT_Product_Popup_Menu_Stock_Count_Title))
            }
            mActivity?.also { activity ->
                val item = ProductItemCountView(activity, dataSource)
                item.setBackgroundDrawable(
                    ColorDrawable(
                        ColorUtils.shared.getColor(
                            activity,
                            R.color.transparent
                        )
                    )
                )

                item.width = Density.dp2px(activity, 200f)
                // Height grows by 70dp per entry, so a two-entry menu is 140dp tall.
                item.height = Density.dp2px(activity, 70f * dataSource.size)
                item.isFocusable = true
                item.isOutsideTouchable = true
                item.showMenu(titleContainerView, 0, -10)
                // A selection is matched against the category label text; any other entry can only
                // be the stock-count one.
                item.didSelectedItem = { selectedItem ->
                    if (selectedItem == getString(R.string.TXT_CATEGORY_Category)) {
                        goToCategory()
                    } else {
                        ProductItemCountDialog.create(activity, productListViewModel.itemCount)
                            .show()
                    }
                }
            }
        }

        filterButton.setOnClickListener {
            // A filter chosen earlier is passed back to the filter screen so it opens pre-filled;
            // both branches send "true" under the category key.
            if (productListViewModel.selectedFilterModel == null) {
                mActivity?.startActivity<ProductFilterActivity>("ISINCLUDCATEKEY" to "true")
            } else {
                mActivity?.startActivity<ProductFilterActivity>(
                    "SELECTEDFILTERKEY" to (productListViewModel.selectedFilterModel!!),
                    "ISINCLUDCATEKEY" to "true"
                )
            }
        }

        productListView.getSwipeRefreshView()?.setOnRefreshListener {
            productListViewModel.loadData()
        }

        // Paging appends with isReload = false, and the recycler asks for more only while
        // hasNextPage is true.
        productListView.recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                productListViewModel.loadData(isReload = false)
            }

            override fun shouldLoadMore(): Boolean {
                return productListViewModel.hasNextPage
            }
        })

        productListViewModel.productLiveData.observe(viewLifecycleOwner, { resource ->
            when (resource) {
                is Resource.Loading -> {
                    // A pull-to-refresh uses the swipe spinner, while a paging load uses the
                    // loading view at the bottom.
                    if (productListViewModel.isRefresh()) {
                        productListView.isHiddenSwipeRefresh(false)
                    } else {
                        productListView.isHiddenLoadingStatus(false)
                    }
                }
                is Resource.Failure -> {
                    if (productListViewModel.isRefresh()) {
                        productListView.isHiddenSwipeRefresh()
                    } else {
                        productListView.isHiddenLoadingStatus()
                    }
                }
                is Resource.Success -> {
                    // The Pair's second flag tells whether the existing rows must be cleared
                    // before the new page's rows are added.
                    if (resource.data!!.second) {
                        productListView.removeAllCells()
                    }
                    onConfirmCell(resource.data!!.first)
                }
            }
        })

        productListViewModel.filterCount.observe(viewLifecycleOwner, { filterCount ->
            filterCountView.setHidden(filterCount != null && filterCount == 0)
            filterCountView.text = filterCount.toString()
        })
    }

    private fun onConfirmCell(data: List<ProductModel>) {
        // The empty-state texts are set up only when a refresh comes back with no products; an
        // empty later page leaves them as they were.
        if (data.isEmpty() && productListViewModel.isRefresh()) {
            // With a filter active, the image and title are hidden and only the no-search-result
            // hint is shown.
            if (productListViewModel.isUseFilter) {
                emptyProductView.findViewById<ImageView>(R.id.import_product_image)
                    .setHidden(true)
                emptyProductView.findViewById<TextView>(R.id.import_product_title)
                    .setHidden(true)
                emptyProductView.findViewById<TextView>(R.id.import_product_hint).also {
                    it.text = getString(R.string.TXT_APP_No_Search_Result)
                }
            } else {
                // Without a filter, enterprise users see just a no-product hint, while others also
                // see the import image, the title and the import message.
                emptyProductView.findViewById<ImageView>(R.id.import_product_image)
                    .setHidden(App.me.isEnterpriseUser())
                emptyProductView.findViewById<TextView>(R.id.import_product_title)
                    .setHidden(App.me.isEnterpriseUser())
                if (App.me.isEnterpriseUser()) {
                    emptyProductView.findViewById<TextView>(R.id.import_product_hint).also {
                        it.text = getString(R.string.TXT_STORE_No_Product)
                    }
                } else {
                    emptyProductView.findViewById<TextView>(R.id.import_product_hint).also {
                        it.text = getString(R.string.TXT_STORE_No_Product_Msg)
                    }
                }
            }
        }

        val cells = mutableListOf<ProductNewCell>()
        data.forEachIndexed { index, model ->
            cells.add(ProductNewCell(model).apply {
                // Each click callback captures its index within the page; the absolute row is
                // index + (offset - 1) * 20, so index 4 with offset 3 gives 44.
                onCellClicked = {
                    editItemIndex = index + (productListViewModel.offset - 1) * 20
                    goToEditProductPage(it)
                }
                onClickedShare = {
                    (activity as? BaseActivity)?.showShareDialog(it)
                }
            })
        }
        productListView.setCells(cells)

        handleEmptyProductState()

        // Both indicators are hidden whichever kind of load produced this data.
        productListView.isHiddenSwipeRefresh()
        productListView.isHiddenLoadingStatus()
    }

    private fun handleEmptyProductState() {
        // The import alert appears only for a child store whose list is empty and which has no
        // filter active.
        if (productListView.isEmpty() && App.me.account?.isChildStore == true) {
            importProductAlertView.setHidden(productListViewModel.isUseFilter)
        } else {
            importProductAlertView.setHidden(true)
        }
    }

    fun goToEditProductPage(product: ProductModel) {
        // Logs an analytics event, then opens the editor with the tapped product under
        // "EXTRA_PRODUCT_DESCRIPTION".
        App.me.trackingEventGA("HomeItem_edit", "HomeItem_edit")
        mActivity?.startActivity<EditProductNewActivity>("EXTRA_PRODUCT_DESCRIPTION" to product)
    }

    private fun goToReorderPage() {
        // Logs an analytics event before opening the reorder screen.
        App.me.trackingEventGA("Home_tap_reorder_items", "Home_tap_reorder_items")
        mActivity?.startActivity<ReorderProductActivity>()
    }

    fun goToCategory() {
        mActivity?.startActivity<CategoryManagerActivity>()
    }
}
