/*
 * Describes one audience entry of a campaign, read from the audiences list of CampaignModel. It
 * carries the popup offer and requirement texts, lists of referenced campaign IDs for offers,
 * required products and free gifts, and the audience scope. The scope is described by three
 * nullable Boolean flags, selected customer IDs and tier details.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CampaignResultOfferInfoModel : Serializable {

    /**
     * description is the only non-null text and is empty by default; every other field stays null
     * when its key is missing.
     */
    @SerializedName("detail_desc")
    var description: String = ""

    @SerializedName("storefront_popup_offer")
    var discountDesc: String? = null

    @SerializedName("storefront_popup_requirement")
    var requirementDesc: String? = null

    @SerializedName("offers")
    var offers: List<CampaignResultItemModel>? = null

    @SerializedName("required_products")
    var requirement: List<CampaignResultItemModel>? = null

    @SerializedName("free_gifts")
    var gifts: List<CampaignResultItemModel>? = null

    /**
     * These flags are Boolean? rather than Boolean, so a missing key stays null and can be told
     * apart from an explicit false.
     */
    @SerializedName("is_all_member")
    var isAllMember: Boolean? = null

    @SerializedName("is_all_customer")
    var isAllCustomer: Boolean? = null

    @SerializedName("is_selected_tier")
    var isSelectedTier: Boolean? = null

    /**
     * The IDs are kept as strings and are not checked against the scope flags above.
     */
    @SerializedName("customer_ids")
    var selectedMemberIds: List<String>? = null

    @SerializedName("tier_level_id")
    var tierId: String? = null

    @SerializedName("tier_level_name")
    var tierName: String? = null

    @SerializedName("small_display_icon")
    var tierIcon: String? = null

    constructor() {
        description = ""
    }

    constructor(description: String, discountDesc: String?, requirementDesc: String?, offers: List<CampaignResultItemModel>?, requirement: List<CampaignResultItemModel>?, gifts: List<CampaignResultItemModel>?, isAllMember: Boolean?, isAllCustomer: Boolean?, isSelectedTier: Boolean?, selectedMemberIds: List<String>?, tierId: String?, tierName: String?, tierIcon: String?) {
        this.description = description
        this.discountDesc = discountDesc
        this.requirementDesc = requirementDesc
        this.offers = offers
        this.requirement = requirement
        this.gifts = gifts
        this.isAllMember = isAllMember
        this.isAllCustomer = isAllCustomer
        this.isSelectedTier = isSelectedTier
        this.selectedMemberIds = selectedMemberIds
        this.tierId = tierId
        this.tierName = tierName
        this.tierIcon = tierIcon
    }
}
