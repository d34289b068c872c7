/*
 * Holds one Facebook ad campaign that Gson maps from JSON, with SerializedName linking snake_case
 * keys to camelCase properties. The nested ad, creative, ad set and status models may be null,
 * while campaign and time type default to concrete values. Rejection is worked out from the nested
 * ad's review feedback.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.CreateAdType
import com.garmerel.boutir.activity.promotion.Models.ViewCampaignType
import java.io.Serializable

/**
 * As a data class, its equals, hashCode and copy use only the constructor properties, so the
 * rejection flag in the body has no effect on them.
 */
data class FacebookAdCampaignModel(
    var key: String,
    var name: String = "",

    @SerializedName("start_time")
    var startTime: Long,

    @SerializedName("end_time")
    var endTime: Long,

    var ad: AdModel? = null,

    var message: AdMessageModel? = null,

    @SerializedName("displayed_status")
    var displayedStatus: DisplayedStatusModel? = null,

    var creative: CreativeModel? = null,

    var unread: Boolean = true,

    @SerializedName("ad_set")
    var adSet: AdSetModel? = null,

    @SerializedName("ad_type")
    var adType: CreateAdType? = null,

    var campaign: AdCampaignModel = AdCampaignModel(),

    @SerializedName("ad_time_type")
    var adTimeType: ViewCampaignType = ViewCampaignType.ongoing,

    @SerializedName("is_editable_by_user")
    var isEditableByUser: Boolean = false
): Serializable {

    private var isRejected: Boolean = false

    fun setRejected(isRejected: Boolean) {
        this.isRejected = isRejected
    }

    // Rejected when the ad carries non-empty review feedback
    fun isRejected(): Boolean {
        return ad?.adReviewFeedback != null && ad!!.adReviewFeedback.isNotEmpty()
    }

    /**
     * Replaces the generated data-class string and shows only six fields, so key, campaign, adSet
     * and the others do not appear in logs.
     */
    override fun toString(): String {
        return "[FacebookAdCampaignModel] name: $name, " +
                "startTime: $startTime, " +
                "endTime: $endTime, " +
                "ad: $ad, " +
                "message: $message, " +
                "displayedStatus: $displayedStatus"
    }
}
