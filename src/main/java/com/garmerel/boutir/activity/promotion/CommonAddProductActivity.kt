/*
 * Lets the user pick products to add on a two-page pager: a product list and a list of products
 * already selected. CampaignAddProductViewModel holds all selection state, and the activity is the
 * go-between. Fragment callbacks call view model methods, and the view model's LiveData are pushed
 * back into the fragments cached in mFragments. Page loads go from the list fragment through
 * loadDataListener into onLoadData, which builds query parameters from the current filter. A
 * filter chosen in ProductFilterActivity returns as a sticky EventBus event that clears old
 * results and reloads from page 1.
 */
package com.garmerel.boutir.activity.promotion

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.jakewharton.rxbinding4.widget.checkedChanges
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.product.ProductFilterActivity
import com.garmerel.boutir.activity.product.category.SubCateAddProductListFragment
import com.garmerel.boutir.activity.product.category.SubCateAddProductListener
import com.garmerel.boutir.activity.product.category.SubCateAddProductSelectedFragment
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModelHelper
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.SimpleCellInterface
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.activity.product.models.ProductFilterResponse
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.promotion.Campaign.viewModels.CampaignAddProductViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.activity_common_add_product.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf
import kotlin.LazyThreadSafetyMode
import kotlin.collections.emptyList
import kotlin.math.min

class CommonAddProductActivity : BasicActivity() {
    /**
     * as? only checks that the extra is a List, because element types are erased at runtime; null
     * when the extra is missing. The value is handed to the view model through Koin parameters.
     */
    private val selectedProducts by lazy { intent.getSerializableExtra("selectedProducts") as? List<ProductModel> }
    /**
     * When null, saving just finishes the screen without posting the selection on LiveEventBus.
     */
    private val refreshKey by lazy { intent.getStringExtra("refreshKey") }
    /**
     * Half the screen width, set in initSubViews; onPageChanged shifts the indicator by this many
     * pixels per page.
     */
    private var indicatorWidth = 0
    private val canSelectAll by lazy {
        intent.getBooleanExtra("canSelectAll", false)
    }
    /**
     * Created without locking on first access, which happens in onBindView on the main thread.
     */
    private val addProductViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<CampaignAddProductViewModel> { parametersOf(selectedProducts) }
    }
    /**
     * Null means no active filter, including when the incoming filter isAll(). It drives the query
     * in onLoadData, the count in updateFilterCount and which extras the filter screen gets.
     */
    private var selectedFilterModel: ProductFilterResponse? = null
    /**
     * Last count from changeItemCount, kept only to size the DelayTime result extra.
     */
    private var addedCount: Int = 0

    override fun setLayout(): Int {
        return R.layout.activity_common_add_product
    }

    /**
     * initSubViews must run before initEvent: checkedChanges emits the current tab at once, and
     * onPageChanged then needs indicatorWidth already set.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        addProductViewModel.observe()
        initFragmentAdapter()
        initSubViews()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart delivers any pending sticky filter event as soon as this screen
        // is visible again after ProductFilterActivity. Unregistering in onStop means events are
        // not handled while it is hidden.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Fragments the pager actually built, keyed by position: 0 is the product list, 1 the selected
     * list. Observers read from here and skip silently when a position is absent.
     */
    private var mFragments = SparseArray<BasicFragment>()
    private val mTitles: Array<String> by lazy {
        arrayOf(
            getString(R.string.TXT_Mutiple_Category_Product_List_Title),
            getString(R.string.TXT_Mutiple_Category_Product_Added_List_Title)
        )
    }

    private fun initFragmentAdapter() {
        mainViewPage.isScroll = false
        // With two titles the limit is 2, so both pages stay alive and both entries stay in
        // mFragments. Paging is driven only by the tab group in initEvent.
        mainViewPage.offscreenPageLimit = mTitles.size
        mainViewPage.adapter =
            object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                // The load listener and the selection callback are attached only here, when the
                // pager creates a new fragment.
                override fun getItem(position: Int): Fragment {
                    var mFragment: Fragment
                    if (position == 0) {
                        mFragment = SubCateAddProductListFragment.newInstance(canSelectAll = canSelectAll)
                        mFragment.setOnLoadDataListener(loadDataListener)
                    } else {
                        mFragment = SubCateAddProductSelectedFragment.newInstance()
                        mFragment.setCallback(selectItemCallBack)
                    }
                    return mFragment

                }

                override fun getCount(): Int {
                    return mTitles.size
                }

                // super returns either a fragment the FragmentManager already holds or one just
                // made by getItem, so caching here covers both cases.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val fragment = super.instantiateItem(container, position)
                    if (fragment is BasicFragment) {
                        mFragments.put(position, fragment)
                    }
                    return fragment
                }

                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                    mFragments.remove(position)
                    super.destroyItem(container, position, `object`)
                }
            }
    }

    private fun initSubViews() {
        tabMenu.setBackgroundColor(
            ColorUtils.shared.queryThemePrimaryColor(this)
        )
        indicatorContainerView.setBackgroundColor(
            ColorUtils.shared.queryThemePrimaryColor(this)
        )
        // Two tabs, so each gets half. A 1080px screen gives 540, and page 1 gets a 540px left
        // margin.
        indicatorWidth = AppUtils.shared.getScreenWidthPixdls() / 2
        val params = FrameLayout.LayoutParams(indicatorWidth, FrameLayout.LayoutParams.MATCH_PARENT)
        indicatorView.layoutParams = params
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener { onBackPressed() }.addTo()
        toolbar.rightTextView.setOnShakeProofClickListener {
                addProductViewModel.onSave()
            }.addTo()

        // The result comes back asynchronously through tabSelectedProductData, which fills the
        // selected page.
        tabSelectedProduct.setOnShakeProofClickListener {
            addProductViewModel.getSelectedProducts()
        }.addTo()

        // Any checked id other than tabProductList, including none, selects page 1. Colours depend
        // on the tab and on whether the user is an enterprise user.
        tabMenu.checkedChanges().subscribe {
            mainViewPage.currentItem = if (it != null && it == R.id.tabProductList) 0 else 1
            if (it != null && it == R.id.tabProductList) {
                tabProductList.setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_White))
                if (App.me.isEnterpriseUser()) {
                    tabSelectedProduct.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
                } else {
                    tabSelectedProduct.setTextColor(
                        ColorUtils.shared.getColor(
                            this,
                            R.color.COLOR_Deep_Green
                        )
                    )
                }
                onPageChanged(0)
            } else {
                if (App.me.isEnterpriseUser()) {
                    tabProductList.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
                } else {
                    tabProductList.setTextColor(
                        ColorUtils.shared.getColor(
                            this,
                            R.color.COLOR_Deep_Green
                        )
                    )
                }
                tabSelectedProduct.setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_White))
                onPageChanged(1)
            }
        }.addTo()

        addProductViewModel.loadProducts.observe(this) { result ->
            when (result) {
                is Resource.Success -> {
                    // Results that arrive while the selected tab is showing are dropped. A
                    // non-empty cursor is passed to the fragment as isAddLoad. The filter badge
                    // count is recomputed on every successful load.
                    if (tabProductList.isChecked) {
                        val isAddLoad = result.data!!.cursor.isNotEmpty()
                        if (mFragments.size() > 0) {
                            (mFragments[0] as? SubCateAddProductListFragment)?.run {
                                setUpAddProductList(result.data!!.results, isAddLoad)
                                changeAndUpdateEmptyText(updateFilterCount())
                            }
                        }
                    }
                }
                else -> {
                    // do nothing
                }
            }
        }

        addProductViewModel.isAllSelectStatus.observe(this) { isAllSelect ->
            if (mFragments.size() > 0) {
                (mFragments[0] as? SubCateAddProductListFragment)?.onChangeSelectState(isAllSelect)
            }
        }

        // Save is enabled only when the view model reports changes; while disabled it is drawn at
        // 25% opacity.
        addProductViewModel.isNeedToSave.observe(this) { isNeedToSave ->
            toolbar.rightTextView.isEnabled = isNeedToSave
            toolbar.rightTextView.alpha = if (isNeedToSave) 1.0f else 0.25f
        }

        // Only the visible selected page is updated; it is refilled from tabSelectedProductData
        // when its tab is tapped.
        addProductViewModel.changeProductModel.observe(this) { product ->
            if (tabSelectedProduct.isChecked) {
                if (mFragments.size() > 1)
                    (mFragments[1] as? SubCateAddProductSelectedFragment)?.onRemoveUnSelectedData(product)
            }
        }

        // The badge hides at zero.
        addProductViewModel.changeItemCount.observe(this) { count ->
            selectedItemCount.visibility = if (count > 0) View.VISIBLE else View.GONE
            selectedItemCount.text = count.toString()
            addedCount = count
        }

        addProductViewModel.tabSelectedProductData.observe(this) { data ->
            if (mFragments.size() > 1) {
                (mFragments[1] as? SubCateAddProductSelectedFragment)?.setSelectedProducts(data)
            }
        }

        // Listeners on refreshKey receive the unwrapped productItem list. The screen finishes
        // whether or not anything was posted.
        addProductViewModel.selectedProductsData.observe(this) { data ->
            if (refreshKey != null) {
                LiveEventBus.get(refreshKey!!, List::class.java)
                    .post(data.map { it.productItem })
            }
            finish()
        }

        addProductViewModel.loadingStatus.observe(this) { status ->
            when (status) {
                is OutputProtocolType.Loading -> {
                    showLoading()
                }
                is OutputProtocolType.Success -> {
                    hideLoading()
                }
                is OutputProtocolType.SuccessAndBack -> {
                    hideLoading()
                    // The delay is min(3 + 0.02 × addedCount, 10), truncated by toLong. 50 items
                    // give 4, 349 give 9.98 and so 9, and 350 or more are capped at 10.
                    val time = min(2.0 + 1.0 + addedCount * 0.02, 10.0).toLong()
                    setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra("RefreshProduct", true)
                        putExtra("DelayTime", time)
                    })
                    finish()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    // A failure with no message hides the loading view without showing a dialog.
                    status.throwable.message?.let { showMessageDialog(it) }
                }
                else -> {}
            }
        }
    }

    private fun onPageChanged(page: Int) {
        val params = indicatorView.layoutParams as FrameLayout.LayoutParams
        params.setMargins(indicatorWidth * page, 0, 0, 0)
        indicatorView.layoutParams = params
    }

    /**
     * The argument is a 1-based page number. With a pageLoadSize of 20, page 3 sends offset 40 and
     * hits 20.
     */
    private fun onLoadData(page: Int) {
        val params = hashMapOf<String, String>()
        params["hits"] = pageLoadSize.toString()
        params["offset"] = (pageLoadSize * (page - 1)).toString()
        // For each selected filter item whose key and value counts match, values are written under
        // the model's keys by index. A later item writing the same key overwrites the earlier one.
        selectedFilterModel?.filters?.let { models ->
            models.forEach { model ->
                model.filterItems.filter { it.isSelected }.forEach { filterItem ->
                    //keys將是option字串,而values值是對應的值,為filter做呼叫api時是入樣的
                    if (filterItem.keys.size == filterItem.values.size) {
                        model.keys.forEachIndexed { index, s ->
                            params[s] = filterItem.values[index]
                        }
                    }
                }
            }
        }

        // Only the deepest node of the last selected branch is used. all_cats adds no category_id,
        // so every category is searched.
        val selectedCates = selectedFilterModel?.selectedCategory ?: emptyList<CategoryTreeModel>()
        if (selectedCates.isNotEmpty()) {
            CategoryTreeModelHelper.shared.searchAllSelectedNodes(selectedCates).lastOrNull()?.lastOrNull()?.let { model ->
                model.value?.id?.let {
                    if (it != "all_cats") {
                        params["category_id"] = it
                    }
                }
            }
        }
        // page == 1 tells the view model this is a fresh load rather than a further page.
        addProductViewModel.loadData(page == 1, params)
    }

    private var loadDataListener: SubCateAddProductListener = object : SubCateAddProductListener {
        override fun onLoadDataArray(offset: Int) {
            // The list fragment's value is passed straight on as the page number.
            onLoadData(offset)
        }

        override fun didSelectedItem(item: SubCateProductModel) {
            addProductViewModel.onChangeData(item)
        }

        override fun onSelectedAll(isCheck: Boolean) {
            addProductViewModel.onChangeAllItemState(isCheck)
        }

        // The current filter is passed only when one exists, so the filter screen opens with its
        // previous choices. Its result comes back through OnReloadDataWithFilter, not through an
        // activity result.
        override fun onFiterAction() {
            if (selectedFilterModel == null)
                startActivity<ProductFilterActivity>(
                    "ISNEEDCATEDATASKEY" to false,
                    "ISENTERWITHPRODUCTTABKEY" to false
                )
            else
                startActivity<ProductFilterActivity>(
                    "SELECTEDFILTERKEY" to selectedFilterModel!!,
                    "ISNEEDCATEDATASKEY" to false,
                    "ISENTERWITHPRODUCTTABKEY" to false
                )
        }
    }

    /**
     * Selection changes from the selected page go through the same view model method as the list
     * page; data of any other type is ignored.
     */
    private var selectItemCallBack: SimpleCellInterface = object : SimpleCellInterface {
        override fun <T> callback(data: T) {
            if (data is SubCateProductModel) {
                addProductViewModel.onChangeData(data)
            }
        }
    }

    /**
     * Counts selected filter items whose id does not end in _all, plus one for a specific last
     * category. Selected items color_red and size_all with category shoes give 2.
     */
    private fun updateFilterCount(): Int {
        var count = 0
        selectedFilterModel?.filters?.forEach { model ->
            model.filterItems.filter { it.isSelected }.forEach {
                if (!it.id.endsWith("_all")) {
                    count += 1
                }
            }
        }
        // 只有非'顯示所有類別'的時候，我們才需要顯示從類別傳過來的數量,因為是必然的1
        // 如果是'顯示所有類別'的時候，在新的'加購產品'頁面直接是0
        val lastCategory = selectedFilterModel?.selectedCategory?.lastOrNull()
        if (lastCategory != null && lastCategory.value?.id != "all_cats") {
            count += 1
        }
        return count
    }

    /**
     * The sticky event is removed so it is not delivered again on the next onStart. The list shows
     * its loading view, and results restart from page 1 with the new filter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun OnReloadDataWithFilter(event: EventConstantForProduct.OnReloadDataWithFilter) {
        //刪除掉常駐消息
        EventBus.getDefault().removeStickyEvent(event)
        selectedFilterModel = if (event.filterResponse.isAll()) {
            null
        } else {
            event.filterResponse
        }

        if (mFragments.size() > 0) {
            (mFragments[0] as? SubCateAddProductListFragment)?.showLoadingView()
        }
        onLoadData(1)
    }
}
