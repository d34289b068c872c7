/*
 * A screen that shows the products of one category node in pages, lets the user select several of
 * them, and runs bulk actions on the selection through EditSubCateProductsViewModel. The category
 * comes from the launching intent and is handed to the view model as its Koin parameter.
 * onLoadData turns the page counter and the chosen filter into a query map. The view model's
 * LiveData streams then drive the list cells, the selection header, the loading UI and the result
 * toasts. Sticky EventBus events trigger reloads, and leaving the screen posts a sticky refresh
 * event if anything changed.
 */
package com.garmerel.boutir.activity.product.category

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.jaychang.srv.OnLoadMoreListener
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.ProductFilterActivity
import com.garmerel.boutir.activity.product.category.cell.CategoryProductNewCell
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.SimpleCellInterface
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.activity.product.category.models.searchAllParent
import com.garmerel.boutir.activity.product.category.viewmodels.ActionItemType
import com.garmerel.boutir.activity.product.category.viewmodels.EditSubCateProductsViewModel
import com.garmerel.boutir.activity.product.models.ProductFilterResponse
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.commonBottomSheet.CommonBottomSheet
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_edit_sub_cate_products.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class EditSubCateProductsActivity : BasicActivity() {

    /**
     * Read lazily from the intent; the cast throws if the extra is missing or is not a
     * CategoryTreeModel, so first access must come after the activity has its intent.
     */
    private val category by lazy {
        intent.getSerializableExtra(EDITSUBCATEGORYMODELKEY) as CategoryTreeModel
    }

    /**
     * Built lazily with the category as its Koin parameter, so the first use of the view model
     * also reads the intent extra.
     */
    private val editSubCateProductViewModel: EditSubCateProductsViewModel by viewModel() {
        parametersOf(category)
    }

    /**
     * One-based page number, not an item offset: onLoadData converts it, and the value 1 makes
     * onConfirmCell clear the list before adding cells.
     */
    private var offset = 1

    /**
     * Gates load-more through shouldLoadMore; onLoadMore sets it to false, and each successful
     * page sets it again from whether its cursor is non-empty.
     */
    private var hasNextPage = true

    /**
     * Position and model of the cell that last reported a change, kept so the changeProductModel
     * observer can refresh just that row.
     */
    private var editItemTuple: Pair<Int, SubCateProductModel>? = null

    /**
     * Null means no filter; a filter result whose isAll() is true is stored as null.
     */
    private var selectedFilterModel: ProductFilterResponse? = null

    private var filterCount = 0

    /**
     * Set from the assignment event and reported back as the first element of the refresh Triple
     * on back press.
     */
    private var isNeedToBackRefreshCategory = false

    /**
     * Snapshot of the selection size taken when an action is chosen, reused in the confirmation
     * text and the filtered-delete toast.
     */
    private var selectItemCount = 0

    companion object {
        const val EDITSUBCATEGORYMODELKEY = "EDITSUBCATEGORYMODELKEY"
    }

    override fun setLayout(): Int? {
        return R.layout.activity_edit_sub_cate_products
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
         // A refresh event is posted only when the view model flagged a product change or an
         // assignment flagged a category change; a null LiveData value counts as no product
         // change.
         if (editSubCateProductViewModel.isNeedToBackRefreshProduct.value == true || isNeedToBackRefreshCategory) {
            val isNeedRefreshProduct = editSubCateProductViewModel.isNeedToBackRefreshProduct.value ?: false

             // Sticky, so the previous screen still receives it if it registers later; the Triple
             // is (category refresh, product refresh, reload delay).
             EventBus.getDefault().postSticky(EventConstantForProduct.OnRefreshSubCategoryByEdit(Triple(isNeedToBackRefreshCategory, isNeedRefreshProduct, editSubCateProductViewModel.delayReLoadDataTime)))
        }
        // Cached view-model data is cleared on every back press, whether or not an event was
        // posted.
        editSubCateProductViewModel.cleanCacheData()
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Registration lives only between onStart and onStop; sticky events posted meanwhile are
        // delivered on the next register.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun OnAssignSuccess(event: EventConstantForProduct.OnUpdateAssignProductToOtherCategories) {
        // Removing the sticky copy stops it from being delivered again when onStart registers
        // anew.
        EventBus.getDefault().removeStickyEvent(event)
        isNeedToBackRefreshCategory = event.isRefreshNode
        // Only a product change reloads anything; a node-only change is just remembered for the
        // back event.
        if (event.isRefreshProduct) {
            showLoading()
            editSubCateProductViewModel.onAssignOtherCategories()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun OnReloadDataWithFilter(event: EventConstantForProduct.OnReloadDataWithFilter) {
        EventBus.getDefault().removeStickyEvent(event)

        // An "all" filter becomes null, so the filter screen opens with no preselection and
        // updateFilterCount adds nothing for it.
        selectedFilterModel = if (event.filterResponse.isAll()) {
            null
        } else {
            event.filterResponse
        }

        // Back to page 1 so the filtered results replace the current list instead of being
        // appended.
        offset = 1
        productListView.getLoadingView().visibility = View.VISIBLE
        onLoadData()
    }

    private fun initCommon() {
        updateNavigationTitle(category)
        // The header is reduced to the selection title and the filter button.
        headerView.getRecycleView().visibility = View.GONE
        updateSelectedCount()
        headerView.getFilterView().visibility = View.VISIBLE
        headerView.getExpandView().visibility = View.GONE
        headerView.getAddView().visibility = View.GONE
        productListView.setBackgroundColor(ColorUtils.shared.getColor(this@EditSubCateProductsActivity, R.color.COLOR_White))
    }

    private fun initEvent() {

        editSubCateProductViewModel.observe()

        toolbar.leftTextView.setOnShakeProofClickListener {
            onBackPressed()
        }.addTo()

        actionBtn.setOnShakeProofClickListener {
            showActionBottomSheet()
        }.addTo()

        headerView.getFilterView().setOnShakeProofClickListener {

            // The current filter is passed only when one is set, so the filter screen starts
            // either empty or from the saved selection.
            if (selectedFilterModel == null) {
                startActivity<ProductFilterActivity>("ISNEEDCATEDATASKEY" to false, "ISENTERWITHPRODUCTTABKEY" to false)
            } else {
                startActivity<ProductFilterActivity>("SELECTEDFILTERKEY" to selectedFilterModel!!, "ISNEEDCATEDATASKEY" to false, "ISENTERWITHPRODUCTTABKEY" to false)
            }
        }.addTo()

        // Pull-to-refresh reloads from page 1; the loadingStatus observer stops the spinner after
        // any status.
        productListView.getSwipeRefreshView()?.setOnRefreshListener {
            productListView.getSwipeRefreshView()?.isRefreshing = true
            offset = 1
            onLoadData()
        }

        productListView.recyclerView
                .setOnLoadMoreListener(object : OnLoadMoreListener {
                    override fun onLoadMore() {
                        // The page is incremented before the request, so the second page asks for
                        // item offset pageLoadSize.
                        offset += 1
                        productListView.getLoadingView().visibility = View.VISIBLE
                        onLoadData()
                        // Set after the request starts, so further scrolling cannot trigger
                        // another load until a response sets it from the cursor.
                        hasNextPage = false
                    }

                    override fun shouldLoadMore(): Boolean {
                        return hasNextPage
                    }

                })


        editSubCateProductViewModel.loadingStatus.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Loading -> {
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    productListView.getLoadingView().visibility = View.GONE
                    it.throwable.message?.let { errorMessge ->
                        showMessageDialog(text = errorMessge)
                    }

                }
                is OutputProtocolType.Success -> {
                    hideLoading()
                    productListView.getLoadingView().visibility = View.GONE
                }

                is OutputProtocolType.SuccessRefresh -> {
                    // A refresh-type success reloads page 1 through the view model's delayed load
                    // instead of showing the current list.
                    hideLoading()
                    offset = 1
                    onLoadData(true)
                }
                else -> {}
            }

            // Runs after every status, so the swipe spinner never stays on after a response.
            productListView.getSwipeRefreshView()?.apply {
                if (isRefreshing) {
                    isRefreshing = false
                }
            }

        })


        editSubCateProductViewModel.loadProducts.observe(this, Observer {
            when (it) {
                is Resource.Success -> {
                    // Cells are added to the list, or replace it on page 1; data is expected to be
                    // non-null on Success.
                    onConfirmCell(it.data!!.results)
                    // An empty cursor means the server has no further page.
                    hasNextPage = it.data!!.cursor.isNotEmpty()


                    updateFilterCount()

                }
                else -> {}
            }
        })


        editSubCateProductViewModel.changeProductModel.observe(this, Observer {
            // Only the remembered row is redrawn; nothing happens if no cell has reported a change
            // yet.
            if (editItemTuple?.first != null) {
                val position = editItemTuple!!.first
                productListView.recyclerView.adapter?.notifyItemChanged(position)
            }
        })

        editSubCateProductViewModel.changeItems.observe(this, Observer {
            // The emitted list is the current selection; its size drives the header text and the
            // action button.
            updateSelectedCount(it.size)
        })

        editSubCateProductViewModel.changeActionItemType.observe(this@EditSubCateProductsActivity, Observer {
            when (it) {
                ActionItemType.publish -> {
                    showToast(getString(R.string.TXT_SSM_Pending_Cart_Product_Item_Title) + getString(R.string.TXT_PRODUCT_Publish) + getString(R.string.TXT_ITEM_Added_Title))
                }
                ActionItemType.unplish -> {
                    showToast(getString(R.string.TXT_SSM_Pending_Cart_Product_Item_Title) + getString(R.string.TXT_Product_UnPublish) + getString(R.string.TXT_ITEM_Added_Title))
                }
                ActionItemType.delete -> {
                    // With a filter active the delete toast names the count taken in
                    // onHandleAction rather than the generic text.
                    if (selectedFilterModel != null) {
                        showToast(getString(R.string.TXT_Mutiple_Category_Manager_Product_Del_Delay_Message).inject(mapOf("count" to selectItemCount.toString())))
                    } else {
                         showToast(getString(R.string.TXT_SSM_Pending_Cart_Product_Item_Title) + getString(R.string.TXT_APP_Delete) + getString(R.string.TXT_ITEM_Added_Title))
                    }
                }
                ActionItemType.addOther -> {
                    showToast(getString(R.string.TXT_Mutiple_Category_Change_Product_Action_Add_To_Other_Cate_Success))
                }
                ActionItemType.moveFrom -> {
                    showToast(getString(R.string.TXT_APP_Remove) + getString(R.string.TXT_ITEM_Added_Title))
                }
                else -> {}
            }
        })

        onLoadData()
    }

    private fun updateFilterCount() {
        // Counted again from scratch after each page: each selected item whose id does not end in
        // "_all", plus 1 if the last selected category is not "all_cats".
        filterCount = 0

        selectedFilterModel?.filters?.forEach {
            val count = it.filterItems.filter { filterItem ->
                filterItem.isSelected
            }.count {
                !it.id.endsWith("_all")
            }

            // E.g. one filter with selected items "red" and "color_all" adds 1, a second with one
            // selected item adds 1, and a specific category adds 1, giving 3.
            filterCount += count
        }

        val c = selectedFilterModel?.selectedCategory?.lastOrNull()
        if (c != null && c.value.id != "all_cats") {
            filterCount += 1
        }

        // Any active filter switches the empty text to a no-results message instead of the
        // empty-category message.
        if (filterCount > 0) {
            productListView.setEmptyString(R.string.TXT_APP_No_Search_Result)
        } else {
            productListView.setEmptyString(R.string.TXT_Mutiple_Category_Sub_Edit_Product_Empty_Title)
        }
        productListView.checkAndShowEmptyView()

    }

    private fun updateNavigationTitle(categoryTreeNode: CategoryTreeModel) {
        // The subtitle joins the parent names with " / " in the reverse of the order
        // searchAllParent returns; a node without parents gets no subtitle.
        val parentList = categoryTreeNode.searchAllParent().reversed()
        toolbar.setTitle(categoryTreeNode.value.name)

        if (parentList.isNotEmpty()) {
            toolbar.setSubtitle(parentList.joinToString(separator = " / ") {
                it.value.name
            })

            toolbar.setSubtitleTextColor(ColorUtils.shared.queryThemeLightColor(this@EditSubCateProductsActivity))
        }
    }


    private fun onLoadData(isDelayLoad: Boolean = false) {
        val m = HashMap<String, String>()
        m["hits"] = pageLoadSize.toString()
        // Page number becomes an item offset: if pageLoadSize were 20, offset 3 sends "40".
        m["offset"] = "${(((offset - 1) * pageLoadSize))}"



        // For each selected item, its values are assigned by index to the filter's keys, and only
        // when the item's keys and values have the same count; a later selected item overwrites an
        // earlier one for the same key.
        selectedFilterModel?.filters?.forEach { filter ->
            val selectValues = filter.filterItems.filter { item -> item.isSelected }
            selectValues.forEach { selectValue ->
                if (selectValue.keys.size == selectValue.values.size) {
                    var index = 0
                    filter.keys.forEach { key ->
                        m[key] = selectValue.values[index]
                        index++
                    }
                }
            }
        }

        // isReload is true only for page 1; the delayed path is used only by the SuccessRefresh
        // reload.
        if (isDelayLoad) {
            editSubCateProductViewModel.onDelayLoadDate(isReload = (offset - 1) == 0, isCheckAdded = false, params = m)
        } else {
            editSubCateProductViewModel.loadData(isReload = (offset - 1) == 0, isCheckAdded = false, params = m)
        }
    }


    private fun updateSelectedCount(count: Int = 0) {
        headerView.getTitleView().text = getString(R.string.TXT_MULTIPLE_SELECT_SELECTED).inject(mapOf(Pair("count", count.toString())))

        // A count of 0 (the default) disables the action button and dims it to 25% opacity.
        actionBtn.isEnabled = count > 0
        actionBtn.alpha = if (count > 0) 1f else 0.25f
    }


    private fun onConfirmCell(products: List<SubCateProductModel>) {

        // Page 1 replaces the list; later pages append to it.
        if (offset == 1) {
            productListView.recyclerView.removeAllCells()
        }

        val allCells: MutableList<CategoryProductNewCell> = mutableListOf()
        products.forEach {
            // Each cell reports a change as Pair(position, model); the pair is remembered for the
            // row refresh, then the model goes to the view model, which decides the selection.
            allCells.add(CategoryProductNewCell(it, object : SimpleCellInterface {
                override fun <T> callback(data: T) {
                    if (data is Pair<*, *>) {
                        val position = data.first as Int
                        val model = data.second as SubCateProductModel
                        editItemTuple = Pair(position, model)

                        editSubCateProductViewModel.onChangeData(model)
                    }

                }
            }))
        }

        productListView.recyclerView.addCells(allCells)
    }


    private fun showActionBottomSheet() {
        // The bottom sheet reports the index of the chosen item, which onHandleAction maps to an
        // action.
        val items = ActionItemModel.createCateActionItems(this@EditSubCateProductsActivity, 0).toMutableList()

        CommonBottomSheet().also {
            it.create(context = this@EditSubCateProductsActivity, pageList = items, callback = {
                onHandleAction(it)
            })
        }
    }

    private fun onHandleAction(index: Int) {
        // Snapshot taken before any dialog, so the shown count matches the selection at tap time.
        selectItemCount = editSubCateProductViewModel.changeItems.value?.size ?: 0
        // 0 publish, 1 unpublish, 2 delete, 4 remove from category, each only after the user
        // confirms; 3 opens the assignment screen with the selected item ids at once.
        when (index) {
            0 -> {
                showMessageDialog(R.string.TXT_Confirm,
                        R.string.TXT_APP_Cancel, content = getString(R.string.TXT_Product_Mutiple_Edit_Publish_Alert_Title).inject(
                        mapOf("count" to selectItemCount.toString()))) {
                    if (it) {
                        editSubCateProductViewModel.onPublishProducts()
                    }
                }
            }
            1 -> {
                showMessageDialog(R.string.TXT_Confirm,
                        R.string.TXT_APP_Cancel, content = getString(R.string.TXT_Product_Mutiple_Edit_unPublish_Alert_Title).inject(
                        mapOf("count" to selectItemCount.toString()))) {
                    if (it) {
                        editSubCateProductViewModel.onUnPublishProducts()
                    }
                }
            }
            2 -> {
                showMessageDialog(R.string.TXT_Confirm, R.string.TXT_APP_Cancel, content = getString(R.string.TXT_MULTIPLE_SELECT_DELETE_DESCRIPTION)) {
                    if (it) {
                        editSubCateProductViewModel.onDeleteSellingItem()
                    }
                }
            }
            3 -> {
                // With no selection value an empty id list is sent.
                val ids = editSubCateProductViewModel.changeItems.value?.map { product -> product.productItem.itemId }
                        ?: listOf()
                startActivity<AssignCategoriesActivity>("ENTERPAGEWITHTYPEKEY" to EnterPageType.assignOtherCate.identifier, "PRODUCTIDSKEY" to ids)
            }
            4 -> {
                showMessageDialog(R.string.TXT_Confirm,
                        R.string.TXT_APP_Cancel, content = getString(R.string.TXT_Product_Edit_Remove_Products_From_Categories_Desc)) {
                    if (it) {
                        editSubCateProductViewModel.onRemoveProductsFormCate()
                    }
                }
            }
        }
    }
}
