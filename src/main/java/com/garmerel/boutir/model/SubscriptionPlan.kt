/*
 * Plan details read by Gson, with a tier derived from the plan name.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.manager.PlanType

import java.io.Serializable

class SubscriptionPlan : Serializable {
    @SerializedName("fee")
    var fee: Int = 0

    @SerializedName("name")
    var planName: String? = null

    var quota: Quota? = null

    @SerializedName("display_name")
    var displayName: String = ""

    /**
     * This is worked out again on each read, and a null planName is passed to PlanType as an empty
     * string.
     */
    val planType: PlanType
        get() = PlanType.tranFormToPlanType(planName.orEmpty())
}
