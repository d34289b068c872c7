/*
 * Serializable Gson model for an ad's status, effective status, review feedback, optional insight
 * and shareable preview link.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AdModel(
    var status: String? = "",
    @SerializedName("effective_status") var effectiveStatus: String = "",
    @SerializedName("ad_review_feedback") var adReviewFeedback: String = "",
    var insight: InsightModel? = null,
    @SerializedName("preview_shareable_link") var previewShareableLink: String = "",
) : Serializable {
    /**
     * This custom form leaves out adReviewFeedback.
     */
    override fun toString(): String {
        return "[AdModel] status: $status, effectiveStatus: $effectiveStatus, insight: $insight, previewShareableLink: $previewShareableLink"
    }
}
