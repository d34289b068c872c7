/*
 * Builds paged product queries from the current filter and category selections, fetches them
 * through RxServiceFactory's getAccountItems, and publishes Loading, Failure and Success states to
 * productLiveData. loadData reads selectedFilterModel when it is called, so that model must be set
 * before a load. It resets or advances the page number, turns the selected filter items and the
 * first selected category into query parameters, runs the request on the io scheduler and handles
 * results on the main thread. updateFilterCount counts the same selections on its own and sets
 * isUseFilter and filterCount.
 */
package com.garmerel.boutir.activity.product.viewModels

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModelHelper
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.models.ProductFilterResponse
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAccountItems
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class ProductListViewModel : BaseViewModel() {

    /**
     * Each Success pairs a page's items with isRefresh(), which is read when the response arrives
     * and is true only on page 1.
     */
    val productLiveData = MutableLiveData<Resource<Pair<List<ProductModel>, Boolean>>>()
    val filterCount = MutableLiveData<Int>()
    var isUseFilter: Boolean = false
        private set
    var selectedFilterModel: ProductFilterResponse? = null
    /**
     * This is a 1-based page number; loadData turns it into a 0-based item offset.
     */
    var offset: Int = 1
        private set
    var hasNextPage: Boolean = true
        private set
    /**
     * This stays -1 until the first response, then holds the second element of each result pair.
     */
    var itemCount = -1
        private set

    /**
     * Passing true restarts at page 1 and false moves on one page. For example, with pageLoadSize
     * 20, the third page sends "offset" = 40.
     */
    fun loadData(isReload: Boolean = true) {
        if (isReload) {
            offset = 1
        } else {
            offset++
        }
        // This stays false on error; only onNext can set it back to true, when the cursor is
        // non-empty.
        hasNextPage = false

        val parameter = hashMapOf<String, String>()
        parameter["hits"] = pageLoadSize.toString()
        parameter["offset"] = ((offset - 1) * pageLoadSize).toString()
        hasNextPage = false

        selectedFilterModel?.let {
            val filterModels = it.filters
            if (filterModels != null) {
                for (filterModel in filterModels) {
                    val keys = filterModel.keys
                    val selectedFilterItem = filterModel.filterItems.filter { it.isSelected }
                    for (item in selectedFilterItem) {
                        // Only items whose key and value counts match are used. Each of the filter
                        // model's keys takes the item value at the same position, so a later item
                        // overwrites an earlier one with the same key.
                        if (item.keys.size == item.values.size) {
                            var index = 0
                            keys.forEach { key ->
                                val filterValue = item.values[index]
                                parameter[key] = filterValue
                                index++
                            }
                        }
                    }
                }
            }
        }

        val selectedCategoryList: List<CategoryTreeModel> =
            selectedFilterModel?.selectedCategory ?: emptyList()
        if (selectedCategoryList.isNotEmpty()) {
            // Only the first selected category is used. The helper picks its selected child node,
            // and an "all_cats" node sends no category_id.
            val childLeafNode = CategoryTreeModelHelper.shared.filterSelectedChildNode(
                selectedCategoryList.first()
            )
            if (childLeafNode != null) {
                if (childLeafNode.value.id != "all_cats") {
                    parameter["category_id"] = childLeafNode.value.id
                }
            }
        }

        // doOnSubscribe uses postValue because it runs on the subscribing thread; the later
        // callbacks are on the main thread and can set value directly.
        disposables += RxServiceFactory.shared.getAccountItems(parameter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { productLiveData.postValue(Resource.Loading()) }
            .subscribeBy(
                onError = {
                    productLiveData.value = Resource.Failure(it)
                    if (offset == 1) {
                        // On pages after the first, the Failure stays as the last value.
                        productLiveData.value = Resource.Success(Pair(emptyList(), true))
                    } // 第一頁才顯示出正常狀態
                },
                onNext = {
                    if (it.first.throwable != null) {
                        // An embedded error is posted as Failure, and a Success follows it anyway,
                        // with an empty list when result is null.
                        this.productLiveData.value = Resource.Failure(it.first.throwable!!)
                    }
                    itemCount = it.second
                    hasNextPage = !(it.first.result?.cursor.isNullOrEmpty())
                    this.productLiveData.value = Resource.Success(
                        Pair(
                            it.first.result?.productItems ?: emptyList(), isRefresh()
                        )
                    )
                }
            )
    }

    /**
     * The count is each selected item whose id does not end in "_all", plus one for a category
     * other than "all_cats". Example: "color_red" and "size_all" selected with category "shoes"
     * gives 2.
     */
    fun updateFilterCount() {
        var count = 0

        selectedFilterModel?.let { response ->
            val models = response.filters
            models?.forEach { filterModel ->
                filterModel.filterItems.filter { it.isSelected }
                    .forEach { item ->
                        if (!item.id.endsWith("_all")) {
                            count++
                        }
                    }
            }
        }

        // Unlike loadData, this uses the last selected category directly, without the helper.
        val childLeafNode = selectedFilterModel?.selectedCategory?.lastOrNull()
        if (childLeafNode != null) {
            if (childLeafNode.value.id != "all_cats") {
                count++
            }
        }
        isUseFilter = (count > 0)
        filterCount.value = count
    }

    /**
     * This is true whenever page 1 was requested, whether by a reload or by the first load.
     */
    fun isRefresh(): Boolean = this.offset == 1
}
