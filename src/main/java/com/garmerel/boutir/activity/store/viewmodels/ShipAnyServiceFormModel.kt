/*
 * Holds the mutable state of one service option form: payment choices, their descriptions and
 * automation flags, which form parts are shown, and an optional phone number; Java-serializable.
 */
package com.garmerel.boutir.activity.store.viewmodels

import java.io.Serializable

/**
 * Defaults select pay on checkout only, show the pay-on-delivery choice, hide its automation and
 * phone validation, and leave phoneNumber null.
 */
data class ShipAnyServiceFormModel(
        var optionTitle: String = "",

        var isPayOnCheckOut: Boolean = true,
        var checkOutPrice: String = "",
        var checkOutDesc: String = "",
        var isAutomateOnCheckout: Boolean = false,

        var isPayOnDelivery: Boolean = false,
        var deliveryDesc: String = "",
        var isAutomateOnDelivery: Boolean = false,

        var isShowPayOnDelivery: Boolean = true,
        var isShowPayOnDeDeliveryAutomation: Boolean = false,
        var isShowPhoneValidation: Boolean = false,
        var isShowPhoneValidationError: Boolean = false,

        var phoneNumber: String? = null
): Serializable
