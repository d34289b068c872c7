/*
 * Describes a linked ad account by Gson names: business manager, page, pixel and catalog ids and
 * names, a fee percent and a reauthorize flag.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * All fields but needsReauthorize are nullable and default to null, so a missing key reads as
 * unset; that flag defaults to false.
 */
data class AdAccountModel(
    @SerializedName("regular_business_manager_id") var businessManagerId: String? = null,
    @SerializedName("primary_page_id") var pageId: String? = null,
    @SerializedName("fb_pixel") var pixelId: String? = null,
    @SerializedName("catalog_id") var catalogId: String? = null,
    @SerializedName("page_name") var pageName: String? = null,
    @SerializedName("pixel_name") var pixelName: String? = null,
    @SerializedName("catalog_name") var catalogName: String? = null,
    @SerializedName("optimization_fee_percent") var optimizationFeePercent: Int? = null,
    @SerializedName("needs_reauthorize") var needsReauthorize: Boolean = false
) : Serializable
