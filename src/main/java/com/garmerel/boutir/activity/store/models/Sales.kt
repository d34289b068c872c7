/*
 * Sales figures model; Gson maps total_sales and pending_carts, while the other fields keep their
 * Kotlin names.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Sales(
    var index: Int = 0,

    @SerializedName("total_sales")
    var totalSales: Double = 0.00,

    @SerializedName("pending_carts")
    var pendingCarts: Int = 0,
    var dateRange: DateRange? = null
) : Serializable {
    /**
     * Declared outside the constructor, so equals and copy ignore it.
     */
    val dataType = StatisticsModelType.SalesModelType
}
