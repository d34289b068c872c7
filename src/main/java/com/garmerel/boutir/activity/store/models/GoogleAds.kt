/*
 * Gson-mapped ad statistics record; dateRange has no serialized name, so Gson maps it under its
 * field name.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class GoogleAds(
    @SerializedName("index") var index: Int = 0, // data index
    @SerializedName("num_ongoing_ads") var numOngoingAds: Int = 0, // total number of ongoing ads
    @SerializedName("overall_roi") var overallRoi: String = "", // overall roi
    var dateRange: DateRange? = null,
) : Serializable {
    /**
     * Declared in the body, so it is left out of equals, hashCode, copy and toString.
     */
    val dataType = StatisticsModelType.GoogleAdDataType
}
