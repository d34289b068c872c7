/*
 * Pairs a tier with an offer requirement option that may be null, as a Serializable value.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.garmerel.boutir.activity.store.models.TierModel

import java.io.Serializable

data class TierOfferRequirementModel(
    val tier: TierModel,
    val option: OfferRequirementType?
): Serializable {}
