/*
 * Holds who a campaign targets: the kind of audience, the chosen membership tiers and the chosen
 * customers. It is serializable so it can travel with the rest of the campaign form.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.model.SSMCustomer
import java.io.Serializable

// Target Types for Membership Tier
class TargetMemberType(
    var targetType: TargetType = TargetType.all,
    var tierArray: MutableList<TierModel> = mutableListOf(),
    var selectedMember: MutableList<SSMCustomer> = mutableListOf()
) : Serializable {
    companion object {
        /**
         * feeShipping campaigns default to targeting customers and every other form type to all;
         * in both cases the tier and member lists start empty.
         */
        fun defaultType(createCampaignFormType: CreateCampaignFormType) =
            TargetMemberType(
                targetType = if (createCampaignFormType == CreateCampaignFormType.feeShipping) {
                    TargetType.customers
                } else {
                    TargetType.all
                },
                tierArray = mutableListOf(),
                selectedMember = mutableListOf()
            )
    }
}
