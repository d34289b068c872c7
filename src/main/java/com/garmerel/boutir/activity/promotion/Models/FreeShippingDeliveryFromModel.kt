/*
 * Mutable, serializable delivery option with a name and a selection flag, compared by identity
 * because it is not a data class.
 */
package com.garmerel.boutir.activity.promotion.Models

import java.io.Serializable

class FreeShippingDeliveryFromModel(
    var deliveryName: String = "",
    var isSelected: Boolean = false
): Serializable
