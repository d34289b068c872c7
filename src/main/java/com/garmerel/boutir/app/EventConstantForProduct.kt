/*
 * Declares nested payload classes, each carrying the data for one kind of product or category
 * update, such as refresh flags, filter responses, option lists or category tree nodes. Because
 * they are nested rather than inner, each is built without an EventConstantForProduct instance,
 * and the data classes give value equality and copy.
 */
package com.garmerel.boutir.app

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.models.ProductFilterResponse
import com.garmerel.boutir.model.ItemOptionType
import com.garmerel.boutir.model.ProductOption

class EventConstantForProduct {
    data class OnUpdateProductList(
        var isRefresh: Boolean
    )

    /**
     * Holds no data and, not being a data class, compares by identity, so two separate instances
     * are never equal.
     */
    class OnRemoveProductItem

    data class OnUpdateProductFilter(
        var filterResponse: ProductFilterResponse
    )

    data class OnUpdateCategoryList(
        var isRefresh: Boolean
    )

    data class OnUpdateProductItemOptions(
        val productOptions : List<ProductOption>,
        val productOptionTypes : List<ItemOptionType>
    )

    data class OnUpdateAssignProductToOtherCategories(
        var isRefreshNode: Boolean,
        val isRefreshProduct: Boolean
    )

    data class OnUpdateEditProductCategories(
        val categoryTreeNodes : List<CategoryTreeModel>
    )

    data class OnUpdateFilterChangeCategory(
        val categoryTreeNodes : List<CategoryTreeModel>
    )

    data class OnUpdateCategoryManager(
        var isRefresh: Boolean
    )

    data class OnReorderSubcate(
        var categoryCount: Int
    )

    data class OnReloadDataWithFilter(
        val filterResponse : ProductFilterResponse
    )

    data class OnRefreshSubCategoryByDelete(
        val refreshCategory: Boolean
    )

    /**
     * Triple names none of its components, so callers read the three values by position as first,
     * second and third.
     */
    data class OnRefreshSubCategoryByEdit(
        val params: Triple<Boolean, Boolean, Long>
    )

}
