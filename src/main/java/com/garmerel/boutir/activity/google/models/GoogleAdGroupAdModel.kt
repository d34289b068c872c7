/*
 * Maps an ad's status and policy summary; the summary has no default and must be passed.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GoogleAdGroupAdModel(
    @SerializedName("status") var status: String = "",
    @SerializedName("policy_summary") var approvalStatus: PolicySummaryModel,
) : Serializable
