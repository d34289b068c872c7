/*
 * Holds one page of performance ads, plus a cursor string and a has_more flag, from JSON.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GoogleAdsResponse(
    var cursor: String = "",
    @SerializedName("has_more") var hasMore: Boolean = false,
    @SerializedName("ad_models") var adModels: List<PerformanceAdModel> = emptyList(),
) : Serializable
