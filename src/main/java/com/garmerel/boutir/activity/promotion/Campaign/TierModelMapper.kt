/*
 * Turns a tier list into offer requirements for the selected tiers only.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import com.garmerel.boutir.activity.promotion.Models.TierOfferRequirementModel
import com.garmerel.boutir.activity.store.models.TierModel

/** Keeps the selected tiers and maps them to [TierOfferRequirementModel]. */
internal object TierModelMapper : (List<TierModel>) -> List<TierOfferRequirementModel> {
    /**
     * Unselected tiers are dropped, and each requirement gets null as its second argument.
     */
    override fun invoke(tiers: List<TierModel>) =
        tiers.filter { it.isSelected }.map {
            TierOfferRequirementModel(
                it,
                null
            )
        }
}
