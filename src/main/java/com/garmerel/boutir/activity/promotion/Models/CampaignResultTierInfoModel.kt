/*
 * Holds the display name, description and optional icon of one discount tier, read from the
 * discounts_by_tiers list of CampaignModel. Name and description default to empty strings.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CampaignResultTierInfoModel : Serializable {

    @SerializedName("display_name")
    var displayName = ""

    @SerializedName("description")
    var description = ""

    @SerializedName("display_icon")
    var displayIcon: String? = null

    constructor() {
        displayName = ""
        description = ""
    }

    /**
     * The icon may be null, while name and description must be given.
     */
    constructor(displayName: String, displayIcon: String?, description: String) {
        this.displayName = displayName
        this.displayIcon = displayIcon
        this.description = description
    }
}
