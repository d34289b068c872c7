/*
 * Holds ad counts, an overall return figure and an optional date range, mapped from JSON by Gson.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FacebookAds(

    @SerializedName("index")
    var index: Int = 0,

    @SerializedName("num_ongoing_ads")
    var numOngoingAds: Int = 0,

    @SerializedName("overall_roi")
    var overallRoi: String = "",

    var dateRange: DateRange? = null,

): Serializable {
    /**
     * Declared in the body, so equals, copy and toString ignore it.
     */
    val dataType: StatisticsModelType = StatisticsModelType.FacebookAdDataType
}
