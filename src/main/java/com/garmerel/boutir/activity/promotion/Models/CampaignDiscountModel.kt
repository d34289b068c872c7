/*
 * Serializable discount settings whose amounts are strings defaulting to "0.0" and whose exclusion
 * flag starts true.
 */
package com.garmerel.boutir.activity.promotion.Models

import java.io.Serializable

class CampaignDiscountModel(
    var discountOffer: String = "0.0",
    var isExclude: Boolean = true,
    var isOtherDiscount: Boolean = false,
    var otherDiscountAmount: String = "0.0"
) : Serializable
