/*
 * Lets the user pick products in two tabs: a paged product list and a list of items already
 * chosen. Selection state and saving belong to EditMsgAddProductViewModel. Fragment callbacks
 * forward paging and selection changes to it, and its LiveData outputs are routed back to
 * whichever fragment is recorded in mFragments. Filter choices arrive as a sticky EventBus event,
 * are kept in selectedFilterModel and become query parameters in onLoadData. The screen closes
 * either by posting one product on LiveEventBus or by returning RESULT_OK with refresh and delay
 * extras.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot

import android.app.Activity
import android.content.Context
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
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.EditMsgAddProductViewModel
import com.garmerel.boutir.activity.product.ProductFilterActivity
import com.garmerel.boutir.activity.product.category.SubCateAddProductListFragment
import com.garmerel.boutir.activity.product.category.SubCateAddProductListener
import com.garmerel.boutir.activity.product.category.SubCateAddProductSelectedFragment
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModelHelper
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.SimpleCellInterface
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.activity.product.models.ProductFilterResponse
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlinx.android.synthetic.main.activity_edit_msg_add_product.*

import kotlin.math.min

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class EditMsgAddProductActivity : BasicActivity() {

    /**
     * Only the size of this array is read here; it sets the page count and the offscreen limit of
     * the pager.
     */
    private val mTitles by lazy {
        arrayOf(
            getString(R.string.TXT_Mutiple_Category_Product_List_Title),
            getString(R.string.TXT_Mutiple_Category_Product_Added_List_Title)
        )
    }

    /**
     * Null when the extra is absent; it is handed to the view model as its construction parameter.
     */
    private val selectedProduct by lazy {
        intent.getSerializableExtra("selectedProduct") as ProductModel?
    }

    /**
     * Defaults to true when the extra is missing; false makes onLoadData add status=published to
     * every request.
     */
    private val includeUnpublishedItem by lazy {
        intent.getBooleanExtra("IncludeUnpublishedItemKey", true)
    }

    /**
     * Koin builds this lazily on first access, which is the observe() call in onBindView.
     */
    private val addProductViewModel by viewModel<EditMsgAddProductViewModel> {
        parametersOf(selectedProduct)
    }

    /**
     * Half the screen width, set in initSubViews; it is both the indicator's width and the step it
     * slides per tab.
     */
    private var indicatorWidth = 0

    //VIEWPAGER的所有FRAGMENT
    private var mFragments = SparseArray<BasicFragment>()
    /**
     * Last value from changeItemCount, used to lengthen the result delay after a successful save.
     */
    private var addedCount = 0

    //  筛选要回传的预设数据
    private var selectedFilterModel: ProductFilterResponse? = null

    override fun setLayout(): Int = R.layout.activity_edit_msg_add_product

    /**
     * The adapter is installed before initEvent, so the tab subscription has a pager to drive when
     * RxBinding emits the current checked id on subscribe.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        addProductViewModel.observe()
        initFragmentAdapter()
        initSubViews()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart also delivers any sticky filter event posted while
        // ProductFilterActivity was on top.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }


    private fun initFragmentAdapter() {
        mainViewPage.isScroll = false
        // Matching the page count keeps both fragments alive, so both positions stay recorded in
        // mFragments.
        mainViewPage.offscreenPageLimit = mTitles.size
        mainViewPage.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            override fun getItem(position: Int): Fragment {
                // Position 0 is the paged list wired to loadDataListener; any other position is
                // the selected-items page wired to selectItemCallBack.
                return if (position == 0) {
                    SubCateAddProductListFragment.newInstance(false).apply {
                        setOnLoadDataListener(loadDataListener)
                    }
                } else SubCateAddProductSelectedFragment.newInstance().apply {
                    setCallback(selectItemCallBack)
                }
            }

            override fun getCount(): Int {
                return mTitles.size
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // super may return a fragment the manager already holds, so recording it here also
                // restores the map after recreation.
                val fragment = super.instantiateItem(container, position)
                if (fragment is BasicFragment) {
                    mFragments.put(position, fragment)
                }
                return fragment
            }

            override fun destroyItem(container: ViewGroup, position: Int,`object`: Any) {
                // Dropped before destruction so observers stop reaching a fragment that is going
                // away.
                mFragments.remove(position)
                super.destroyItem(container, position, `object`)
            }

        }
    }

    private fun initSubViews() {
        tabMenu.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))
        indicatorContainerView.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))
        // For a 1080 px wide screen this is 540, and page 1 places the indicator at a 540 px left
        // margin.
        indicatorWidth = AppUtils.shared.getScreenWidthPixdls() / 2
        val params = FrameLayout.LayoutParams(indicatorWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        indicatorView.layoutParams = params
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener { onBackPressed() }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            addProductViewModel.onSave()
        }.addTo()

        tabSelectedProduct.setOnShakeProofClickListener {
            // The view model answers through tabSelectedProductData, which fills the
            // selected-items page.
            addProductViewModel.getSelectedProducts()
        }.addTo()

        tabMenu.checkedChanges().subscribe {
            // Any checked id other than tabProductList maps to page 1.
            mainViewPage.currentItem = if (it == R.id.tabProductList) 0 else 1
            if (it == R.id.tabProductList) {
                tabProductList.setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_White))
                // The unselected tab takes the theme header color for enterprise users and deep
                // green otherwise.
                if (App.me.isEnterpriseUser()) {
                    tabSelectedProduct.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
                }
                else{
                    tabSelectedProduct.setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Deep_Green))

                }
                onPageChanged(0)

            } else {
                if (App.me.isEnterpriseUser()) {
                    tabProductList.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
                }
                else{
                    tabProductList.setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Deep_Green))

                }

                tabSelectedProduct.setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_White))
                onPageChanged(1)
            }
        }.addTo()

        addProductViewModel.loadProducts.observe(this, {
            when (it){
                is Resource.Success -> {
                    // Results are ignored while the selected-items tab is showing; a non-empty
                    // cursor means more pages can be loaded.
                    if (tabProductList.isChecked) {
                        val canLoadMore = it.data!!.cursor.isNotEmpty()

                        if (mFragments.size() > 0) {
                            // If position 0 isn't recorded, get returns null and the type check
                            // skips the update.
                            val fragment = mFragments.get(0)
                            if (fragment is SubCateAddProductListFragment) {
                                fragment.setUpAddProductList(it.data!!.results, canLoadMore)
                                // The empty-state text reflects how many filter conditions are
                                // active.
                                fragment.changeAndUpdateEmptyText(updateFilterCount())
                            }
                        }
                    }
                }
                else -> {}
            }
        })

        addProductViewModel.isAllSelectStatus.observe(this, {
            if (mFragments.size() > 0) {
                val fragment = mFragments.get(0)
                if (fragment is SubCateAddProductListFragment) {
                    fragment.onChangeSelectState(it)
                }
            }
        })

        addProductViewModel.isNeedToSave.observe(this, {
            toolbar.rightTextView.isEnabled = it
            // A disabled save button is dimmed to a quarter opacity.
            toolbar.rightTextView.alpha = if (it) 1.0F else 0.25F
        })

        addProductViewModel.changeProductModel.observe(this, {
            // Removals are pushed to the selected-items page only while that tab is checked.
            if (tabSelectedProduct.isChecked && mFragments.size() > 1) {
                val fragment = mFragments.get(1)
                if (fragment is SubCateAddProductSelectedFragment) {
                    fragment.onRemoveUnSelectedData(it)
                }
            }
        })

        addProductViewModel.changeItemCount.observe(this, {
            selectedItemCount.visibility = if (it > 0) View.VISIBLE else View.GONE
            selectedItemCount.text = it.toString()
            addedCount = it
        })

        addProductViewModel.tabSelectedProductData.observe(this, {
            if (mFragments.size() > 1) {
                val selectedFragment = mFragments.get(1)
                if (selectedFragment is SubCateAddProductSelectedFragment) {
                    selectedFragment.setSelectedProducts(it)
                }
            }
        })

        addProductViewModel.selectedProductData.observe(this, {
            // Single-product path: the chosen product is posted on the event bus and the screen
            // closes without setting a result.
            LiveEventBus.get("UpdateEditMessengerBotProductKey", ProductModel::class.java).post(it.productItem)
            finish()
        })

        addProductViewModel.loadingStatus.observe(this, {
            when (it) {
                is OutputProtocolType.Loading -> { showLoading() }
                is OutputProtocolType.Success -> { hideLoading() }
                is OutputProtocolType.SuccessAndBack -> {
                    hideLoading()
                    // Delay is 3 plus 2% of the added count, with the fraction truncated, capped
                    // at 10. For 49 added items 0.98 truncates to 0, giving 3; 150 gives 6; 400
                    // gives 11, capped to 10.
                    var delayTime: Long = 3
                    delayTime += (addedCount * 0.02).toLong()
                    delayTime = min(delayTime, 10)

                    val intent = Intent().apply {
                        putExtra("RefreshProduct", true)
                        putExtra("DelayTime", delayTime)
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    // The dialog appears only when the failure carries a message.
                    it.throwable.message?.let { msg -> showMessageDialog(msg) }
                }
                else -> {}
            }
        })

    }

    private fun onPageChanged(position: Int) {
        val layoutParams = indicatorView.layoutParams as FrameLayout.LayoutParams
        // Left margin is 0 for page 0 and indicatorWidth for page 1.
        layoutParams.setMargins(position * indicatorWidth, 0, 0, 0)
        indicatorView.layoutParams = layoutParams
    }

    private var loadDataListener = object : SubCateAddProductListener {
        override fun onLoadDataArray(offset: Int) {
            onLoadData(offset)
        }

        override fun onFiterAction() {
            // With no filter chosen yet, the filter screen opens with no preset; otherwise the
            // current filter model is passed so its selections reappear.
            if (selectedFilterModel == null) {
                //  没有选择过筛选条件，直接跳转回去
                startActivity<ProductFilterActivity>(
                    Pair("ISNEEDCATEDATASKEY", false),
                    Pair("ISENTERWITHPRODUCTTABKEY", false)
                )
            } else {
                //  发现已经有筛选模型回传回去
                startActivity<ProductFilterActivity>(
                    Pair("SELECTEDFILTERKEY", selectedFilterModel!!),
                    Pair("ISNEEDCATEDATASKEY", false),
                    Pair("ISENTERWITHPRODUCTTABKEY", false)
                )
            }
        }

        override fun didSelectedItem(item: SubCateProductModel) {
            addProductViewModel.onChangeData(item)
        }

        override fun onSelectedAll(isCheck: Boolean) {
            addProductViewModel.onChangeAllItemState(isCheck)
        }

    }

    private var selectItemCallBack = object : SimpleCellInterface {
        override fun <T : Any?> callback(data: T) {
            if (data is SubCateProductModel) {
                addProductViewModel.onChangeData(data)
            }
        }
    }

    /**
     * offset is a page number starting at 1; with a page size of 20, page 3 requests offset 40.
     */
    private fun onLoadData(offset: Int) {
        //   分页需要的参数
        val paramMutable = hashMapOf<String, String>()
        paramMutable["hits"] = pageLoadSize.toString()
        paramMutable["offset"] = (pageLoadSize * (offset - 1)).toString()
        //  筛选条件回传判断
        val selectFilterModel = selectedFilterModel

        selectFilterModel?.let {

            val filters = it.filters
            filters?.forEach { filter ->
                val selectItem = filter.filterItems.filter { it.isSelected }
                selectItem.forEach {
                    //  判断回传的key数组有多少个，如果key数组的数量与值数量一致，插入两者
                    if (it.keys.size == it.values.size) {
                        // For each selected item whose key and value counts match, the filter's
                        // keys are paired with the item's values by index; a later item with the
                        // same keys overwrites earlier entries.
                        filter.keys.forEachIndexed { index, key ->
                            paramMutable[key] = it.values[index]
                        }
                    }
                }
            }
        }

        //  分类查询条件
        val selectedCategory = selectedFilterModel?.selectedCategory ?: emptyList()
        if (selectedCategory.isNotEmpty()) {
            // Only the deepest node of the last selected path is used, and "all_cats" adds no
            // category parameter.
            val allPaths = CategoryTreeModelHelper.shared.searchAllSelectedNodes(selectedCategory)
            allPaths.lastOrNull()?.let {
                val target = it.lastOrNull()
                if (target?.value?.id != null && target.value?.id != "all_cats") {
                    paramMutable["category_id"] = target.value!!.id!!
                }
            }
        }

        if (!includeUnpublishedItem) {
            paramMutable["status"] = "published"
        }

        // offset == 1 tells the view model this is a first-page load rather than an append.
        addProductViewModel.loadData(offset == 1, paramMutable)

    }

    // 选中的筛选条件数量
    private fun updateFilterCount(): Int {
        val selectedFilterModelList = selectedFilterModel
        // Counts selected items whose ids don't end in "_all". For example, selected items
        // "size_all", "red" and "blue" give 2.
        val filterCount = selectedFilterModelList?.filters?.sumBy { it.filterItems.filter { it.isSelected }.filter { !it.id.endsWith("_all") }.size } ?: 0

        // An empty category list yields null here, so no extra count is added; a last category
        // other than "all_cats" adds one.
        val categoryCount = selectedFilterModelList?.selectedCategory?.lastOrNull().takeIf {
            it?.value?.id != "all_cats"
        }
        return if (categoryCount != null) filterCount + 1 else filterCount
    }

    // 从筛选进来的回调
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnReloadDataWithFilter(event: EventConstantForProduct.OnReloadDataWithFilter) {
        // Removing the sticky event keeps it from being delivered again on the next onStart.
        EventBus.getDefault().removeStickyEvent(event)
        // A filter response meaning "all" is stored as no filter, so no parameters are added and
        // the filter screen opens without a preset.
        selectedFilterModel = if (event.filterResponse.isAll()) null else event.filterResponse
        if (mFragments.size() > 0) {
            val fragment = mFragments.get(0)
            if (fragment is SubCateAddProductListFragment) {
                // The list fragment shows its loading view while the first page is fetched again.
                fragment.showLoadingView()
            }
        }
        // A new filter always restarts paging from the first page.
        onLoadData(1)
    }

    companion object {
        /**
         * Starts the screen with a plain startActivity; the product extra is omitted when model is
         * null, which leaves selectedProduct null.
         */
        fun newIntent(context: Context, model: ProductModel?, includeUnpublished: Boolean = true) {
            val intent = Intent(context, EditMsgAddProductActivity::class.java)
            if (model != null) {
                intent.putExtra("selectedProduct", model)
            }
            intent.putExtra("IncludeUnpublishedItemKey", includeUnpublished)
            context.startActivity(intent)
        }
    }

}
