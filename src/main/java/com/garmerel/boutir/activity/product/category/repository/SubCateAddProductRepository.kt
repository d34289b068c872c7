/*
 * Holds the products offered for adding to a sub-category and the user's current selection of
 * them, and sends the selected item ids to the remote service. Both getRemoteProductList overloads
 * fetch account items and wrap each one in a SubCateProductModel with its selection cleared. Each
 * loaded page is appended to addProducts, and both lists are cleared first on a reload. The
 * selection methods flip isSelected on these models and keep selectedProducts in step by matching
 * itemId. The action methods read selectedProducts only at call time and leave it as it is.
 */
package com.garmerel.boutir.activity.product.category.repository

import com.garmerel.boutir.activity.product.category.models.CategoryModel
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAccountItems
import com.garmerel.boutir.manager.rx.onAssignProductsToCategory
import com.garmerel.boutir.manager.rx.onDeleteSellingItem
import com.garmerel.boutir.manager.rx.onModifySellingItems
import com.garmerel.boutir.manager.rx.onRemoveProductsFormCategory
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable

class SubCateAddProductRepository {
    /**
     * Every model loaded so far, across pages; select-all and single-select walk this list.
     */
    var addProducts = mutableListOf<SubCateProductModel>()
    /**
     * Kept free of duplicate itemIds by the lookups in the selection methods, so its size is the
     * selected count.
     */
    var selectedProducts = mutableListOf<SubCateProductModel>()

    val selectedProductCount: Int
        get() = selectedProducts.size

    /**
     * Emits the list object itself once, not a filtered copy.
     */
    fun getSelectedProducts_2(): Observable<List<SubCateProductModel>> {
        return Observable.just(selectedProducts)
    }

    /**
     * Toggles one model: the itemId lookup stops a second entry when selecting and finds the
     * listed instance to remove when deselecting. Returns the same model so the caller can redraw
     * its row.
     */
    fun onChangeProductStates(
        editProductModel: SubCateProductModel
    ): SubCateProductModel {
        val model = selectedProducts.find { it.productItem.itemId == editProductModel.productItem.itemId }
        if (!editProductModel.isSelected) {
            editProductModel.isSelected = true
            if (model == null) selectedProducts.add(editProductModel)
        } else {
            editProductModel.isSelected = false
            if (model != null) selectedProducts.remove(model)
        }
        return editProductModel
    }

    // Single Selection
    fun onChangeProductStatesSingleSelect(
        editProductModel: SubCateProductModel
    ): SubCateProductModel {
        val model = selectedProducts.find { it.productItem.itemId == editProductModel.productItem.itemId }
        if (!editProductModel.isSelected) {
            // Clearing the list and every loaded flag before marking the new model keeps at most
            // one product selected.
            selectedProducts.clear()
            addProducts.forEach { it.isSelected = false }
            editProductModel.isSelected = true
            if (model == null) selectedProducts.add(editProductModel)
        } else {
            editProductModel.isSelected = false
            if (model != null) selectedProducts.remove(model)
        }
        return editProductModel
    }

    /**
     * Skips models already added, so they are never selected; with 5 loaded and 2 added, checking
     * selects the other 3.
     */
    fun onChangeAllProductState(isCheck: Boolean) {
        for (model in addProducts) {
            if (!model.isAdded) {
                model.isSelected = isCheck
                val product = selectedProducts.find { it.productItem.itemId == model.productItem.itemId }
                if (isCheck) {
                    if (product == null) selectedProducts.add(model)
                } else {
                    if (product != null) selectedProducts.remove(product)
                }
            }
        }
    }

    /**
     * Compares selected models with selectable ones: 5 loaded, 2 added, 3 selected gives 3 == 3,
     * true; an empty list also gives true.
     */
    fun checkAllSelected(): Boolean {
        val selectedProductCountNow = addProducts.count { it.isSelected }
        return selectedProductCountNow == addProducts.count { !it.isAdded }
    }

    fun getRemoteProductList(
        isReloadData: Boolean = true,
        isCheckAdded: Boolean = true,
        categoryModel: CategoryModel,
        params: HashMap<String, String>
    ): Observable<DataRepository.ListResponse<SubCateProductModel>> {
        return RxServiceFactory.shared.getAccountItems(params)
            .map {
                // A missing result gives an empty list and an empty cursor, while the response's
                // throwable is passed through unchanged.
                DataRepository.ListResponse(
                    it.first.result?.productItems?.map { model ->
                        val productModel =
                            SubCateProductModel(model).apply {
                                isSelected = false
                                // These are totals from the whole response, so every model on the
                                // page gets the same counts.
                                publishedCount =
                                    it.first.result?.publishedCount ?: 0
                                unpublishedCount =
                                    it.first.result?.unpublishedCount ?: 0
                            }
                        if (isCheckAdded) {
                            // Marks products already in the category, which the select-all methods
                            // then leave alone.
                            productModel.isAdded = model.isAddedForCategory(categoryModel)
                        }
                        return@map productModel
                    } ?: listOf(), it.first.result?.cursor ?: "", it.first.throwable
                )
            }
            .doOnNext {
                // A reload drops earlier pages and the selection; otherwise the new page is
                // appended, which supports paging.
                if (isReloadData) {
                    addProducts.clear()
                    selectedProducts.clear()
                }
                addProducts.addAll(it.results)
            }
    }

    /**
     * Same fetch without a category, so isAdded keeps whatever SubCateProductModel gives it.
     */
    fun getRemoteProductList(
        isReloadData: Boolean = true,
        isCheckAdded: Boolean = true,
        params: HashMap<String, String>
    ): Observable<DataRepository.ListResponse<SubCateProductModel>> {
        return RxServiceFactory.shared.getAccountItems(params)
            .map {
                DataRepository.ListResponse(
                    it.first.result?.productItems?.map { model ->
                        val productModel =
                            SubCateProductModel(model).apply {
                                isSelected = false
                                publishedCount =
                                    it.first.result?.publishedCount ?: 0
                                unpublishedCount =
                                    it.first.result?.unpublishedCount ?: 0
                            }
                        return@map productModel
                    } ?: listOf(), it.first.result?.cursor ?: "", it.first.throwable
                )
            }
            .doOnNext {
                if (isReloadData) {
                    addProducts.clear()
                    selectedProducts.clear()
                }
                addProducts.addAll(it.results)
            }
    }

    fun onModifySellingItems(params: HashMap<String, String>): Observable<Pair<Boolean, BTThrowable?>> {
        // Writes into the caller's map: selected ids "a" and "b" become item_ids "a,b".
        params["item_ids"] = selectedProducts.joinToString(",") { it.productItem.itemId }
        return RxServiceFactory.shared.onModifySellingItems(params)
    }

    fun onDeleteSellingItem(params: HashMap<String, String>): Observable<Pair<Boolean, BTThrowable?>> {
        params["item_ids"] = selectedProducts.joinToString(",") { it.productItem.itemId }
        return RxServiceFactory.shared.onDeleteSellingItem(params)
    }

    fun onRemoveProductsFormCategory(params: HashMap<String, Any>): Observable<Pair<Boolean, BTThrowable?>> {
        // Here item_ids is a list rather than a joined string, which is why the map takes Any
        // values.
        params["item_ids"] = selectedProducts.map { it.productItem.itemId }
        return RxServiceFactory.shared.onRemoveProductsFormCategory(params)
    }

    fun onAssignProductsToCategory(categoryID: String): Observable<Pair<Boolean, BTThrowable?>> {
        // The single category id is wrapped in a one-item list for the call.
        val productIds = selectedProducts.map { it.productItem.itemId }
        return RxServiceFactory.shared.onAssignProductsToCategory(
            arrayListOf(categoryID),
            productIds
        )
    }
}
