/*
 * Wraps a list of SourceEntry items with a learn-more URL and optional date range, and is always
 * tagged as SocialVisitsDataType.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Sources(
        var index: Int = 0,
        @SerializedName("list") var list: MutableList<SourceEntry>? = null,
        @SerializedName("learn_more_url") var learnMoreUrl: String = "",
        var dateRange: DateRange? = null) : Serializable {

    val dataType = StatisticsModelType.SocialVisitsDataType
}
