/*
 * Shows product filter options as a list of cells, lets the user pick one option per filter group,
 * a price range and categories, and then posts the result as a sticky EventBus event before
 * closing. The filter data arrives either through the intent or from the product filter service.
 * Both paths end in createCell, which turns the ProductFilterResponse in selectedFilterModel into
 * cells, and then in onConfirmCell, which replaces the whole list. Option taps change
 * selectedFilterModel in place and rebuild every cell. A category change made on
 * AssignCategoriesActivity comes back as a sticky event, delivered only between onStart and
 * onStop.
 */
package com.garmerel.boutir.activity.product

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.jaychang.srv.kae.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.AssignCategoriesActivity
import com.garmerel.boutir.activity.product.category.EnterPageType
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModelHelper
import com.garmerel.boutir.activity.product.cell.ProductFilterCell
import com.garmerel.boutir.activity.product.cell.ProductFilterRangePriceCell
import com.garmerel.boutir.activity.product.models.FilterModelType
import com.garmerel.boutir.activity.product.models.ProductFilterItemModel
import com.garmerel.boutir.activity.product.models.ProductFilterResponse
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getProductCommonFilter
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.isNumber
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.RefreshRecycleView
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.subscribeBy
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals

class ProductFilterActivity : BasicActivity() {

    /**
     * Intent extra keys for the current selection, whether the category group is shown, which
     * event the done button posts, and a category string passed to the filter request.
     */
    companion object{
        const val SELECTEDFILTERKEY = "SELECTEDFILTERKEY"
        const val ISNEEDCATEDATASKEY = "ISNEEDCATEDATASKEY"
        const val ISENTERWITHPRODUCTTABKEY = "ISENTERWITHPRODUCTTABKEY"

        const val ISINCLUDCATEKEY = "ISINCLUDCATEKEY"
    }

    /**
     * The working selection, which cells and the done button read and change. It stays null until
     * it is set from the intent or from the first successful fetch.
     */
    private var selectedFilterModel: ProductFilterResponse? = null
    /**
     * When false, createCell leaves out the "category_id" group entirely, header included.
     */
    private var isNeedCateDatas = true
    /**
     * Picks the event the done button posts: OnUpdateProductFilter when true,
     * OnReloadDataWithFilter otherwise.
     */
    private var isEnterWithProductTab = true
    private var includCate: String? = null

    override fun setLayout(): Int {
        return R.layout.activity_product_filter
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        // Registration follows onStart/onStop, so the sticky category event is handled only while
        // the screen is started. An event posted while the screen is stopped is delivered on the
        // next onStart.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    private fun initCommon(){
        findViewById<ConstraintLayout>(R.id.rootView).setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))

        (this.intent.getSerializableExtra(SELECTEDFILTERKEY) as? ProductFilterResponse)?.let { it ->
            selectedFilterModel = it
        }
        isNeedCateDatas = this.intent.getBooleanExtra(ISNEEDCATEDATASKEY, true)
        isEnterWithProductTab = this.intent.getBooleanExtra(ISENTERWITHPRODUCTTABKEY, true)

        includCate = this.intent.getStringExtra(ISINCLUDCATEKEY)

        // With no selection in the intent the data is fetched. Otherwise the loading view is
        // hidden and the list is built straight from the passed model, with no request.
        if (selectedFilterModel == null) {
            onLoadData()
        }else{
            findViewById<RefreshRecycleView>(R.id.filterContentView).getLoadingView().visibility = View.GONE
            this.onConfirmCell(createCell(selectedFilterModel))
        }
    }

    private fun initEvent(){
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnClickListener { this.finish() }
        findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnClickListener {
            // Reset calls resetStatus(true) on the whole response and rebuilds. With no model,
            // createCell returns an empty list and the list is cleared.
            this.selectedFilterModel?.resetStatus(true)
            val resultCells = this.createCell(selectedFilterModel)
            this.onConfirmCell(resultCells)
        }

        findViewById<ThemeTextView>(R.id.doneButton).setOnClickListener {
            if(selectedFilterModel == null){
                return@setOnClickListener
            }
            // The range check looks only at the last filter group, so a selected range item in any
            // other group is not validated here.
            val rangePriceItem:ProductFilterItemModel? = selectedFilterModel?.filters?.lastOrNull()?.filterItems?.firstOrNull { it.isSelected && it.isRange  }
            rangePriceItem?.let {
                // A missing bound counts as "0.0", so two null bounds pass as 0.0 to 0.0. Empty or
                // non-numeric text, or a "to" below "from" (for example from "10", to "5"), shows
                // the range dialog and keeps the screen open.
                val fromStr = it.priceFrom ?: "0.0"
                val toStr = it.priceTo ?: "0.0"
                if(fromStr.isEmpty()){
                    showMessageDialog(R.string.TXT_Product_Filter_Pirce_Rang_Title)
                    return@setOnClickListener
                }
                if(!fromStr.isNumber()){
                    showMessageDialog(R.string.TXT_Product_Filter_Pirce_Rang_Title)
                    return@setOnClickListener
                }

                if(toStr.isEmpty()){
                    showMessageDialog(R.string.TXT_Product_Filter_Pirce_Rang_Title)
                    return@setOnClickListener
                }
                if(!toStr.isNumber()){
                    showMessageDialog(R.string.TXT_Product_Filter_Pirce_Rang_Title)
                    return@setOnClickListener
                }
                if(toStr.toDouble() < fromStr.toDouble() ){
                    showMessageDialog(R.string.TXT_Product_Filter_Pirce_Rang_Title)
                    return@setOnClickListener
                }

                // The validated bounds replace the item's values as exactly two entries, [from,
                // to].
                it.values.clear()
                it.values.add(fromStr)
                it.values.add(toStr)
            }

            // The event is sticky, so a subscriber that registers later still receives the
            // selection.
            if (isEnterWithProductTab) EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateProductFilter(selectedFilterModel!!))
            else EventBus.getDefault().postSticky(EventConstantForProduct.OnReloadDataWithFilter(selectedFilterModel!!))
            this.finish()
        }

        findViewById<RefreshRecycleView>(R.id.filterContentView).getSwipeRefreshView()?.setOnRefreshListener { this.onLoadData() }
    }

    /**
     * Errors carried in response.throwable are wrapped with an empty cell list, so they reach
     * onNext rather than onError. onError handles only failures of the stream itself. Both
     * handlers stop the refresh spinner and hide the loading view.
     */
    private fun onLoadData() {
        RxServiceFactory.shared.getProductCommonFilter(includCate)
                .flatMap { response ->
                    val errorPair = Pair(emptyList<SimpleCell<*>>(), response.throwable)
                    if (response.throwable != null) {
                        Observable.just(errorPair)
                    } else {
                        // Only the first successful result is stored. On a pull-to-refresh the
                        // stored model is kept, and only the displayed cells come from the new
                        // response.
                        if (this.selectedFilterModel == null) {
                            this.selectedFilterModel = response.result
                        }
                        Observable.just(Pair(this.createCell(response.result), response.throwable))
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        findViewById<RefreshRecycleView>(R.id.filterContentView).getSwipeRefreshView()?.isRefreshing = false
                        findViewById<RefreshRecycleView>(R.id.filterContentView).getLoadingView().visibility = View.GONE
                        it.message?.let {msg ->
                            showMessageDialog(msg)
                        }
                    },
                    onNext = { pair ->
                        findViewById<RefreshRecycleView>(R.id.filterContentView).getSwipeRefreshView()?.isRefreshing = false
                        findViewById<RefreshRecycleView>(R.id.filterContentView).getLoadingView().visibility = View.GONE
                        val throwable = pair.second
                        if (throwable != null) {
                            this.showMessageDialog(throwable.message)
                        } else {
                            this.onConfirmCell(pair.first)
                        }
                    }
                ).addTo()
    }

    /**
     * Builds a header cell per filter group, then either one category cell or one cell per option.
     * A null response gives an empty list.
     */
    private fun createCell(filterResult: ProductFilterResponse?): List<SimpleCell<*>>{
        if(filterResult == null){
            return emptyList()
        }
        val resultCells = ArrayList<SimpleCell<*>>()
        filterResult.filters.forEach { itemMaster ->
            if((if(isNeedCateDatas) false else itemMaster.id == "category_id")) return@forEach

            val headerCell = ProductFilterCell(itemMaster.displayName)
            headerCell.isHeader = true
            resultCells.add(headerCell)

           // The category group shows one cell for the last selected node. Its resideFilterTitle
           // lists every selected path, one per line, with the names on each path joined by " / ".
           // For example, the paths [A, B] and [C] give "A / B\nC".
           if (itemMaster.id == "category_id") {
               var categoryResideStr = ""
               val resideCategoryArr = CategoryTreeModelHelper.shared.searchAllSelectedNodes(
                   filterResult.selectedCategory
               )
               if (resideCategoryArr.isNotEmpty()) {
                   resideCategoryArr.forEach { reside ->
                       if (categoryResideStr.isEmpty()) {
                           categoryResideStr =
                               reside.joinToString(separator = " / ") { it.value.name }
                       } else {
                           categoryResideStr += "\n" +
                                   reside.joinToString(separator = " / ") { it.value.name }
                       }
                   }
               }

               val nextCategoryItem = filterResult.selectedCategory.lastOrNull()
               // With no selected category, the group shows only its header.
               if (nextCategoryItem != null) {
                   val categoryCell = ProductFilterCell(nextCategoryItem)
                   categoryCell.resideFilterTitle = categoryResideStr
                   categoryCell.isShowArrowImage = true

                   // Opens the category picker in filter mode with the current categories. The
                   // picker's result returns through OnUpdateFilterChangeCategory.
                   categoryCell.setOnCellClickListener {
                       AnkoInternals.internalStartActivity(
                           this,
                           AssignCategoriesActivity::class.java,
                           arrayOf(
                               "ENTERPAGEWITHTYPEKEY" to EnterPageType.filter.identifier,
                               "EDITSUBCATEGORYMODELKEY" to filterResult.selectedCategory
                           )
                       )
                   }
                   resultCells.add(categoryCell)
               }
           }else{
                itemMaster.filterItems.forEach{ item ->
                    // Carry over the price range already entered in the current selection
                    selectedFilterModel?.filters?.firstOrNull { it.id == itemMaster.id }?.filterItems?.firstOrNull { it.id == item.id }?.let{
                        item.priceFrom = it.priceFrom
                        item.priceTo = it.priceTo
                    }

                    // Tapping a range cell also scrolls the rebuilt list to its last cell.
                    if (itemMaster.type == FilterModelType.priceRange) {
                        val cell = ProductFilterRangePriceCell(item)
                        cell.setOnCellClickListener {
                            this.onChangeCell(it, isScrollBottom = true)
                        }
                        resultCells.add(cell)
                    } else {
                        val cell = ProductFilterCell(item)
                        cell.setOnCellClickListener {
                            this.onChangeCell(it)
                        }
                        resultCells.add(cell)
                    }
                }
            }
        }

        return resultCells

    }

    /**
     * Replaces every cell and, when asked, scrolls to index size - 1, the last cell.
     */
    private fun onConfirmCell(resultCells: List<SimpleCell<*>>, isScrollBottom: Boolean = false){
        findViewById<RefreshRecycleView>(R.id.filterContentView).recyclerView.removeAllCells()
        findViewById<RefreshRecycleView>(R.id.filterContentView).recyclerView.addCells(resultCells)

        if(isScrollBottom){
            findViewById<RefreshRecycleView>(R.id.filterContentView).recyclerView.smoothScrollToPosition(findViewById<RefreshRecycleView>(R.id.filterContentView).recyclerView.allCells.size - 1)
        }
    }

    /**
     * Keeps one selected option per group. Tapping an option that is already selected does
     * nothing, and items that are not ProductFilterItemModel are ignored.
     */
    private fun onChangeCell(item: Any, isScrollBottom: Boolean = false) {
        if (item is ProductFilterItemModel) {
            if (item.isSelected) return

            // Each group whose id equals the tapped item's masterId gets resetStatus(false) before
            // the matching stored item is set. That item gets the negation of item.isSelected,
            // which is read after the reset.
            selectedFilterModel?.filters?.filter { it.id == item.masterId }?.forEach {
                it.resetStatus(false)
            }
            selectedFilterModel?.filters?.firstOrNull { it.id == item.masterId }?.filterItems?.firstOrNull { it.id == item.id }?.let {
                it.isSelected = !item.isSelected
            }

            val resultCells = createCell(this.selectedFilterModel)
            onConfirmCell(resultCells, isScrollBottom)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun OnUpdateFilterChangeCategory(event: EventConstantForProduct.OnUpdateFilterChangeCategory){
        // The sticky event is removed so it is not handled again on the next onStart. An empty
        // node list leaves the current categories unchanged.
        EventBus.getDefault().removeStickyEvent(event)
        if(event.categoryTreeNodes.isNotEmpty()){
            this.selectedFilterModel?.selectedCategory = event.categoryTreeNodes
            val resultCells = this.createCell(this.selectedFilterModel)
            this.onConfirmCell(resultCells)
        }
    }

}
