/*
 * Holds the campaign creation form's values in one Serializable object, filled field by field
 * after the empty constructor or all at once through the full one. Setting the target member type
 * rebuilds the per-tier offer and requirement lists for free-gift and product-discount campaigns,
 * so there is one entry per tier of that target and options already chosen are kept. The two
 * emptiness checks report whether no tier has an option selected.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.garmerel.boutir.activity.store.models.TierModel
import java.io.Serializable

class CampaignFormModel : Serializable {
    constructor()
    /**
     * editItemType is assigned before selectedTarget, so the setter checks the right type. The
     * tier lists assigned afterwards then overwrite whatever the setter rebuilt.
     */
    constructor(editItemType: CreateCampaignFormType,
                campaignName: String,
                selectedTarget: TargetMemberType?,
                discountModel: CampaignDiscountModel?,
                deliveryDiscountModel: CampaignDeliveryDiscountModel?,
                tierDiscountMode: MutableList<TierDiscountModel>?,
                tierOfferModel: MutableList<TierOfferRequirementModel>?,
                tierRequirementModel: MutableList<TierOfferRequirementModel>?,
                startDate: Long,
                endDate: Long,
                isAutoEmail: Boolean,
                emailSubject: String?,
                emailContent: String?,
                offerDiscountModel: OfferRequirementType?,
                requirementModel: OfferRequirementType?,
                selectedDeliveries: ArrayList<FreeShippingDeliveryFromModel>,
                msOffset: Int){
            this.editItemType = editItemType
            this.campaignName = campaignName
            this.selectedTarget = selectedTarget
            this.discountModel = discountModel
            this.deliveryDiscountModel = deliveryDiscountModel
            this.tierDiscountMode = tierDiscountMode
            this.tierOfferModel = tierOfferModel
            this.tierRequirementModel = tierRequirementModel
            this.startDate = startDate
            this.endDate = endDate
            this.isAutoEmail = isAutoEmail
            this.emailSubject = emailSubject
            this.emailContent = emailContent
            this.offerDiscountModel = offerDiscountModel
            this.requirementModel = requirementModel
            this.selectedDeliveries = selectedDeliveries
            this.msOffset = msOffset
        }

    var editItemType: CreateCampaignFormType = CreateCampaignFormType.firstTimePurchase
    var campaignName: String = ""
    var selectedTarget: TargetMemberType? = null
        set(value) {
            field = value
            if (editItemType == CreateCampaignFormType.freeGift || editItemType == CreateCampaignFormType.productDiscount) {
                tierOfferModel = createTierOfferRequireModel(tierOfferModel)
                tierRequirementModel = createTierOfferRequireModel(tierRequirementModel)
            }

        }
    var discountModel: CampaignDiscountModel? = null
    var deliveryDiscountModel: CampaignDeliveryDiscountModel? = null
    var tierDiscountMode: MutableList<TierDiscountModel>? = null
    var tierOfferModel: MutableList<TierOfferRequirementModel>? = null
    var tierRequirementModel: MutableList<TierOfferRequirementModel>? = null
    var startDate: Long = -1
    var endDate: Long = -1
    var isAutoEmail: Boolean = false
    var emailSubject: String? = null
    var emailContent: String? = null
    var offerDiscountModel: OfferRequirementType? = null
    var requirementModel: OfferRequirementType? = null
    var selectedDeliveries: ArrayList<FreeShippingDeliveryFromModel> = ArrayList()
    var msOffset = 0

    /**
     * Example: for target tiers [A, B] and models holding only A's entry, the result is [A's
     * existing entry, a new entry for B with a null option]. Entries for tiers absent from the
     * target are dropped, and only the first match per tier is kept.
     */
    private fun createTierOfferRequireModel(models: List<TierOfferRequirementModel>?) =
        selectedTarget?.tierArray?.map { tier -> models?.find { it.tier == tier } ?: TierOfferRequirementModel(tier, option = null) }?.toMutableList()

    /**
     * True for a null list, an empty list, or a list where no entry has an option chosen.
     */
    fun isTierOfferEmpty(): Boolean {
        return tierOfferModel?.all {
            it.option == null
        } ?: true
    }

    /**
     * Applies the same rule as isTierOfferEmpty to the requirement list.
     */
    fun isTierRequirementEmpty(): Boolean {
        return tierRequirementModel?.all {
            it.option == null
        } ?: true
    }



}
