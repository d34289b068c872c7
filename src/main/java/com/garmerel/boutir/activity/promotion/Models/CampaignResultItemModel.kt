/*
 * Wraps a single campaign_id reference, used by the offer model's offers, required-product and
 * gift lists.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CampaignResultItemModel : Serializable {

    @SerializedName("campaign_id")
    var campaignId = ""

    constructor() {}

    constructor(campaignId: String) {
        this.campaignId = campaignId
    }
}
