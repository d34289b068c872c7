/*
 * Holds a total visitor count with an optional top product, read by Gson from total_visitors and
 * top_product.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Visitors(
    var index: Int = 0,
    @SerializedName("top_product")
    var topProduct: TopProduct? = null,
    @SerializedName("total_visitors")
    var totalVisitors: Int = 0,
    var dateRange: DateRange? = null
) : Serializable {

    /**
     * Declared in the body, not the constructor, so equals, hashCode, copy and toString ignore it.
     */
    val dataType: StatisticsModelType = StatisticsModelType.ProductVisitsDataType
}
