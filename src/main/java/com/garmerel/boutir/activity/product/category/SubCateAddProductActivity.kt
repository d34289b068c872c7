/*
 * Runs a two-tab screen for adding products to the category passed in the intent. Page 0 lists
 * products that can be picked and page 1 shows the picked ones, both in a pager switched only by
 * the tab group. Each fragment the pager instantiates is kept in mFragments by position, and the
 * view model's LiveData results are routed to the fragment at that position. The list fragment
 * asks for pages through loadDataListener, which builds a query from the page number and from the
 * filter sent back by ProductFilterActivity as a sticky EventBus event. Saving goes through the
 * view model, and SuccessAndBack finishes with RESULT_OK.
 */
package com.garmerel.boutir.activity.product.category

import android.content.Intent
import com.jakewharton.rxbinding4.widget.checkedChanges
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.product.ProductFilterActivity
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModelHelper
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.SimpleCellInterface
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.activity.product.category.viewmodels.SubCateAddProductViewModel
import com.garmerel.boutir.activity.product.models.ProductFilterResponse
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlinx.android.synthetic.main.activity_sub_cate_add_product.*

import kotlin.math.min

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class SubCateAddProductActivity: BasicActivity() {
    override fun setLayout(): Int? = R.layout.activity_sub_cate_add_product

    /**
     * Its size of two drives both the page count and offscreenPageLimit.
     */
    private val mTitles by lazy { arrayOf<String>(getString(R.string.TXT_Mutiple_Category_Product_List_Title), getString(R.string.TXT_Mutiple_Category_Product_Added_List_Title)) }
    /**
     * Read lazily from the "category" extra; a missing extra makes the cast throw on first access.
     */
    private val category: CategoryTreeModel by lazy { intent.getSerializableExtra("category") as CategoryTreeModel }
    /**
     * Koin builds the view model with the category as its parameter, so the first access also
     * reads the intent extra.
     */
    private val addProductViewModel: SubCateAddProductViewModel by viewModel { parametersOf(category) }
    /**
     * Mirrors the latest changeItemCount value and feeds the delay computed on SuccessAndBack.
     */
    private var addedCount = 0
    /**
     * Half the screen width, set in initSubViews; each page step moves the indicator's left margin
     * by this amount.
     */
    private var indicatorWidth = 0
    /**
     * Null means no filter, including when the filter screen returns an "all" response.
     */
    private var selectedFilterModel: ProductFilterResponse? = null

    /**
     * initSubViews must set indicatorWidth before initEvent subscribes to checkedChanges, whose
     * first emission already calls onPageChanged.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        addProductViewModel.observe()
        initFragmentAdapter()
        initSubViews()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart lets the sticky filter event, posted while this screen was
        // stopped, arrive on return.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    private fun initFragmentAdapter() {
        mainViewPage.isScroll = false

        // Both pages stay alive, so mFragments can hold both and page-1 updates reach the selected
        // fragment even while page 0 is shown.
        mainViewPage.offscreenPageLimit = mTitles.size
        mainViewPage.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            // Listeners are attached only here, when the pager creates a new fragment.
            override fun getItem(position: Int): Fragment {
                if (position == 0) {
                    val fragment = SubCateAddProductListFragment.newInstance()
                    fragment.setOnLoadDataListener(loadDataListener)
                    return fragment
                } else {
                    val fragment = SubCateAddProductSelectedFragment.newInstance()
                    fragment.setCallback(selectItemCallBack)
                    return fragment
                }
            }

            override fun getCount(): Int = mTitles.size

            // Records the fragment by position whether it was just created or reused from the
            // fragment manager.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val item = super.instantiateItem(container, position)
                if (item is BasicFragment) {
                    mFragments.put(position, item)
                }

                return item
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                // Drops the entry so observers don't send data to a destroyed fragment.
                mFragments.remove(position)
                super.destroyItem(container, position, `object`)
            }
        }
    }

    /**
     * Keys are page positions 0 and 1; a missing key yields null, which the observers' type checks
     * skip.
     */
    private var mFragments = SparseArray<BasicFragment>()
    private fun initSubViews() {
        tabMenu.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))
        indicatorContainerView.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))

        // The indicator covers one of the two tabs
        indicatorWidth = AppUtils.shared.getScreenWidthPixdls() / 2
        val params = FrameLayout.LayoutParams(indicatorWidth, FrameLayout.LayoutParams.MATCH_PARENT)
        indicatorView.layoutParams = params
    }

    private fun initEvent() {
        val leftDis = toolbar.leftIconView.setOnShakeProofClickListener { onBackPressed() }
        leftDis.addTo()

        val rightDis = toolbar.rightTextView.setOnShakeProofClickListener { addProductViewModel.onSave() }
        rightDis.addTo()

        val tabSelectedProDis = tabSelectedProduct.setOnShakeProofClickListener { addProductViewModel.getSelectedProducts() }
        tabSelectedProDis.addTo()

        // RxBinding's checkedChanges emits the current checked id on subscribe, so the tab colours
        // and indicator are set up at once. Any id other than tabProductList selects page 1; on a
        // 1080 px wide screen the indicator margin becomes 540.
        val dis = tabMenu.checkedChanges().subscribe {
            mainViewPage.currentItem = if (it != R.id.tabProductList) 1 else 0
            if (it != R.id.tabProductList) {
                // The unselected tab uses the theme header colour for enterprise users and deep
                // green otherwise.
                if (App.me.isEnterpriseUser()) {
                    tabProductList.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
                } else {
                    tabProductList.setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Deep_Green))
                }
                tabSelectedProduct.setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_White))
                onPageChanged(1)
            } else {
                tabProductList.setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_White))
                if (App.me.isEnterpriseUser()) {
                    tabSelectedProduct.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
                } else {
                    tabSelectedProduct.setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Deep_Green))
                }
                onPageChanged(0)
            }
        }
        dis.addTo()

        // Results are applied only while the product list tab is checked. A non-empty cursor means
        // more pages exist. The empty text also gets the active filter count.
        addProductViewModel.loadProducts.observe(this, {
            if (it is Resource.Success) {
                if (tabProductList.isChecked) {
                    val hasMoreData = it.data!!.cursor.length > 0
                    if (mFragments.size() > 0) {
                        val fragment = mFragments[0]
                        if (fragment is SubCateAddProductListFragment) {
                            fragment.setUpAddProductList(it.data!!.results, hasMoreData)
                            fragment.changeAndUpdateEmptyText(updateFilterCount())
                        }
                    }
                }
            }
        })

        // Pushes the view model's select-all state into the list fragment's select-all control.
        addProductViewModel.isAllSelectStatus.observe(this, { isSelectAll ->
            if (mFragments.size() > 0) {
                val fragment = mFragments[0]
                if (fragment is SubCateAddProductListFragment) {
                    fragment.onChangeSelectState(isSelectAll)
                }
            }
        })

        // Save is enabled only when the view model reports changes, and is dimmed to 0.25 alpha
        // otherwise.
        addProductViewModel.isNeedToSave.observe(this, { isNeedToSave ->
            toolbar.rightTextView.isEnabled = isNeedToSave
            toolbar.rightTextView.alpha = if (isNeedToSave) 1.0f else 0.25f
        })

        addProductViewModel.changeProductModel.observe(this, { dataTransfer ->
            if (tabSelectedProduct.isChecked) {
                if (mFragments.size() > 1) {
                    val fragment = mFragments[1]
                    if (fragment is SubCateAddProductSelectedFragment) {
                        fragment.onRemoveUnSelectedData(dataTransfer)
                    }
                }
            }
        })

        addProductViewModel.changeItemCount.observe(this, { count ->
            selectedItemCount.visibility = if (count > 0) View.VISIBLE else View.GONE
            selectedItemCount.text = count.toString()
            addedCount = count
        })

        // Fires after the selected tab's click calls getSelectedProducts, and fills page 1 with
        // that set.
        addProductViewModel.tabSelectedProductData.observe(this, { originalSet ->
            if (mFragments.size() > 1) {
                val fragment = mFragments[1]
                if (fragment is SubCateAddProductSelectedFragment) {
                    fragment.setSelectedProducts(originalSet)
                }
            }
        })

        addProductViewModel.loadingStatus.observe(this, { status ->
            when(status) {
                is OutputProtocolType.Loading -> {
                    showLoading()
                }
                is OutputProtocolType.Success ->  {
                    hideLoading()
                }
                is OutputProtocolType.SuccessAndBack -> {
                    hideLoading()
                    // Delay grows with the number of added products, capped at 10
                    val delayTime = min((3 + addedCount * 0.02), 10.0).toLong()
                    val intent= Intent()
                    intent.putExtra("RefreshProduct", true)
                    intent.putExtra("DelayTime", delayTime)
                    setResult(RESULT_OK, intent)
                    finish()
                }
                is OutputProtocolType.Failure ->  {
                    hideLoading()
                    // A failure with no message hides the loader without showing a dialog.
                    status.throwable.message?.let { msg ->
                        showMessageDialog(msg)
                    }
                }
                else -> {}
            }
        })
    }

    private fun onPageChanged(position: Int) {
        // Shifting the left margin by whole indicator widths places the indicator under the chosen
        // tab.
        val params = indicatorView.layoutParams as FrameLayout.LayoutParams
        params.setMargins(position * indicatorWidth, 0, 0, 0)
        indicatorView.layoutParams = params
    }

    /**
     * start is a 1-based page number. If pageLoadSize were 20, page 3 would request hits 20 at
     * offset 40.
     */
    private fun onLoadData(start: Int) {
        val queryDic = HashMap<String, String>()

        queryDic["hits"] = pageLoadSize.toString()
        queryDic["offset"] = (pageLoadSize * (start - 1)).toString()

        // For every selected item whose keys and values counts match, each filter key is mapped to
        // the item value at the same index. A later item overwrites an earlier one that uses the
        // same key.
        selectedFilterModel?.filters?.let { output ->
            output.forEach { filter ->
                val filterItems = filter.filterItems.filter { it.isSelected }
                filterItems.forEach { filterItem ->
                    if (filterItem.keys.count() == filterItem.values.count()) {
                        filter.keys.forEachIndexed { index, key ->
                            queryDic[key] = filterItem.values.get(index)
                        }
                    }
                }
            }
        }

        // Uses the last node of the last path found for the selected category; "all_cats" adds no
        // category_id, so all categories are searched.
        selectedFilterModel?.selectedCategory?.takeIf { it.isNotEmpty() }?.let { selectedCate ->

            var cate: CategoryTreeModel? = null
            (CategoryTreeModelHelper.shared.searchAllSelectedNodes(selectedCate)).lastOrNull()?.lastOrNull()?.let {
                cate = it
            }
            val selectCateId = cate?.value?.id
            if (selectCateId != null && selectCateId != "all_cats") {
                queryDic["category_id"] = selectCateId
            }
        }

        // The first page replaces the existing data
        addProductViewModel.loadData(start == 1, queryDic)
    }

    /**
     * Given to the list fragment in getItem; onLoadDataArray's argument is passed on as the page
     * number.
     */
    private val loadDataListener: SubCateAddProductListener = object : SubCateAddProductListener {
        override fun onLoadDataArray(offset: Int) {
            onLoadData(offset)
        }

        override fun didSelectedItem(item: SubCateProductModel) {
            addProductViewModel.onChangeData(item)
        }

        override fun onSelectedAll(isCheck: Boolean) {
            addProductViewModel.onChangeAllItemState(isCheck)
        }

        // Opens the filter screen with the current filter, if any. The result comes back through
        // OnReloadDataWithFilter, not through an activity result.
        override fun onFiterAction() {
            if (selectedFilterModel == null) {
                startActivity<ProductFilterActivity>(
                    "ISINCLUDCATEKEY" to "true",
                    "ISENTERWITHPRODUCTTABKEY" to false
                )
            } else {
                startActivity<ProductFilterActivity>(
                    "SELECTEDFILTERKEY" to selectedFilterModel!!,
                    "ISINCLUDCATEKEY" to "true",
                    "ISENTERWITHPRODUCTTABKEY" to false
                )
            }
        }
    }

    /**
     * Counts the selected filter items whose id doesn't end in "_all", plus one if the last
     * selected category isn't "all_cats". For example, "color_red" and "size_all" with category
     * "shoes" give 2.
     */
    private fun updateFilterCount () : Int {
        var count = 0
        selectedFilterModel?.filters?.forEach { filter ->
            val filterItems = filter.filterItems.filter { it.isSelected }

            filterItems.forEach { filterItem ->
                if (!filterItem.id.endsWith("_all")) {
                    count += 1
                }
            }
        }

        selectedFilterModel?.selectedCategory?.let { selectedCate ->
            val cate = selectedCate.lastOrNull()
            if (cate != null && !(cate.value.id == "all_cats")) {
                count += 1
            }
        }
        return count
    }

    /**
     * A sticky event is delivered on register in onStart even if it was posted while this screen
     * was stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun OnReloadDataWithFilter(event: EventConstantForProduct.OnReloadDataWithFilter) {
        // Removed so the same filter isn't delivered again on the next onStart.
        EventBus.getDefault().removeStickyEvent(event)
        selectedFilterModel = if (event.filterResponse.isAll()) null else event.filterResponse

        if (mFragments.size() > 0) {
            val fragment = mFragments[0]
            if (fragment is SubCateAddProductListFragment) {
                fragment.showLoadingView()
            }
        }
        // Reloads from page 1, so the new filter replaces the list rather than adding to it.
        onLoadData(1)
    }

    /**
     * The selected-products fragment reports toggled items here. Data that isn't a
     * SubCateProductModel is ignored.
     */
    private var selectItemCallBack = object : SimpleCellInterface {
        override fun <T> callback(data: T) {
            (data as? SubCateProductModel)?.let {
                addProductViewModel.onChangeData(it)
            }
        }
    }
}
