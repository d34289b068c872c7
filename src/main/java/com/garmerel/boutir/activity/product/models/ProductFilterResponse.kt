/*
 * Wraps a response's filter groups together with the chosen category path. onSetupData and
 * resetStatus both replace selectedCategory with one selected "All" entry; setup always preselects
 * each group's first option, while reset does so only when isSelectedDefault is true.
 */
package com.garmerel.boutir.activity.product.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.product.category.models.CategoryModel
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import java.io.Serializable

data class ProductFilterResponse(
    @SerializedName("filters") var filters: List<ProductFilterModel> = listOf(),
    var selectedCategory: List<CategoryTreeModel> = listOf(),
) : Serializable {
    fun onSetupData() {
        filters.forEach { it.onSetupData() }
        selectedCategory = mutableListOf(
            CategoryTreeModel(
                CategoryModel(name = "All", id = "all_cats")
            ).apply {
                isSelected = true
            })
    }

    fun resetStatus(isSelectedDefault: Boolean) {
        selectedCategory = mutableListOf(
            CategoryTreeModel(
                CategoryModel(name = "All", id = "all_cats")
            ).apply {
                isSelected = true
            })
        filters.forEach { filter ->
            filter.resetStatus(isSelectedDefault)
        }
    }

    /**
     * Relies on order: the first group must hold the status options and the last the price range
     * options. With no filters or no selected option the comparison is false, so isAll returns
     * false.
     */
    fun isAll(): Boolean {
        val statusAll =
            (filters.firstOrNull()?.filterItems?.firstOrNull { it.isSelected }?.id) == "status_all"
        val priceRangeAll =
            (filters.lastOrNull()?.filterItems?.firstOrNull { it.isSelected }?.id) == "price_range_all"
        val categoryAll = (selectedCategory.firstOrNull()?.value?.id) == "all_cats"
        return statusAll && priceRangeAll && categoryAll
    }
}
