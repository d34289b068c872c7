/*
 * Serializable delivery-discount settings, each amount paired with a flag saying whether it
 * applies.
 */
package com.garmerel.boutir.activity.promotion.Models

import java.io.Serializable

class CampaignDeliveryDiscountModel(
    var hasMinimumAmount: Boolean = false,
    var minimumAmount: Double = 0.0,
    var hasMaximumDeliveryFee: Boolean = false,
    var maximumDeliveryFee: Double = 0.0
) : Serializable
