/*
 * Serializable Gson model for a campaign's daily budget, which defaults to 0.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AdCampaignModel(
    @SerializedName("daily_budget") var budget: Int = 0
) : Serializable
