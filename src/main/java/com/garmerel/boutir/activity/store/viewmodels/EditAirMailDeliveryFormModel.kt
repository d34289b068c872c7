/*
 * Mutable, Serializable form state for one air-mail courier entry, where fee and price are kept
 * separately.
 */
package com.garmerel.boutir.activity.store.viewmodels

import java.io.Serializable

data class EditAirMailDeliveryFormModel(
    var courierName: String = "",
    var isDeliveryFee: Boolean = false,
    var deliverFeePrice: String = "",
    var isHiddenRemove: Boolean = true
) : Serializable
