/*
 * Selectable, serializable option with a name and an integer value, unselected by default.
 */
package com.garmerel.boutir.activity.promotion.Models

import java.io.Serializable

data class CouponPaymentOptionCellModel(
    var isSelected: Boolean = false,
    val name: String = "",
    val value: Int = -1
): Serializable
