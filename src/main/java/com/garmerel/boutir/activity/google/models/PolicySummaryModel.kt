/*
 * Carries an ad's review result: the approval status and the feedback text. Without them, it falls
 * back to UNKNOWN and empty feedback.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PolicySummaryModel (
    @SerializedName("approval_status")
    var approvalStatus:PolicyApprovalStatusType = PolicyApprovalStatusType.UNKNOWN,
    @SerializedName("ad_review_feedback")
    var adReviewFeedback:String = ""
):Serializable
