/*
 * Holds one side of a breakdown; freeAmount is read from the optimization_fee_amount key, matching
 * the history entry's fee field.
 */
package com.garmerel.boutir.activity.credit.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BreakdownBaseModel(
    @SerializedName("ad_spend_amount")
    var adSpendAmount: Double = 0.0,
    var amount: Double = 0.0,
    @SerializedName("optimization_fee_amount")
    var freeAmount: Double = 0.0
): Serializable
