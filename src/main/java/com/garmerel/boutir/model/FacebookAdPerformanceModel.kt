/*
 * Holds a list of ad campaign models that Gson parses, along with a cursor string and has_more
 * flag.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FacebookAdPerformanceModel(
    var cursor: String = "",

    @SerializedName("has_more")
    var hasMore: Boolean = false,

    @SerializedName("ad_models")
    var adModels: List<FacebookAdCampaignModel>? = null,

    var key: String? = ""
): Serializable
