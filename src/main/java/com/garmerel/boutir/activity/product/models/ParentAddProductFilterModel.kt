/*
 * Holds the categories and price ranges returned for product filtering, and can put an all-prices
 * choice at the front of the ranges.
 */
package com.garmerel.boutir.activity.product.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.Toolbox
import java.io.Serializable

data class ParentAddProductFilterModel(
    @SerializedName("categories")
    var categories: List<ParentCategory> = ArrayList(),
    @SerializedName("price_range_filters")
    var priceRanges: MutableList<ParentPriceRangeFilterModel> = ArrayList()
) : Serializable {
    fun addAllPriceItem() {
        val allPriceItem = ParentPriceRangeFilterModel(
            -1,
            -1,
            Toolbox.appContext.getString(R.string.TXT_ORDER_filter_all_price)
        )
        // Inserting at index 0 puts this choice ahead of the received ranges; each call inserts
        // another one.
        this.priceRanges.add(0, allPriceItem)
    }
}
