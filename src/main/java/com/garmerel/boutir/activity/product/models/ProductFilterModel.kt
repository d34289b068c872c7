/*
 * Holds one filter group read by Gson, whose options arrive under "options", and prepares them for
 * display. onSetupData should run once after parsing: it copies the group's id and keys into each
 * option, marks options without values as ranges, and preselects the first option.
 */
package com.garmerel.boutir.activity.product.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProductFilterModel(
    var id: String = "",
    @SerializedName("options") var filterItems: MutableList<ProductFilterItemModel> = mutableListOf(),
    var type: FilterModelType = FilterModelType.singleList,
    var keys: MutableList<String> = mutableListOf(),
    @SerializedName("display_name") var displayName: String = ""
) : Serializable {
    fun onSetupData() {
        filterItems.forEach {
            it.masterId = this.id
            it.keys = this.keys
            it.isRange = it.values.isEmpty()
        }

        if (filterItems.isNotEmpty()) {
            filterItems.first().isSelected = true
        }
    }

    fun resetStatus(isSelectedDefault: Boolean) {
        for (item in filterItems) {
            item.isSelected = false
        }

        if (isSelectedDefault) {
            // firstOrNull leaves an empty group with nothing selected instead of throwing.
            filterItems.firstOrNull()?.isSelected = true
        }
    }
}
