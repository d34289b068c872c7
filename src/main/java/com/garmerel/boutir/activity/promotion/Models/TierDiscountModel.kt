/*
 * Holds one tier paired with its campaign discount as a Serializable value object.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.garmerel.boutir.activity.store.models.TierModel

import java.io.Serializable

data class TierDiscountModel(
    val tier: TierModel,
    val discount: CampaignDiscountModel): Serializable {
}
