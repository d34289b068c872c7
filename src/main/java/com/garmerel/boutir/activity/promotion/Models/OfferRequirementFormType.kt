/*
 * Sealed, serializable form kinds: two singleton objects plus a requirement case that carries the
 * campaign type being edited.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.garmerel.boutir.R
import java.io.Serializable

sealed class OfferRequirementFormType: Serializable {
    object offer: OfferRequirementFormType()

    data class requirement(
        val editItemType: CreateCampaignFormType
    ): OfferRequirementFormType()

    object discount: OfferRequirementFormType()

    fun isRequirement(): Boolean {
        return (this is requirement)
    }

    /**
     * Offer and requirement get their own titles; anything else, which in this sealed hierarchy
     * can only be discount, gets the bundle discount amount title.
     */
    fun titleRes(): Int {
        if (this is offer) return R.string.TXT_Promotion_Campaign_Free_Gift_Offer
        return if (this is requirement) R.string.TXT_Promotion_Campagin_Purchase_Requirement else R.string.TXT_Promotion_Campaign_Bundle_Discount_Amount
    }
}
